/*
 * Draws a titled, bordered text box and, when key 8 arrives, hands editing to a separate screen. A
 * field with index -2 gets a time Form, and a field with richView gets a TextViewer. Any other
 * field except index -1 gets a TextBox that uses index as its constraints. commandAction writes
 * the edited value back through setText and returns to the screen that was current before.
 * TextPager wraps the title and body to the widget width. The inherited offset sets both the
 * height and the number of body rows painted.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//
// A titled text field that opens an editor when selected.
//
public final class EditableField extends Widget implements UiCommands,  CommandListener
{
 
    /** The title. */
    public  String label5;

    /** 
     * Rich content view.
     */
    public boolean richView = false;
    
    /**
     * Text input mode.
     */
    public String inputMode;

    
    /**
     * Maximum allowable characters for text input fields.
     */
    public int maxChars = 20000;
    
    /** The title lines. */
    private int titleLineCount = 0;
    
    /**
     * Must be set before a time field (index -2) is edited, because handleKey and commandAction
     * read it.
     */
    public Calendar time;
    /** The title line wrapper. */
    private TextPager titleText;

    /** The body text wrapper. */
    private TextPager bodyText;

    /** The screen to return to after editing. */
    public Displayable screen;
    
 
    /**
     * @param width The width of the widget.
     * @param label The title text.
     * @param body The body text.
     * @param numDefaultRows number of default rows
     */
    public EditableField (
        int width,
        String label,
        String body,
        int numDefaultRows,
        int index,
        boolean hasFocus )
    {
        super( width );
        
        super.index = index;
        super.hasListener = hasFocus;
        
        // draw title
        titleLineCount = initTitle( label );
        // initTitle returns title lines beyond the first, so a 2-line title with 3 rows gives
        // offset 1 + 3 - 1 = 3. setText runs after this so the height is computed from the final
        // offset.
        super.offset = titleLineCount + numDefaultRows - 1;
        setText( body );
    }
    
 
    /**
     * Builds an attachments field: index -1 keeps key 8 from opening an editor. The row count
     * equals the attachment count, or 0 when the list is null, and the body starts empty.
     */
    public EditableField (
            int width,
            ObjectList attachments,
            boolean hasFocus )
        {
            super( width );
            
            super.index = -1;
            int numDefaultRows = 0;
            if (attachments!= null)
                numDefaultRows = attachments.size( );
            // draw title
 
            super.hasListener = hasFocus;
            label5 =Localizer.getString( "attachments" );
            titleLineCount = initTitle( label5 );
            super.offset = titleLineCount + numDefaultRows;
            setText( "" );
        }
        
    public final void paintAt( Graphics g, int xoff, int yoff, int yend )
    {
        g.setFont (Fonts.plainFont);
        // draw surrounding rectangle
 
        g.setColor( 0xEEFEFE );
        g.fillRoundRect ( xoff, yoff, super.width, super.height,
            Widget.defaultSpacing, Widget.defaultSpacing );

        
        // draw text field
 
        g.setColor( super.hasListener ?
            0xFFFFFF :
            0xDFDFDF );
        // The text area starts below the title lines; it is white when hasListener is set and grey
        // otherwise.
        g.fillRect ( xoff + Widget.defaultPadding,
            yoff + Widget.defaultPadding + 1 +
            ( super.font.getHeight() * titleLineCount ),
            super.width - ( 2 * Widget.defaultPadding ),
            ( super.height - ( super.font.getHeight()  *
            titleLineCount ) -
            Widget.defaultPadding ) );
        
        
        // draw border
 
        g.setColor ( 0 );
        g.drawRect ( xoff + Widget.defaultPadding,
            yoff + Widget.defaultPadding + 1 +
            ( super.font.getHeight() * titleLineCount ),
            super.width - ( 2 * Widget.defaultPadding ) - 1,
            ( super.height - ( super.font.getHeight() * titleLineCount ) -
            Widget.defaultPadding ) - 2 );
        
        // draw title
 
        titleText.reset();
        int i = 0;
    
        while (titleText.hasMoreLines() )
        {
            g.drawString( titleText.nextLine(),
                UiUtil.mirrorPosition( xoff + Widget.defaultPadding,
                    super.width ), yoff + Widget.defaultPadding +
                    Fonts.plainFont.getHeight() * i ,
                    UiUtil.flipAnchor( Graphics.TOP | Graphics.LEFT ) );

            ++i;
            
        }
        
        // draw body
 
        bodyText.reset();
        
        // Paints at most offset - 1 body lines, stopping early when the wrapped text runs out.
        for ( i = 1; i < super.offset; ++i )
        {
            if ( ! bodyText.hasMoreLines() )
            {
                break;
            }
            String text = bodyText.nextLine();
            
            // index doubles as TextBox constraints, so a password field shows one '*' per
            // character.
            if ( super.index == TextField.PASSWORD )
            {
                text = maskText( text );
            }
            else if ( i + 1 == super.offset  && bodyText.hasMoreLines())
            {
                if ( bodyText.hasMoreLines() &&
                    ( bodyText.nextLine().length() != 0 || bodyText.hasMoreLines() ) )
                {
                    // they're going to have much more scrolling to do
                    // strip trailing spaces, add ellipses
                    String tmp = text.trim();
                    int len = tmp.length();

                    // drop the last five characters when there are more than five
                    text = tmp.substring( 0, len - ( len > 5 ? 5 : 0 ) ) + "...";
                }
            }


            // Body rows are placed below the title lines, shifted 2 pixels right and 3 down inside
            // the border.
            g.drawString (text,
                    UiUtil.mirrorPosition( xoff + Widget.defaultPadding,
                        super.width )+ 2, yoff + Widget.defaultPadding +
                    Fonts.plainFont.getHeight() * ( titleLineCount + i - 1 ) + 3,
                    UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT ));
        }
     
    }
   
    /**
     * Draws a focus outline around the text area and restores the caller's colour afterward.
     */
    public final void paint ( Graphics g, int yoffset )
    {
        // draw border
 
        int tmp = g.getColor ();
        g.setColor ( 0x006699 );
        g.drawRect ( Widget.defaultPadding,
            yoffset + ( super.font.getHeight() * titleLineCount ) +
            Widget.defaultPadding, super.width -
            ( 2 * Widget.defaultPadding ) + 1, ( super.height -
            ( super.font.getHeight() * titleLineCount ) -
            Widget.defaultPadding )  );
        g.drawRoundRect ( Widget.defaultPadding - 1, yoffset +
            ( super.font.getHeight() * titleLineCount ) +
            Widget.defaultPadding - 1, super.width -
            ( 2 * Widget.defaultPadding ) + 3, ( super.height -
            ( super.font.getHeight() * titleLineCount ) -
            Widget.defaultPadding ) + 2, Widget.defaultSpacing,
            Widget.defaultSpacing );
        g.setColor( tmp );
    }
   
    private static String maskText( final String s )
    {
        StringBuffer buf = new StringBuffer();
        
        for ( int i = 0; i < s.length(); ++i )
        {
            buf.append( '*' );
        }
        
        return buf.toString();
    }
    
    /**
     * Stores and wraps the title and sets a first height from offset, with at least 2 rows. It
     * returns the number of title lines beyond the first.
     */
    private int initTitle(String title)
    {
        label5 = title;
        titleText =  new TextPager( label5, Fonts.plainFont );
        titleText.wrap ( super.width - ( Widget.defaultPadding * 2 ) - 2 );
        int lineHeight = Fonts.plainFont.getHeight();
        super.height = ( (super.offset < 2 ? 2 : super.offset) *
            lineHeight ) + ( 2 * Widget.defaultPadding ) + 2;
       
        return titleText.lineCount() - 1;
    }
    
    
    /**
     * Only the first 400 characters are wrapped for painting, while label keeps the full text.
     * Height is (max(offset, 2) × line height) + 2 × padding + 2, and the returned change lets the
     * caller lay out again.
     */
    public final int setText ( final String text )
    {
        super.label = text;
      
        int oldHeight = super.height;
        if (super.label.length( ) > 400 )
            bodyText =  new TextPager( super.label.substring( 0,400), Fonts.plainFont );
        else
            bodyText =  new TextPager( super.label, Fonts.plainFont );
        
        bodyText.wrap (super.width - ( Widget.defaultPadding * 2 ) - 2 );
        
        int lineHeight = Fonts.plainFont.getHeight();
        super.height = ( (super.offset < 2 ? 2 : super.offset) *
            lineHeight ) + ( 2 * Widget.defaultPadding ) + 2;
           
        return super.height - oldHeight;
    }
    /**
     * Set the time
     * @param minutes number of minutes since midnight.
     */
    private void setTimeMinutes(int minutes)
    {
        
        // 615 minutes gives hour 10 and minute 15.
        int hr = minutes / 60;
        int min = minutes % 60;
        time.set(Calendar.HOUR_OF_DAY,hr);
        time.set(Calendar.MINUTE, min);
    }

    /**
     * Get a formatted time string
     * @return  a localized string representing the time.
     */
    private String getTimeText()
    {
        DateFormatter df = DateFormatter.getInstance();
        return df.formatTimeOfDay(time); 
    }
    /**
     * Process a key.
     * @param key The key.
     * @return = text was passed to a TextBox
     */
    public final boolean handleKey ( final int key )
    {
        // Key 8 opens an editor; any key, including 8 on a time or non-editable field, is then
        // passed to the listener.
        if ( key == 8 )
        {
            
            // index -2 marks a time field, -1 a field that cannot be edited
            if (super.index == -2 )
            {
                DateField timeField = 
                    new DateField(this.label5, DateField.TIME);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(43200000)); // 12 hours after the epoch
                // Only hour and minute are copied from time, so the DateField starts on the
                // field's current time.
                cal.set(cal.HOUR_OF_DAY, time.get(time.HOUR_OF_DAY));
                cal.set(cal.MINUTE, time.get(time.MINUTE));
                timeField.setDate(cal.getTime());
                Form form = new Form("");
                form.append(timeField);
                form.addCommand( UiCommands.okCommand );
                form.setCommandListener( this );
                // The current screen is saved so commandAction can return to it.
                screen = Z7Socrates.getCurrentDisplayable();
                Z7Socrates.showDisplayable(form);
               
            }
            else if ( super.index != -1 ) 
            {
                Displayable textBox;
                if (richView)
                {
                    textBox = new TextViewer(true);
                    ((TextViewer)textBox).loadText(label);
                    ((CommandCanvas)textBox).setTitle("");
                    ((CommandCanvas)textBox).addCommand( UiCommands.okCommand );
                    ((CommandCanvas)textBox).setCommandListener( this );
                }
                else
                {
                    // index is passed as the TextBox constraints and maxChars caps the length.
                    textBox = new TextBox( label5, super.label,
                            maxChars, super.index );
                    if ( inputMode != null )
                    {
                        LogCanvas.getShared( ).debug( "Setting input mode to " + inputMode );
                        ( (TextBox) textBox).setInitialInputMode( inputMode );
                    }

                    textBox.addCommand( UiCommands.okCommand );
                    textBox.setCommandListener( this );
                }
                screen = Z7Socrates.getCurrentDisplayable();
                Z7Socrates.showDisplayable(  textBox );
                // true only when a text editor was opened; the time path falls through and returns
                // false.
                return true;
            
            }
            
        }
        if ( super.listener != null )
        {
            super.listener.onEvent( this, key );
        }
        return false;
        
    }

 public final void commandAction( Command c, Displayable d )
 {
     // A Form result copies the picked hour and minute into time and shows the formatted time. A
     // TextBox result is trimmed before display. A TextViewer changes nothing and only returns.
     if (d instanceof Form)
     {
         DateField timeField =  (DateField)((Form)d).get(0);
         time.setTime( timeField.getDate()); 
         setTimeMinutes(time.get(Calendar.HOUR_OF_DAY)*60 + time.get(Calendar.MINUTE));
         setText( getTimeText());
     }
     else if ( d instanceof TextBox)
     {
         super.label = ( (TextBox) d ).getString();
         setText( super.label.trim() );
     }
     Z7Socrates.showDisplayable( screen  );
    
 }
}
