/*
 * Base for screen elements drawn on an MIDP Graphics context, holding shared layout fields,
 * colours, a font, an optional listener and an optional command list. The constructor sets default
 * colours, the plain font and the given width, and subclasses supply painting and key handling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public Widget(int initialWidth)
    {
        backgroundColor = 0xffffff;
        textColor = 0;
        highlightColor = 26265;
        font = Fonts.plainFont;
        commands = null;
        width = initialWidth;
    }

    public final void addCommand(Command command)
    {
        // The command vector is created on the first add, so commands stays null until then, which
        // removeCommand allows for.
        if(commands == null)
            commands = new Vector();
        commands.addElement(command);
    }

    public final void removeCommand(Command command)
    {
        if(commands == null)
        {
            return;
        } else
        {
            commands.removeElement(command);
            return;
        }
    }

    public final void setListener(Listener newListener)
    {
        // hasListener mirrors whether listener is non-null, so callers can test the flag instead
        // of the reference.
        hasListener = newListener != null;
        listener = newListener;
    }

    public abstract void paint(Graphics g, int y);

    public abstract void paintAt(Graphics g, int x, int y, int availableWidth);

    public abstract boolean handleKey(int keyCode);

    public int adjustSize(int size, int x, int y, int limit)
    {
        // The default ignores x, y and limit and returns size unchanged; subclasses may override
        // it.
        return size;
    }

    public void setFocused(boolean focused)
    {
    }

    public int height;
    public int width;
    public int offset;
    public String label;
    public int backgroundColor;
    public int textColor;
    public int highlightColor;
    public boolean hasListener;
    public Listener listener;
    public Font font;
    public Vector commands;
    public int index;
    public static int defaultSpacing = 6;
    public static int defaultPadding = 4;

}
