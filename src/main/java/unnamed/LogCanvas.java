/*
 * Keeps one shared log: each message is stamped with its level, clock time and thread name,
 * printed to the console, and kept among the last 200 lines in a static Vector. The same object is
 * a canvas that draws those lines with vertical and horizontal scrolling. It offers a back command
 * that restores the screen shown before it and a delete command that clears the lines. Lines held
 * in a record store are read once, when the instance is built at class load.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/*
 Internal log kept in memory, printed to the console and viewable on a canvas.
 Levels: TRACE, DEBUG, INFO, WARN, ERROR, FATAL
 */
public final class LogCanvas extends CommandCanvas implements CommandListener
{
	/**
	 * Indexed by the severity passed to append, 0 to 5; INFO and WARN are padded to five
	 * characters so the columns line up.
	 */
	public static final String[] LEVEL_NAMES = { "TRACE", "DEBUG", "INFO ", "WARN ", "ERROR", "FATAL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * Created at class load; getInstance, findBestCommand and getShared all return this object.
	 */
	private static LogCanvas instance = new LogCanvas();

	private static final String LOG_STORE = "logStore"; //$NON-NLS-1$

    /**
     * UI related
     **/
    public static Vector lines;
	public Font          font;
	/**
	 * Index of the first line drawn; scrolling keeps topLine + visibleLines within lines.size().
	 */
	public int           topLine    = 0;
	public int           visibleLines; // not including last partial line
	/**
	 * Width in pixels of the widest line seen; only append raises it, and clear keeps it.
	 */
	public int           contentWidth;
	/**
	 * Zero or negative and added to each line's x, so scrolling right makes it more negative in
	 * steps of 10.
	 */
	public int           scrollX    = 0;

	public Display       display;
	public Displayable   previous;

	private LogCanvas() {
		font         = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		visibleLines = 5;
		contentWidth = getWidth();
		// load the persisted log lines
		loadLog(); 
	}
	//--------------------------------------------
	//public methods
	//--------------------------------------------

	public static LogCanvas getInstance() {
		return instance;
	}

	public static LogCanvas findBestCommand() {
		return instance;
	}

    /**
     * main internal logging method
     */
	private void append(int severity_, String msg) {
		// Severities below the configured mode are dropped; when there is no configuration, every
		// level is logged.
		if(Z7Socrates.appConfig != null && severity_ < Z7Socrates.appConfig.mode) {
			return; //logging is disabled for this level
		}
		StringBuffer buf = new StringBuffer();

		buf.append('[').append(LEVEL_NAMES[severity_]).append(']');
		buf.append(' ');
		// Date.toString has the form dow mon dd hh:mm:ss zzz yyyy, so characters 11 to 18 are the
		// clock time.
		buf.append('[').append(new Date(System.currentTimeMillis()).toString().substring(11, 19)).append(']');
		buf.append(' ');
		String th = Thread.currentThread().toString();
		// Thread.toString has the form Thread[name,priority,...]; the text between '[' and the
		// first ',' is the thread name.
		th = th.substring(th.indexOf('[') + 1, th.indexOf(','));
		buf.append('[').append(th).append(']');
		buf.append(": ").append(msg); //$NON-NLS-1$

		// Levels 0 to 3 go to standard output, and ERROR and FATAL go to standard error.
		PrintStream stream = severity_ < 4 ? System.out : System.err;
		stream.println(buf.toString());

		// At 200 stored lines the oldest is dropped first, so an append never raises the count
		// above 200.
		if ( lines.size() >= 200 ) {
			lines.removeElementAt(0);
		}
		lines.addElement(buf.toString());

		if ( contentWidth < font.stringWidth(buf.toString()) ) {
			contentWidth = font.stringWidth(buf.toString());
		}
		msg = buf.toString();
		//scroll to the end
		scrollToEnd();
		if ( display != null && display.getCurrent() == this ) {
			repaint();
		}
	} //append(int,String)

	public final void trace( Object msg ) {
		// msg must not be null here, unlike in error.
		append(0, msg.toString());
	}

	public static final boolean isTraceEnabled() {
		return true;
	}

	public final void debug( Object msg ) {
		append(1, msg.toString());
	}

	public final void debugWithCause( Object msg, Throwable cause ) {
		append(1, msg.toString());
        if (cause != null) cause.printStackTrace();
	}

	public final void trace( Object msg, Throwable cause ) {
		append(0, String.valueOf(msg));
        // cause must not be null; the message may be null and is then logged as "null".
        cause.printStackTrace();
	}

	public static final boolean isDebugEnabled() {
		return true;
	}

	public static final boolean isInfoEnabled() {
		return true;
	}

	public final void error( Object msg ) {
		append(4, msg == null ? "null" : msg.toString());
	}

	public static final boolean getSoftKeyY() {
		return true;
	}

	public final void warn( Object msg ) {
		append(3, msg.toString());
	}

	public final void errorWithCause( Object msg, Throwable cause ) {
		append(4, msg == null ? "null" : msg.toString());
        if (cause != null) {
			cause.printStackTrace();
			// A non-null cause adds a second ERROR line that holds its message.
			append(4, " cause:" + cause.getMessage()); //$NON-NLS-1$
        }
	}

	public final void info(Object msg) {
		append(2, msg.toString());
	}

    public final void infoWithCause( Object msg, Throwable cause ) {
		// Logs at severity 3, which shows as WARN.
		append(3, msg.toString());
        if (cause != null) cause.printStackTrace();
	}
	//-------------------------------------------- //

    /**
     * display log list
     *
     **/
	public final void show( Display display_ ) {
		display = display_;
		this.setTitle(Localizer.getString("log")); //$NON-NLS-1$
		previous = display.getCurrent();
		clearCommands();
		addCommands();

		this.setCommandListener(instance);
		// Counts the lines that fit fully, each taking the font height plus 2 pixels; a 200-pixel
		// canvas with a 12-pixel font gives 200 / 14 = 14.
		visibleLines = this.getHeight() / (font.getHeight() + 2);
		// Starts on the last page: with 30 lines and 14 visible, topLine is 16; when there are
		// fewer lines than fit, it is 0.
		topLine      = (lines.size() - visibleLines) < 0 ? 0 : (lines.size() - visibleLines);
		display.setCurrent(instance);
	}//show(Display)

	public final void paintContent( Graphics g ) {
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		// Draws from topLine until the list ends or visibleLines + 1 lines are drawn, the extra
		// one being the partly visible bottom line.
		for ( int z = 0; z + topLine < lines.size(); z++ ) {
			g.drawString((String) lines.elementAt(topLine + z), scrollX + 2, 2
					+ (z + 1) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			if ( z >= visibleLines ) {
				break;
			}
		}
		UiUtil.drawVerticalScrollBar(g, lines.size(), visibleLines, topLine, 0, getHeight());
		UiUtil.drawHorizontalScrollBar(g, contentWidth, getWidth(), scrollX * -1, 0, getWidth(), getHeight());
	}
	
	//--------------------------------------------
	//protected methods
	//--------------------------------------------
	public final boolean handleKey( int key_ ) {
		if ( this.getGameAction(key_) == Canvas.DOWN && topLine + visibleLines < lines.size() ) {
			topLine++;
			return true;
		} else if ( this.getGameAction(key_) == Canvas.UP && topLine > 0 ) {
			topLine--;
			return true;
		} else if ( this.getGameAction(key_) == Canvas.LEFT && scrollX < 0 ) {
			scrollX += 10;
			return true;
		} else if ( this.getGameAction(key_) == Canvas.RIGHT && (-scrollX) + this.getWidth() < contentWidth ) {
			scrollX -= 10;
			return true;
		} else {
			repaint();
			return false;
		}
	}

	private void fireLeftSoftKey() {
		// return to the screen shown before the log
		display.setCurrent(previous);
	}
	//--------------------------------------------
	//private methods
	//--------------------------------------------
	public static String removeMatchingCommand() {
		StringBuffer buf = new StringBuffer();
		for ( int z = 0; z < lines.size(); z++ ) {
			// Each line is prefixed by its 1-based number with no separator and ended with a
			// newline.
			buf.append(z + 1).append((String) lines.elementAt(z)).append("\n"); //$NON-NLS-1$
		}
		return buf.toString();
	}

	private void scrollToEnd() {
		// Moves down at most one line, so each append keeps the view on the tail when it was
		// already there.
		if ( topLine + visibleLines < lines.size() ) {
			topLine++; //scroll!
		}
	}

	public final void clear() {
		topLine = 0;
		lines = new Vector();
		lines.addElement("Log cleared"); //$NON-NLS-1$
		scrollToEnd();
	}

	private static void loadLog() {
		RecordStore stores = null;
		boolean allright = false;
		if (lines == null) {
			lines = new Vector();
		}

		try {
			// Opens the store, creating it if absent; allright records the open so that finally
			// closes only a store that was opened.
			stores = RecordStore.openRecordStore(LOG_STORE, true);
			allright = true;
			RecordEnumeration recordEnumeration = stores.enumerateRecords(null, null, false);
			String line = null;
			while ( recordEnumeration.hasNextElement() ) {
				line = new String(recordEnumeration.nextRecord());
				// Each record is put in at index 0, so the list ends up in reverse enumeration
				// order, ahead of any lines already held.
				lines.insertElementAt(line, 0);
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			try {
				if (allright)
					stores.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * prepare commands
     **/
    private void addCommands()
    {
        addCommand(UiCommands.backCommand);
        addCommand(UiCommands.deleteCommand);
    } //addCommands()

    public static LogCanvas getShared()
    {
        return instance;
    } //getShared()

    public final void commandAction( Command cmd, Displayable form )
    {
        instance.debug("command:" + cmd.getLabel()); //$NON-NLS-1$
        if (cmd == UiCommands.backCommand)
        {
            fireLeftSoftKey();
        }
        else
        {
            if (cmd == UiCommands.deleteCommand)
            {
                this.clear();
            }
        }
    } //commandAction(Command,Displayable)
    
} //LogCanvas
