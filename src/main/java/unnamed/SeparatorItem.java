/*
 * A non-interactive widget, 6 pixels tall, that draws a black horizontal line through its middle
 * from xOffset to its width; it consumes no keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Widget
{
	public SeparatorItem(int contentType)
	{
		super(contentType);
		hasListener = false;
		height = 6;
	}

	public final boolean handleKey(int keyCode)
	{
		return false;
	}

	public final void paint(Graphics g, int size)
	{
	}

	public final void paintAt(Graphics g, int xOffset, int yOffset, int size)
	{
		g.setColor(0);
		g.drawLine(xOffset, yOffset + 3, width, yOffset + 3);
	}

}
