/*
 * Draws text page by page through a TextPager wrapped to the canvas width, with an optional
 * LineIndex of typed character ranges drawn underlined in blue. Each paint records the character
 * range on screen as [viewStart, viewEnd). handleKey uses that range to move a cursor only between
 * visible entries and scrolls the pager otherwise. Activating an entry opens a compose screen or a
 * phone or URL dialog, or calls onActivated. The dialog's pending action is kept in scrollOffset
 * and completed in handleCommand.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class TextViewer extends CommandCanvas implements CommandHandler {

	public LogCanvas log3 = LogCanvas.getInstance();

    private char[] text;
    /**
     * Set when a paint reaches the last pager line and cleared by getSoftKeyY before scrolling
     * back; while it is set, forward scrolling is ignored.
     */
    private boolean atEnd;
    private final boolean interactive;
    
    public TextPager pager;
    public Font font;
    
    /**
     * Whole lines that fit: canvas height divided by font height plus 2 pixels, recomputed on
     * every paint.
     */
    public int linesPerPage;
    
    public int step = 1;
    
    /**
     * True only when setText was asked to index lines; the cursor, link drawing and visible-range
     * tracking all depend on it.
     */
    private boolean wrapEnabled;
    /**
     * Entries are int arrays: [0] the target type, [1] the start and [2] the end character offset
     * in text.
     */
    private LineIndex lineIndex;
    private int lineCount;

    /** Start of current view, as character offset. */
    private int viewStart;

    /** End of current view, as character offset. */
    private int viewEnd;

    /**
     * First index entry that can still touch the view, moved in step with viewStart while
     * scrolling.
     */
    private int viewStartLine;
    /**
     * Index entry being matched against the screen line now being painted.
     */
    private int currentLine;
    /**
     * Selected index entry, or -1 for none.
     */
    private int cursorLine = -1;

    /**
     * Pager line saved when a type 8 entry is activated; the next setText restores it if it is
     * above zero.
     */
    private int savedPosition;
	public TextBox phoneEditBox;
	public TextBox urlEditBox;
	private CommandListener commandListener2;
    
    /**
     * For example, a 320 pixel canvas with an 18 pixel font gives 320 / 20 = 16 lines per page.
     */
    public TextViewer(boolean interactive) {
    	this.interactive = interactive;
        font = Fonts.plainFont;
        
        int fontHeight = font.getHeight() + 2;
    	linesPerPage = this.getHeight() / fontHeight;
    	keyRepeatEnabled = true;
    }

    /**
     * linesPerPage is left unset here; paintContent computes it on the first paint.
     */
    public TextViewer() {
    	this.interactive = true;
        font = Fonts.plainFont;
        text = new char[5120];        
    }
    
    /**
     * Rebuilds the pager wrapped to the width minus 5 pixels, so 240 becomes 235. The cursor and
     * end flag are reset, and the index is built only when indexAllLines is true.
     */
    public final synchronized void setText(String txt, boolean indexAllLines)
    {
    	log3.debug("TextViewer initialized with static text of length " + txt.length());
        text = txt.toCharArray();
        
        atEnd = false;
        cursorLine = -1;
        pager = new TextPager(text, 0, font);
    	pager.wrap(this.getWidth() - 1 - 4);
        
        this.wrapEnabled = indexAllLines;
        
        if (wrapEnabled) {
	        lineIndex = new LineIndex();
        	lineIndex.build(pager);
        	this.lineCount = lineIndex.count();
        }

        if (savedPosition > 0)
        	pager.lineIndex = savedPosition;      
    }

	public final void loadText (final String txt)
	{
		setText(txt, false);
	}

	public void paintContent(Graphics g) {
		g.setColor(0);
        int fontHeight = font.getHeight() + 2;
        g.setFont(font);
        linesPerPage = this.getHeight() / fontHeight;
        paintLines(g, 0, fontHeight, this.getHeight());
	} 

	/**
	 * mark and reset bracket the drawing, so painting leaves the scroll position unchanged. The
	 * test y + fh < h + fh means y < h, so a partly visible last line is still drawn. With
	 * indexing on, viewEnd restarts at viewStart and grows by each drawn character.
	 */
	public final synchronized void paintLines(Graphics g, int y, int fh, int h) 
	{
		int startY = y;
		pager.mark();
		
		if (wrapEnabled)
		{
			viewEnd = viewStart;
			currentLine = viewStartLine;
		}
		
		while (pager.hasMoreLines() && y + fh < h + fh)
		{
			String s = pager.nextLine();
			
			// Lines after the last index entry, or every line when indexing is off, are drawn
			// plainly at x 3.
			if (!wrapEnabled || currentLine >= lineCount) {
				g.drawString(s, 3, y, Graphics.TOP | Graphics.LEFT);
				if (wrapEnabled)
					viewEnd += s.length();				
			} else {
				paintWrappedLine(g, y, s);
			}
			y += fh;
		}
		if (!pager.hasMoreLines())
			atEnd = true;
		
		pager.reset();
		if (pager.lineCount() > linesPerPage)
			UiUtil.drawVerticalScrollBar(g, pager.lineCount(), linesPerPage, pager.lineIndex, startY, h);
	}
	
	/**
	 * Splits one screen line around entries from currentLine on. For example, with viewEnd 100, a
	 * 30 character line and an entry from 110 to 120, 10 plain characters are drawn, then 10
	 * underlined ones that advance currentLine. The last 10 are then checked against the next
	 * entry.
	 */
	private void paintWrappedLine(Graphics g, int y, String line) {
		int textX = 3;
		
		while (currentLine < lineCount) 
		{
    		int viewStartOffset = -1;
    		
			int lineEnd = viewEnd + line.length(); // start at beginning of line
			int[] currentLineInfo = lineIndex.getLine(currentLine);			
			
			// An entry begun earlier starts at offset 0, one starting inside this line starts at
			// its distance from viewEnd, and one starting later ends the loop so the rest is drawn
			// plainly.
			if (viewEnd >= currentLineInfo[1])
    			viewStartOffset = 0;
			if (viewEnd < currentLineInfo[1] && lineEnd > currentLineInfo[1]) {
    			viewStartOffset = currentLineInfo[1] - viewEnd;
			}

			
			if (viewStartOffset != -1) {

    			int saveColor = g.getColor();
    			Font saveFont = g.getFont();
    			boolean isSelected = false;
    			
    			int endOffset = -1;
    			if (currentLine == cursorLine)
    				isSelected = true;
    			
    			// If the entry ends past this line, the link runs to the line's end and
    			// currentLine stays for the next line; otherwise the piece stops at the entry end
    			// and the next entry is tried.
    			if (lineEnd < currentLineInfo[2]) {
       				// whole line
       				endOffset = line.length();
    			} else {
    				// just part of the line
    				endOffset = currentLineInfo[2] - viewEnd;
    				currentLine++;
    			}
    			
    			// print first part before link target
    			if (viewStartOffset > 0) {
    				String prefix = line.substring(0, viewStartOffset);
					viewEnd += prefix.length();
    				g.drawString(prefix, textX, y, Graphics.TOP | Graphics.LEFT);
    				textX += g.getFont().stringWidth(prefix);
    			}
    			
    			//print and underline the link
    			g.setFont(Fonts.underlinedFont);
    			String substr = line.substring(viewStartOffset, endOffset);
				viewEnd += substr.length();

				// 0xFF is pure blue in RGB; a selected entry also gets a dotted box, and the
				// stroke style is restored afterwards.
				g.setColor(0xFF);
    			g.drawString(substr, textX, y, Graphics.TOP | Graphics.LEFT);
    			if (isSelected) {
    				int saveStrokeStyle = g.getStrokeStyle();
    				g.setStrokeStyle(Graphics.DOTTED);
     				g.drawRect(textX-1, y, Fonts.underlinedFont.stringWidth(substr), Fonts.underlinedFont.getHeight());
        			g.setStrokeStyle(saveStrokeStyle);    				
    			}
    			g.setColor(saveColor);
    			textX += g.getFont().stringWidth(substr);
    			
    			// prepare for next part of this loop
    			g.setFont(saveFont);
    			// A used-up line returns here so the plain draw below is skipped.
    			if (endOffset >= line.length()){
    				return;
    			}

   				line = line.substring(endOffset);
			}
			else {
				break;
			}
		}
		g.drawString(line, textX, y, Graphics.TOP | Graphics.LEFT);
		viewEnd += line.length();
	}

	/**
	 * Up and down move by step lines. The forward horizontal key (right, or left when mirrored)
	 * gives 4 and the opposite key -4; any other key gives 0.
	 */
	public static int getScrollDelta(int ga, int step)
	{
		if (ga == Canvas.DOWN) {
			return step;
		} else if (ga == Canvas.UP) {
			return -step;
		} else if (ga == (UiUtil.mirrored ? Canvas.LEFT : Canvas.RIGHT))
			return 4;
		else if (ga ==  (UiUtil.mirrored ? Canvas.RIGHT : Canvas.LEFT))
			return -4;
		else
			return 0;
	}

	/**
	 * Subclass hook; returning true consumes the key before any scrolling.
	 */
	public boolean handleCustomKey(int keyCode)
	{
		return false;
	}
	
	/**
	 * With indexing on, up and down move the cursor only onto a visible entry; up from 0 goes to
	 * -1 and clears the selection. When the cursor cannot move, the key scrolls instead, and Fire
	 * activates a visible selected entry. Scrolling still returns false.
	 */
	public final boolean handleKey (final int keyCode) {
		
		int ga = super.getGameAction(keyCode);
		int delta = getScrollDelta(ga, step);
		

		if (wrapEnabled)
		{
			if (delta > 0) {
				// Before anything is selected, the custom handler gets the first chance at a down
				// key.
				if (cursorLine == -1 && handleCustomKey(keyCode))
		 	    	return true;
				if (cursorLine < lineCount - 1 && canSelectLine(cursorLine + 1)) {
					cursorLine++;
		 	    	this.repaint();
		 	    	return true;
				}
			} else if (delta < 0) {
				if (cursorLine == 0 || cursorLine > 0 && canSelectLine(cursorLine - 1))
				{
					cursorLine--;
					this.repaint();
					return true;
				}
			} else if (ga == Canvas.FIRE) {
				if (canSelectLine (cursorLine)) {
			 	    activateLine();
				}
			}
		}

 	    if (handleCustomKey(keyCode))
 	    	return true;

		
		boolean paint = false;
		
		if (delta != 0) {
			scroll(delta);
			paint = true;
		}
		
		if (paint)
			this.repaint();

		return false;
	}
	
	private synchronized void getSoftKeyY() {
		atEnd = false;
	}

	/**
	 * Forward steps stop once lineIndex plus linesPerPage reaches lineCount, so 50 lines at 16 per
	 * page stop at index 34. With indexing, each consumed line's length shifts viewStart and
	 * viewStartLine follows it; backward steps undo this through previousLine.
	 */
	private void scroll (int delta)
	{
		synchronized (this)
		{
			if (pager == null)
				return;
		}
		
		if (delta > 0)
		{
			if (atEnd) 
				return;
			
			
			synchronized(pager) {
				for (int i = 0; i < delta; i++)
				{				
					if (pager.hasMoreLines() && pager.lineCount() > pager.lineIndex + linesPerPage)
					{
						if (wrapEnabled) {
							viewStart += pager.nextLine().length();
							while (viewStartLine < lineCount 
									&& lineIndex.getLine(viewStartLine)[2] < viewStart )
							{
								viewStartLine++;
							}
						} else {
							pager.advanceLine();
						}
					}
				}					
			}
		}
		else
		{
			getSoftKeyY ();
			
			synchronized (pager)
			{			
				for (int i = delta; i < 0; i++)
				{									
					if (pager.hasPreviousLine()) {
						if (wrapEnabled) {
							viewStart -= pager.previousLine().length();
							while (viewStartLine > 0 
									&& lineIndex.getLine(viewStartLine - 1)[2] > viewStart)
							{
								viewStartLine --;
							}
						} else {
							pager.retreatLine();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Selectable when the entry's start or end lies in the range drawn by the last paint. With a
	 * view from 200 to 600, an entry from 580 to 650 qualifies but one from 600 to 650 does not.
	 */
	private boolean canSelectLine (int index) {
		if (index < 0)
			return false;
		
		int[] line = lineIndex.getLine(index);
		if (!isVisible(line[1]) && !isVisible(line[2]))
			return false;
		
		return true;
	}

	private boolean isVisible (int pos) {
		if (pos < viewStart || pos >= viewEnd)
			return false;
		
		return true;
	}

	/**
	 * Type 1 opens a compose screen for the current account with the text, minus any mailto:
	 * prefix, as a recipient. Types 3 and 4 store 102 or 101 in scrollOffset for handleCommand.
	 * Type 8 saves the pager line before calling onActivated, and other types do nothing.
	 */
	public final void activateLine () {
		int[] nextline = lineIndex.getLine(cursorLine);
		int targetType = nextline[0];
		String text = lineIndex.textOf(nextline);

		switch (targetType) {
		case 1:
			ComposeScreen cs = new ComposeScreen(null, Z7Socrates.getInstance().appState.getCurrentAccount().getMailStore());
			cs.selectItem(1);
			
			if (text.startsWith("mailto:")) 
				text = text.substring(7);
			
			cs.appendRecipients(new String [] {text});

			Z7Socrates.showDisplayable (cs);
			break;
			
		case 3: {
			this.scrollOffset = 102;
			MessageDialog dialog = new MessageDialog(Localizer.getString("editPhone"), 32);
			dialog.fallbackListener = this;
			showDialog(dialog);
			break;
		}
			
		case 4: {
			this.scrollOffset = 101;
			MessageDialog dialog = new MessageDialog(Localizer.getString("editUrl"), 32);
			showDialog(dialog);
			dialog.fallbackListener = this;
			break;
		}
			
		case 8:
			savedPosition = pager.lineIndex;
			onActivated(targetType);
			break;
		}
	}
	
	/**
	 * Invoked when the user presses Select on a saved mark.
	 * @param targetType the type of the activated line
	 */
	public void onActivated (int targetType)
	{
		
	}
	

	/**
	 * Copies the whole text array, its full length, into a new StringBuffer.
	 */
	public final StringBuffer removeMatchingCommand()
	{
		 StringBuffer sb = new StringBuffer();
		 sb.append(text);
		 return sb;
	 }
	
	/**
	 * Builds, once, the listener shared by both edit boxes. Call dials the phone box text, while
	 * Go opens the URL box text and sets 103 when the app must close. Go and Exit both show this
	 * viewer again.
	 */
	private void fireLeftSoftKey()
	{
		if (commandListener2 == null) {		
			commandListener2 = new CommandListener()
			{
				private final TextViewer viewer = TextViewer.this;
				public final void commandAction(Command c, Displayable d)
				{
					if (c == UiCommands.callCommand)
						dialPhoneFor(viewer, viewer.phoneEditBox.getString());
					else if (c == UiCommands.goUrlCommand) {						
						if (openUrlFor(viewer, viewer.urlEditBox.getString()))
							viewer.scrollOffset = 103;			
						Z7Socrates.showDisplayable(viewer);						
					} else if (c == UiCommands.exitCommand) {
						Z7Socrates.showDisplayable(viewer);
					}
				}						
			};		
		}
	}

	public static void dialPhoneFor(TextViewer v, String num)
	{
		dialPhone(num);
	}

	public static boolean openUrlFor(TextViewer v, String url)
	{
		return v.openUrl(url);
	}


	/**
	 * Handle the various submenus and dialogs.
	 */
	public void handleCommand(Command c, MessageDialog dialog) {
		
		// The positive command opens a reused edit box of up to 20000 chars for 102 or 101, and
		// 103 shuts down. Phone text goes through toDialable with constraint 3, PHONENUMBER, and
		// URLs use 0, ANY. Other commands clear the dialogs and dial or open the entry directly.
		// scrollOffset returns to 0 unless a direct URL open needs the app closed.
		log3.debug("Command:" + c.getLabel()+ " " + dialog.title );
		
		if (c == dialog.positiveCommand) {
			String text = lineIndex.textOf(lineIndex.getLine(cursorLine));

			switch (scrollOffset)
			{
				case 102:
					if (phoneEditBox == null) {
						phoneEditBox = new TextBox(Localizer.getString("phoneEditTitle"), LineIndex.toDialable(text), 20000, 3);
						phoneEditBox.addCommand(UiCommands.callCommand);
						phoneEditBox.addCommand(UiCommands.exitCommand);
				        fireLeftSoftKey();
						phoneEditBox.setCommandListener(commandListener2);
					} else {
						phoneEditBox.setString(LineIndex.toDialable(text));
					}
					
					CommandCanvas.removeDialog(dialog);
					Z7Socrates.showDisplayable(phoneEditBox);
					break;
		
				case 103:
					Z7Socrates.getInstance().shutDownApplication();
					break;
					
				case 101:
					if (urlEditBox == null)
					{
						urlEditBox = new TextBox(Localizer.getString("urlEditTitle"), text, 20000, 0);
						urlEditBox.addCommand(UiCommands.goUrlCommand);
						urlEditBox.addCommand(UiCommands.exitCommand);
				        fireLeftSoftKey();
						urlEditBox.setCommandListener(commandListener2);
					} else 
						urlEditBox.setString(text);
					
					CommandCanvas.removeDialog(dialog);					
					Z7Socrates.showDisplayable(urlEditBox);
					break;

				default:
					break;
			}
		} else {
			CommandCanvas.clearDialogs();
			String text = lineIndex.textOf(lineIndex.getLine(cursorLine));

			switch (scrollOffset)
			{
				case 102:
					dialPhone(LineIndex.toDialable(text));
					break;

				case 101:
					if (openUrl(text)) {
						scrollOffset = 103;
						return;
					}
					break;

				default:
					break;
			}
		}
		scrollOffset = 0;
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before serving the request, and a
	 * dialog then says so. ConnectionNotFoundException shows an error naming the URL and returns
	 * false.
	 */
	private boolean openUrl(String url) {
		boolean exit = false;
		try {
			boolean isSupported = ((MIDlet)Z7Socrates.getInstance()).platformRequest(url);
			
			if(isSupported)
			    showDialog(new MessageDialog(Localizer.getString("appNeedsToBeClosed"), 32));
			
			exit = isSupported;
		} catch (ConnectionNotFoundException e) {
			log3.debugWithCause("GoURL Failed. " + e.getMessage(), e);
			showDialog(new MessageDialog(Localizer.getString("cannotConnectTo")+" " + url, 1024));
		}	

		return exit;
		
	}

	/**
	 * Dials through a tel: URI; on ConnectionNotFoundException, the cannotConnectTo text is shown
	 * directly followed by the number.
	 */
	private static void dialPhone(String num) 
	{
		try {
			((MIDlet)Z7Socrates.getInstance()).platformRequest("tel:"+num);
		} catch (ConnectionNotFoundException e) {
			showDialog(new MessageDialog(Localizer.getString("cannotConnectTo") + num, 1024));
		}				
	}
}
