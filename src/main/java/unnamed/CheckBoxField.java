/*
 * Draws a toggleable check box: relayout cuts the icon for the current state from a two-state
 * sprite, wraps the label beside it and derives the height, paintAt draws the icon and wrapped
 * lines, paint adds the focus outline, and handleKey flips the state on key 8 and rebuilds the
 * layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxField extends Widget {
    public boolean checked;
    public Image icon;
    public TextPager label4;
    
    public CheckBoxField(final int font, final String label, final boolean checked) {
        super(font);
        this.label = label;
        this.checked = checked;
        this.hasListener = true;
        this.relayout();
    }
    
    /**
     * Wrapping uses the width at call time, so the label must be wrapped again by calling this
     * after the width changes.
     */
    public final void relayout() {
        final Image checkbox = ImageLoader.loadImage("checkbox_onoff.png");
        // The icon is half the sprite's width; a 30x15 sprite gives a 15x15 icon.
        this.icon = Image.createImage(checkbox.getWidth() / 2, checkbox.getHeight());
        // the image holds both states side by side; pick the half for the current state
        this.icon.getGraphics().drawImage(checkbox, this.checked ? (-checkbox.getWidth() / 2) : 0, 0, 20);
        this.label4 = new TextPager(this.label, Fonts.plainFont);
        this.label4.wrap(this.width - Widget.defaultPadding * 2 - 2 - this.icon.getWidth());
        // A label wrapped to 3 lines with a 12-pixel font gives 2*12 plus defaultSpacing; a single
        // line gives only defaultSpacing.
        this.height = Fonts.plainFont.getHeight() * (this.label4.lineCount() - 1) + Widget.defaultSpacing;
    }
    
    public final void paintAt(final Graphics g, final int x, final int y, final int anchor) {
        g.setColor(super.backgroundColor);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(super.textColor);
        if (this.icon != null) {
            g.drawImage(this.icon, UiUtil.mirrorPosition(Widget.defaultPadding + x, this.width), Widget.defaultPadding + y, UiUtil.flipAnchor(20));
        }
        g.setFont(Fonts.plainFont);
        this.label4.reset();
        int lc = 0;
        while (this.label4.hasMoreLines()) {
            g.drawString(this.label4.nextLine(), UiUtil.mirrorPosition(Widget.defaultPadding + this.icon.getHeight() + 3 + x, this.width), Widget.defaultPadding + lc * Fonts.plainFont.getHeight() + y, UiUtil.flipAnchor(20));
            ++lc;
        }
    }
    
    public final void paint(final Graphics g, final int y) {
        final int backupColor = g.getColor();
        g.setColor(super.highlightColor);
        g.drawRect(Widget.defaultPadding, y + Widget.defaultPadding - 1, this.width - 2 * Widget.defaultPadding + 1, this.height - Widget.defaultPadding + 1);
        g.drawRoundRect(Widget.defaultPadding - 1, y + Widget.defaultPadding - 2, this.width - 2 * Widget.defaultPadding + 3, this.height - Widget.defaultPadding + 3, Widget.defaultSpacing, Widget.defaultSpacing);
        g.setColor(backupColor);
    }
    
    /**
     * Every key is passed on to the listener, after the toggle for key 8; only key 8 is reported
     * as consumed.
     */
    public final boolean handleKey(final int key) {
        if (key == 8) {
            this.checked = !this.checked;
            this.relayout();
        }
        if (this.listener != null) {
            this.listener.onEvent(this, key);
        }
        return key == 8;
    }
}
