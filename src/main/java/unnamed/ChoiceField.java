/*
 * Implements a drop-down list: collapsed, it shows the optional label, the chosen option
 * ellipsized and a drawn arrow; key 8 expands it into a scrolling window of visibleCount rows. The
 * selection is stored as a row inside that window (selectedIndex) plus the window's first option
 * (topIndex), and getSelectedIndex adds the two. Height is recomputed on every toggle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChoiceField extends Widget {
    
    private String[] options;
    private boolean expanded = false;
    private static int arrowWidth = 15;
    private String label3;
    private int selectedIndex = 0;
    private int topIndex = 0;
    /**
     * Rows shown when expanded, clamped to the option count; til 5 with 3 options gives 3.
     */
    private short visibleCount;
    
    public ChoiceField(final String label, final String[] array, final int font, final short til, final int sel) {
        super(font);
        this.selectedIndex = sel;
        this.options = array;
        this.label3 = label;
        this.hasListener = true;
        this.visibleCount = ((til > (short)array.length) ? ((short)array.length) : til);
        // The field starts collapsed, so this takes the collapsed branch: one line, one more for a
        // label, plus defaultSpacing.
        this.height = (this.expanded ? (((this.label3 == null) ? this.visibleCount : this.visibleCount + 1) * Fonts.plainFont.getHeight() + Widget.defaultSpacing) : (((this.label3 == null) ? 1 : 2) * Fonts.plainFont.getHeight() + Widget.defaultSpacing));
    }
    
    public final void paintAt(final Graphics g, final int x, final int y, final int anchor) {
        final int lineHeight = Fonts.plainFont.getHeight();
        g.setFont(Fonts.plainFont);
        g.setColor(16777215);
        g.fillRoundRect(x, y, this.width, this.height, Widget.defaultSpacing, Widget.defaultSpacing);
        g.setColor(0);
        if (this.label3 != null) {
            g.drawString(this.label3, UiUtil.mirrorPosition(Widget.defaultPadding + x, this.width), Widget.defaultPadding + y, UiUtil.flipAnchor(20));
        }
        g.setColor(16777215);
        g.fillRect(Widget.defaultPadding + x, ((this.label3 == null) ? Widget.defaultPadding : (lineHeight + Widget.defaultPadding)) + y, this.width - 2 * Widget.defaultPadding, this.height - ((this.label3 == null) ? Widget.defaultPadding : (lineHeight + Widget.defaultPadding)));
        g.setColor(0);
        g.drawRect(Widget.defaultPadding + x, ((this.label3 == null) ? Widget.defaultPadding : (lineHeight + Widget.defaultPadding)) + y, this.width - 2 * Widget.defaultPadding - 1, this.height - ((this.label3 == null) ? Widget.defaultPadding : (lineHeight + Widget.defaultPadding)) - 1);
        if (this.expanded) {
            // Draws options topIndex through topIndex+visibleCount-1; the highlighted row is the
            // one whose position in the window equals selectedIndex.
            for (int i = this.topIndex; i < this.visibleCount + this.topIndex; ++i) {
                if (this.selectedIndex == i - this.topIndex) {
                    g.setColor(26265);
                    g.fillRect(Widget.defaultPadding + 1 + x, ((this.label3 == null) ? (i - this.topIndex) : (i - this.topIndex + 1)) * lineHeight + Widget.defaultPadding + 1 + y, this.width - 2 * Widget.defaultPadding - 2, lineHeight);
                    g.setColor(0);
                }
                g.drawString(this.options[i], UiUtil.mirrorPosition(Widget.defaultPadding + 3 + x, this.width), ((this.label3 == null) ? (i - this.topIndex) : (i - this.topIndex + 1)) * lineHeight + Widget.defaultPadding + 1 + y, UiUtil.flipAnchor(20));
            }
            // The scroll bar appears only when some options lie outside the window.
            if (this.options.length > this.visibleCount) {
                UiUtil.drawVerticalScrollBarAt(g, this.options.length, this.visibleCount, this.topIndex, ((this.label3 == null) ? Widget.defaultPadding : (lineHeight + Widget.defaultPadding)) + y, lineHeight * this.visibleCount, this.width - Widget.defaultPadding);
            }
        }
        else {
            g.drawString(UiUtil.ellipsize(this.options[this.selectedIndex + this.topIndex], this.width - ChoiceField.arrowWidth, this.font), UiUtil.mirrorPosition(Widget.defaultPadding + 3 + x, this.width), Widget.defaultPadding + ((this.label3 != null) ? lineHeight : 0) + y, anchor);
            // draw the drop-down arrow as a triangle of shrinking lines
            final int arrowX = this.width - Widget.defaultPadding - ChoiceField.arrowWidth - 2 * Widget.defaultPadding;
            // The condition reduces to 2*i < arrowWidth, so with arrowWidth 15 it draws 8 lines of
            // widths 15, 13, ..., 1, each one pixel lower, forming a downward triangle.
            for (int i = 0; arrowX + i < arrowX + ChoiceField.arrowWidth - i; ++i) {
                // With a label the arrow starts lineHeight/2*3 down, divided first: a 13-pixel
                // line gives 6*3 = 18.
                g.drawLine(UiUtil.mirrorPosition(arrowX + i, this.width), Widget.defaultPadding + ((this.label3 != null) ? (lineHeight / 2 * 3) : 0) + i + y, UiUtil.mirrorPosition(arrowX + ChoiceField.arrowWidth - i, this.width), Widget.defaultPadding + ((this.label3 != null) ? (lineHeight / 2 * 3) : 0) + i + y);
            }
        }
    }
    
    /**
     * The focus outline is drawn only when collapsed and starts one font height down; the caller's
     * color is restored afterwards.
     */
    public final void paint(final Graphics g, final int y) {
        final int backupColor = g.getColor();
        if (!this.expanded) {
            g.setColor(26265);
            g.drawRect(Widget.defaultPadding, y + this.font.getHeight() + Widget.defaultPadding - 1, this.width - 2 * Widget.defaultPadding + 1, this.height - this.font.getHeight() - Widget.defaultPadding + 1);
            g.drawRoundRect(Widget.defaultPadding - 1, y + this.font.getHeight() + Widget.defaultPadding - 2, this.width - 2 * Widget.defaultPadding + 3, this.height - this.font.getHeight() - Widget.defaultPadding + 3, Widget.defaultSpacing, Widget.defaultSpacing);
        }
        g.setColor(backupColor);
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex + this.topIndex;
    }
    
    public final boolean handleKey(final int key) {
        if (key == 8) {
            this.expanded = !this.expanded;
            // Same formula as the constructor; with a label, 4 visible rows and 12-pixel lines,
            // the expanded height is 5*12 plus defaultSpacing and the collapsed height is 2*12
            // plus it.
            this.height = (this.expanded ? (((this.label3 == null) ? this.visibleCount : (this.visibleCount + 1)) * Fonts.plainFont.getHeight() + Widget.defaultSpacing) : (((this.label3 == null) ? 1 : 2) * Fonts.plainFont.getHeight() + Widget.defaultSpacing));
        }
        else if (this.expanded) {
            // Key 6 moves forward until the last option; on the bottom row the window scrolls
            // instead, so with 10 options and 4 rows, row 3 at top 0 becomes row 3 at top 1,
            // overall index 4.
            if (key == 6 && this.selectedIndex + this.topIndex < this.options.length - 1) {
                if (this.selectedIndex >= this.visibleCount - 1) {
                    ++this.topIndex;
                }
                else {
                    ++this.selectedIndex;
                }
            }
            // Key 1 mirrors this: it moves up within the window, and on the top row it scrolls the
            // window back by one.
            if (key == 1 && this.selectedIndex + this.topIndex > 0) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                else {
                    --this.topIndex;
                }
            }
            // While expanded, keys other than 8 are consumed here and never reach the listener.
            return true;
        }
        // Toggles and keys pressed while collapsed are passed on and reported as not consumed.
        if (this.listener != null) {
            this.listener.onEvent(this, key);
        }
        return false;
    }
    
    public final String getOption(final int idx) {
        return this.options[idx];
    }
}
