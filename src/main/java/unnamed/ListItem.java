package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list entry that draws nothing, takes no keys and has no height; PlaceholderItem derives from
 * it to stand in an item list.
 */
public class ListItem extends Widget {

    public ListItem() {
        super(0);
    }

    public void paint(Graphics g, int y) {
    }

    public void paintAt(Graphics g, int x, int y, int availableWidth) {
    }

    public boolean handleKey(int keyCode) {
        return false;
    }
}
