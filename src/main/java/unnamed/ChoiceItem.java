/*
 * Draws and drives a selectable list on a MIDP Graphics context, acting as a radio group (type 1),
 * a checkbox group (type 2) or a plain menu (type 3). The constructors size the widget to one font
 * line per label plus an optional title line, and seed the selection from the selected array. That
 * array is stored as given and changed in place by handleKey and setSelectedIndex, so the caller's
 * array and the getters see the same flags. handleKey moves focusIndex and toggles selection, then
 * notifies the listener. paintAt redraws from focusIndex and selected and records focusY, which
 * adjustSize reads together with lastFocusIndex to choose a scroll position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends Widget {
    public String[] labels;
    public String[] values;
    /**
     * Set only by the six-argument constructor; when true, paintAt draws values[i] after each
     * label and shortens the label to make room.
     */
    public boolean hasValues;
    public boolean[] selected;
    /**
     * Row that gets the highlight bar, or -1 after setFocused(false), which matches no row in
     * paintAt. For type 3 it is also the index getSelectedIndex returns.
     */
    public int focusIndex = 0;
    /**
     * The focusIndex seen by the previous adjustSize call, compared there to tell whether focus
     * moved down or up.
     */
    public int lastFocusIndex = 0;
    /**
     * Bottom y of the focused row as left by the latest paintAt; it keeps an older value when no
     * row was focused during that paint.
     */
    public int focusY = 0;
    public int type; // 1 radio button, 2 checkbox, 3 list menu
    /**
     * Used by type 1 as the single checked row, -1 meaning none is checked yet.
     */
    public int radioSelectedIndex = -1;
    public String title;

    public ChoiceItem(String title, String[] labels, boolean[] selected, int itemId, int type) {
        super(itemId);
        this.labels = labels;
        this.selected = selected;
        this.type = type;
        hasListener = true;
        this.title = title;
        // Example: a title and three labels give four lines, so height is four font heights plus
        // twice defaultSpacing.
        int lines = (labels.length + (this.title == null ? 0 : 1));
        height = lines * Fonts.plainFont.getHeight() + 2 * defaultSpacing;
        // initiate radio selected
        if (type == 1 || type == 3) {
            // When several entries are true the last one wins, because each later match overwrites
            // the index; type 2 needs no seeding since it reads selected directly.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    if (type == 3) {
                        focusIndex = i;
                    }
                    else {
                        radioSelectedIndex = i;
                    }                        
                }
            }
        }
    }
    
    /**
     * Same setup as the five-argument constructor, but it also keeps values, which makes paintAt
     * lay out a value column to the right of each label.
     */
    public ChoiceItem(String title, String[] labels, String[] values, boolean[] selected, int itemId, int type) {
        super(itemId);
        this.labels = labels;
        this.values = values;
        hasValues = true;
        this.selected = selected;
        this.type = type;
        hasListener = true;
        this.title = title;
        int lines = (labels.length + (this.title == null ? 0 : 1));
        height = lines * Fonts.plainFont.getHeight() + 2 * defaultSpacing;
        // initiate radio selected
        if (type == 1 || type == 3) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    if (type == 3) {
                        focusIndex = i;
                    }
                    else {
                        radioSelectedIndex = i;
                    }                        
                }
            }
        }
    }    

    /**
     * Builds an untitled item, so height counts only the label lines.
     */
    public ChoiceItem(String[] labels, boolean[] selected, int itemId, int type) {
        this (null, labels, selected, itemId, type);
    }

    public final void paintAt(Graphics g, int x, int y, int anchor) {

        Image sign = null;
        Image branch = null;

        String branchImageName = null;
        // Images are loaded on every paint. For types 1 and 2 the image is a strip holding two
        // glyphs side by side; type 3 gets no glyph and its labels start nearer the left edge.
        if (this.type == 1) {
            branchImageName = "radiobutton_onoff.png";
            branch = ImageLoader.loadImage(branchImageName);
        } else if (this.type == 2) {
            branchImageName = "checkbox_onoff.png";
            branch = ImageLoader.loadImage(branchImageName);
        }

        g.setColor(0xeefefe);
        g.fillRoundRect(x, y, width, height, defaultSpacing, defaultSpacing);

        Graphics signMut = null;

        if (branch != null) {
            // The scratch image is half the strip's width, so it shows exactly one of the two
            // glyphs.
            sign = Image.createImage(branch.getWidth() / 2, branch.getHeight());
            signMut = sign.getGraphics();
            signMut.setColor(0xffffff);
            signMut.fillRect(0, 0, sign.getWidth(), sign.getHeight());
        }

        int tempY = y + defaultSpacing; //title本身有一定间距
        g.setColor(textColor);
        g.setFont(Fonts.plainFont);
        if (title != null) {
            g.drawString(title + ":", UiUtil.mirrorPosition(x + defaultPadding, width), y + defaultPadding, anchor);
            // Labels start one line lower when a title is present.
            tempY += Fonts.plainFont.getHeight();
        }        
        for (int i = 0; i < labels.length; i++) {
            if (i == focusIndex) {
                //绘制Focus选中条
                g.setColor(0x006699);
                //draw the selected option
                g.fillRect(x + defaultSpacing - 2, tempY, width - defaultSpacing, Fonts.plainFont.getHeight());
                g.setColor(0xffffff);
                //the item ending y position
                focusY = tempY + Fonts.plainFont.getHeight();
            } else {
                g.setColor(textColor);
            }

            if (branch != null) {
                // Offset 0 shows the left glyph, while shifting the strip left by half its width
                // shows the right one for a selected row. The scratch image is redrawn on each
                // row, so each row's glyph follows its own selected[i].
                signMut.drawImage(branch, !selected[i] ? 0 : -branch.getWidth() / 2, 0,
                           Graphics.TOP | Graphics.LEFT);
                //draw image
                g.drawImage(sign, UiUtil.mirrorPosition(defaultSpacing + x, width), tempY + (Fonts.plainFont.getHeight() - sign.getHeight()) / 2, anchor);
            }

            // Places the label after the glyph plus a 4-pixel gap.
            int labelX = x + defaultSpacing + (sign != null ? sign.getWidth() : 0) + 4;
            labelX = UiUtil.mirrorPosition(labelX, width);
            String drawLabel = labels[i];
            if (hasValues) {
                String valueString = " " + values[i];
                int valueStringWidth = Fonts.plainFont.stringWidth(valueString);
                int labelStringWidth = Fonts.plainFont.stringWidth(labels[i]);
                // Room left for the label after both margins, the full strip width and the value
                // text. Example: width 200, defaultSpacing 4, a 24-pixel strip and a 40-pixel
                // value leave 200 - 8 - 24 - 40 = 128 pixels.
                int maxLabelWidth = width - 2*defaultSpacing - branch.getWidth() - valueStringWidth; 
                if (labelStringWidth > maxLabelWidth) {
                    drawLabel = truncateText(labels[i], maxLabelWidth);
                }
                // The label is drawn here; the shared drawString below then draws the value at
                // labelX moved past the label slot.
                g.drawString(drawLabel, labelX, tempY, anchor);
                labelX = labelX + maxLabelWidth;
                drawLabel = valueString;
            }
            else {
                drawLabel = UiUtil.ellipsize(labels[i], width - 2*defaultPadding - (sign != null ? sign.getWidth() : 0), g.getFont());
            }
            //draw label
            g.drawString(drawLabel, labelX, tempY, anchor);
            tempY += Fonts.plainFont.getHeight();
        }
    }

    /**
     * Shortens label until its plainFont width fits len by overwriting characters with two dots.
     * When the last '.' sits at index 2 or later, everything from that '.' on is kept as a suffix
     * and the dots slide leftward in front of it, so the ending stays visible.
     */
    private static String truncateText(String label, int len) {
        int point = label.lastIndexOf('.');

        char[] dest = label.toCharArray();

        if (point < 2) {
            // With no '.' past the second character, the last two kept characters become dots, one
            // character is dropped per pass: "abcdef" becomes "abcd..", then "abc..".
            for (int i = dest.length; ; --i) {
                dest[i - 1] = '.';
                dest[i - 2] = '.';
                if (Fonts.plainFont.charsWidth(dest, 0, i) <= len) {
                    return new String(dest, 0, i);
                }
            }
        }

        int suffixLen = label.length() - point;

        char[] suffix = new char[suffixLen];
        System.arraycopy(dest, point, suffix, 0, suffix.length);

        int offset = point;
        dest[offset - 1] = '.';
        dest[offset - 2] = '.';

        // The loop stops at offset 2, so the shortest result is two dots plus the suffix even if
        // that is still wider than len. Example for "name.txt": "na...txt", then "n...txt", then
        // "...txt".
        while (offset > 2 && Fonts.plainFont.charsWidth(dest, 0, offset + suffix.length) > len) {
            --offset;
            dest[offset - 1] = '.';
            dest[offset - 2] = '.';
            // The suffix is copied again after each shift because the result is read from dest up
            // to offset plus the suffix length.
            System.arraycopy(suffix, 0, dest, offset, suffix.length);
        }
        return new String(dest, 0, offset + suffix.length);

    }

    /**
     * Draws the focus border as a plain rectangle with a rounded one just outside it, offset
     * vertically by the int argument, and restores the caller's colour afterwards.
     */
    public final void paint(Graphics graphics, int x) {
        int tmpColor = graphics.getColor();
        graphics.setColor(0x006699);
        //draw selected rect border
        graphics.drawRect(defaultPadding, x + defaultPadding - 1, width - 2 * defaultPadding + 1, height - defaultPadding - 1);
        graphics.drawRoundRect(defaultPadding - 1, x + defaultPadding - 2, width - 2 * defaultPadding + 3, height - defaultPadding + 1, defaultSpacing, defaultSpacing);
        graphics.setColor(tmpColor);
    }

    /**
     * Key 8 acts on the focused row: type 1 moves the radio check to it, type 2 toggles it and
     * type 3 leaves selection alone. Keys 6 and 1 move focus down or up and return true. Every
     * other case returns false, including a move at either end. The listener, if set, hears each
     * key exactly once.
     */
    public final boolean handleKey(int key) {
        if (key == 8) {
            if (type == 1) {
                if (radioSelectedIndex >= 0) {
                    // Clearing the old entry first makes key 8 move the radio check to the new row
                    // instead of adding a second one.
                    selected[radioSelectedIndex] = false;
                }                
                radioSelectedIndex = focusIndex;
                //set new radio selected item
                selected[radioSelectedIndex] = true;
            } else if (type != 3) {
                selected[focusIndex] = !selected[focusIndex];
            }
        }
        else if (key == 6 && focusIndex < labels.length - 1){
            focusIndex ++;
            if (listener != null) {
                listener.onEvent(this, key);
            }
            return true;
        }
        else if (key == 1 && focusIndex > 0){
            focusIndex --;
            if (listener != null) {
                listener.onEvent(this, key);
            }
            return true;
        }
        if (listener != null) {
            listener.onEvent(this, key);
        }
        return false;
    }    
    
    /**
     * Returns the labels of set flags in row order, or null when none is set. getSelectedIndices
     * returns an empty array in that case instead.
     */
    public final String[] getSelectedItems() {
        Vector result = new Vector(labels.length);
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                result.addElement(labels[i]);
            }
        }
        int size = result.size();
        if (size < 1) return null;
        String[] selectedLabels = new String[size];
        for (int i = 0; i < size; i++) {
            selectedLabels[i] = (String) result.elementAt(i);
        }
        return selectedLabels;
    }

    /**
     * Type 1 reports the tracked radio row (-1 if none), type 3 the focused row, and type 2 the
     * first checked row or -1.
     */
    public final int getSelectedIndex() {
        if (type == 1) {
            if (radioSelectedIndex < 0) {
                return -1;
            }
            else {
                return radioSelectedIndex;
            }                
        }
        else if (type == 3) {
            return focusIndex;
        }
        else {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    return i;
                }
            }
        }
        return -1;
    }   
    
    public final int[] getSelectedIndices() {
        Vector v = new Vector();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                v.addElement(new Integer(i));
            }
        }
        int[] indices = new int[v.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return indices;
    }
    
    /**
     * For type 1 this first unchecks the current radio row. An index of 0 or more is then recorded
     * as radioSelectedIndex and checked in selected for every type; a negative index is stored in
     * focusIndex instead.
     */
    public final void setSelectedIndex(int index) {
        if (type == 1 && radioSelectedIndex >= 0) {
            selected[radioSelectedIndex] = false;
        }
        else if (type == 3 && index < labels.length) {
            focusIndex = index;
        }
        if (index >= 0) {
            radioSelectedIndex = index;
            selected[index] = true;
        }
        else if (index < labels.length) {
            focusIndex = index;
        }
    }    

    public final String getFocusedLabel(){
        return labels[focusIndex];
    }

    /**
     * Returns null when getSelectedIndex reports -1, otherwise the label at that row.
     */
    public final String getSelectedLabel() {
        int index = getSelectedIndex();
        if (index == -1) {
            return null;
        } else {
            return labels[index];
        }
    }

    /**
     * Chooses a scroll position from the direction focus moved since the previous call. Moving
     * down with focusY plus one line beyond offset returns bottom plus one font height; moving up
     * near the top returns bottom minus one; otherwise it returns bottom. Example: font height 12,
     * bottom 100, a downward move past offset gives 112. Focus on the last row forces top, and
     * focus on row 0 forces innerHeight when innerHeight is below bottom.
     */
    public final int adjustSize(int top, int bottom, int innerHeight, int offset) {
        int visibleTop;
        //check focus item whether list initilize or select change
        if (focusIndex > lastFocusIndex) {
            if (focusY + Fonts.plainFont.getHeight() > offset) {
                visibleTop = bottom + Fonts.plainFont.getHeight();
            } else {
                    visibleTop = bottom;
            }
        } else if (focusIndex < lastFocusIndex) {
            if (focusY - 2 * Fonts.plainFont.getHeight() < 0) {
                visibleTop = bottom - Fonts.plainFont.getHeight();
            } else {
                visibleTop = bottom;
            }
        } else {
            visibleTop = bottom;
        }
        if (focusIndex == labels.length - 1) {
            visibleTop = top;
        }
        else if (focusIndex == 0 && innerHeight < bottom) {
            visibleTop = innerHeight;
        }
        lastFocusIndex = focusIndex;
        return visibleTop;
    }

    /**
     * Losing focus sets focusIndex to -1, so paintAt highlights nothing and a type 3 item reports
     * -1 from getSelectedIndex; regaining focus always restarts at row 0.
     */
    public final void setFocused(boolean focused) {
        if (!focused) focusIndex = -1;
        else focusIndex = 0;
    }
}
