/*
 * Draws a vertical column of Widget items, optionally under a row of tabs, and moves focus and
 * scrolling with the keys. Items live in an IntObjectMap keyed by id, while selectedIndex and
 * painting use their position in it. contentHeight tracks the sum of item heights plus a 4-pixel
 * gap each, and scrollOffset2 shifts the column. Only items with a listener take focus: the
 * focused item's commands are added to the canvas and the previous item's are removed.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TabbedItemForm extends CommandCanvas {

    /**
     * Pixel height of the tab row; when tabs are shown, items start below it.
     */
    public static int tabHeight = 18;

    /**
     * Keyed by item id; getItem and selectedIndex use the entry position instead.
     */
    private IntObjectMap items;
    /**
     * Sum over items of height+4, used to decide scrolling and the scroll bar; items 20 and 30
     * high give 58.
     */
    private int contentHeight = 0;

    /**
     * Pixels the item column is shifted up. It changes in steps of up to 10 when no focusable item lies
     * further in the pressed direction.
     */
    private int scrollOffset2;

    /**
     * Position, not id, of the focused item in items.
     */
    public int selectedIndex;
    public Displayable displayable;

    private Image[] tabIcons = null;
    private String[] tabTitles = null;
    public int tabIndex;
    /**
     * When not -1, getHeight returns this instead of the canvas height.
     */
    public int heightOverride = -1;

    private LogCanvas log2 = LogCanvas.getInstance();

    public TabbedItemForm(Displayable parent) {
        this.displayable = parent;
        reset();
    }

    public final void addCommands(Vector v){
        if(v == null)
            return;
        for(int i=0; i<v.size(); i++)
            addCommand((Command)v.elementAt(i));
    }
    public final  void removeCommands(Vector v){
        if(v == null)
            return;
        for(int i=0; i<v.size(); i++)
            this.removeCommand((Command)v.elementAt(i));
    }

    /**
     * Drops all items and resets scrolling and focus; tabs and commands already added stay.
     */
    public final void reset(){
        items = new IntObjectMap();
        contentHeight = 0;
        selectedIndex = 0;
        scrollOffset2 = 0;
    }

    /**
     * Replacing an item first subtracts the old item's height+4, and a null widget just clears the
     * slot. Focus is then re-checked with FIRE, which adds the selected item's commands or moves
     * to the next focusable item.
     */
    public final void setItem(int index, Widget widget){
        Widget old;

        if((old = ((Widget)items.put(index, widget))) !=null ){
            contentHeight -= old.height+4;
        }
        if(widget == null)
            return;

        contentHeight += widget.height;

        contentHeight += 4;

        this.moveFocus(Canvas.FIRE);

    }
    /**
     * Icons and titles must pair up, one title per icon; a non-null tabIcons is what turns tabs
     * on.
     */
    public final void setTabs(Image[] icons, String[] title) throws IllegalArgumentException{
        if(icons == null || title == null || icons.length != title.length)
            throw new IllegalArgumentException("Not matching number of images & texts");
        tabIcons = icons;
        tabTitles = title;
    }
    /**
     * Clearing only the icons is enough to hide the tab row and remove its offset.
     */
    public final void clearTabs(){
        tabIcons = null;
    }

    public final Widget getSelectedItem(){
        return (Widget)items.getValue(selectedIndex);
    }

    public final Widget getItemById(int id){
        return (Widget)items.get(id);
    }

    public final Widget getItem(int index){
        return (Widget)items.getValue(index);
    }
      /**
       * Returns the number of entries in items.
       */
      public final int getSoftKeyY(){
        return items.size;
    }

	/**
	 * Splits the width evenly: with 240 pixels and 3 tabs each box is 77 wide and the tabs start
	 * 80 apart. Mirrored layouts begin at the rightmost box and step left.
	 */
	private void drawTabs(Graphics g) {
        int boxWidth=getWidth()/tabIcons.length - 3;
        int x=0;
        g.setFont(Fonts.plainFont);
        if(UiUtil.mirrored)
            x = (boxWidth+3)*(tabIcons.length-1);

        for(int i=0;i<tabIcons.length;i++) {
                // The selected tab gets the lighter fill and is the only one with its title; the
                // others get a bottom line closing them off from the content.
                g.setColor(i==tabIndex ? 0xEEFEFE : 0xFFFFFF);
            g.fillRoundRect(x,0,boxWidth, tabHeight+3,6,6);
            g.setColor(0x1177AA);
            g.drawRoundRect(x,0,boxWidth, tabHeight+3,6,6);
            if(tabIcons[i] !=null){
                g.drawImage(tabIcons[i], x+UiUtil.mirrorPosition(2, boxWidth), 2, UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP));
            }
            if(i==tabIndex && tabTitles[i] != null){
                g.drawString( tabTitles[i], x+UiUtil.mirrorPosition(2+tabIcons[i].getWidth(), boxWidth),0, UiUtil.flipAnchor(Graphics.LEFT|Graphics.TOP) );
            }
            g.setColor(0x1177AA);
             if(i!=tabIndex)
                g.drawLine(x+UiUtil.mirrorPosition(0, boxWidth),tabHeight-1, x+UiUtil.mirrorPosition(0, boxWidth)+boxWidth,tabHeight-1);

            if(UiUtil.mirrored)
                x= x-(boxWidth+3);
            else
                x=x+boxWidth+3;
            // Draws the short baseline across the 3-pixel gap after this tab, so the baseline runs
            // unbroken except under the selected tab.
            g.drawLine(UiUtil.mirrored ? x+boxWidth : x-3,tabHeight-1, UiUtil.mirrored ? x+boxWidth+4 : x+1,tabHeight-1);
        }
        g.setColor(0xEEFEFE);
        // A 6-pixel band under the tabs.
        g.fillRect(0,tabHeight, getWidth(), 6);
	}

    public int getHeight() {
        return heightOverride != -1 ? heightOverride : super.getHeight();
    }

    public final void drawStatusBar(Graphics g) {
        paintContent(g);
    }

    /**
      * draws items
     *
     **/
    public void paintContent(Graphics g){
        g.setColor(0x000000);
        paintItems(g);
    }

    public final  int fireLeftSoftKey(){
        return super.getWidth() - 4 - 2;
    }


    private void paintItems(Graphics g) {
        int  y = 0, startY = 0;
        startY = tabIcons == null ? 0 : tabHeight;
        // After drawing tabs, clips to the area below them so scrolled items cannot paint over the
        // tabs.
        if(tabIcons !=null){
            drawTabs(g);
            y= tabHeight;
            g.setClip(0, tabHeight, getWidth(), getHeight()-tabHeight);
        }
        for(int i=0; i<items.size; i++){
            if(items.getValue(i) == null)
                continue;
            Widget item = (Widget)items.getValue(i);
            // Skips items lying wholly above the visible area and stops at the first one starting
            // below it; null entries add no height, matching getItemOffset.
            if(y+item.height-scrollOffset2-startY >= 0){
                    if(y> this.getHeight()+scrollOffset2)
                        break;
                        item.paintAt(g, (UiUtil.mirrorPosition(1,  getWidth())), y - scrollOffset2, UiUtil.flipAnchor( Graphics.LEFT| Graphics.TOP));
                        // The selected item is painted a second time through paint when it can
                        // take focus.
                        if(i == selectedIndex && (item.hasListener  || item.listener != null))
                            item.paint(g, y-scrollOffset2);

            }
            y += item.height+4;
        }
        // A scroll bar appears only when the content is taller than the area under the tabs.
        if(contentHeight > getHeight()-startY)
            UiUtil.drawVerticalScrollBar(g, contentHeight, 	getHeight()-startY, scrollOffset2, startY, getHeight()-startY);
        if(tabIcons !=null){
            // Restores a clip covering the whole screen, offset by the current translation.
            g.setClip(0,-g.getTranslateY(), getWidth(), getScreenHeight());
        }
    }

    public final boolean handleKey2(int keyCode) {
        return handleKey(keyCode);
    }

      public boolean removeMatchingCommand(){
        return false;
      }

    /**
     * Digits, star and pound on an editable field open a text box for it. Otherwise the focused
     * item gets the key first; only keys it leaves unhandled move focus or scroll (UP and DOWN) or
     * switch tabs (LEFT and RIGHT, swapped when mirrored). The result is removeMatchingCommand's,
     * which here is false.
     */
    public final boolean handleKey(int keyCode) {
        // item is null while the form holds no item; then no branch below dereferences it.
        Widget item = (Widget)items.getValue(selectedIndex);
        int startY =tabIcons == null ? 0 : tabHeight;

        int keyNum = keyCode - Canvas.KEY_NUM0;

        if(((keyNum >= 0 && keyNum <= 9)
        || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
        && getSelectedItem() instanceof EditableField){
                    Z7Socrates.showDisplayable(new InputTextBox( (EditableField)item));
        }else if(item != null && item.handleKey(this.getGameAction(keyCode))){

            // verify hidden text on focused item doesn't go off the screen
            int currentItemStart = this.getItemOffset(selectedIndex);
            // If the item's own handling now makes it reach past either edge of the view,
            // adjustSize picks a new offset.
            int currentItemEnd = currentItemStart + item.height + 4;

            if(currentItemEnd > this.getHeight() + scrollOffset2 ||
               currentItemStart < scrollOffset2 ){
                // need to scroll
                scrollOffset2 = item.adjustSize(currentItemEnd - this.getHeight()+startY, scrollOffset2, currentItemStart, getHeight()-startY);
            }
        }else if(this.getGameAction(keyCode) == Canvas.DOWN){
            // When a further focusable item exists, scrolls just enough to show its bottom;
            // otherwise scrolls by 10 while content remains below.
            if(this.moveFocus(Canvas.DOWN)){
                Widget nextItem = (Widget)items.getValue(selectedIndex);
                int currentItemStart = this.getItemOffset(selectedIndex);
                int currentItemEnd = currentItemStart + nextItem.height + 4;

                if(currentItemEnd > this.getHeight() + scrollOffset2 ){
                    // need to scroll
                    scrollOffset2 = nextItem.adjustSize(currentItemEnd - this.getHeight()+startY, scrollOffset2, currentItemStart, getHeight()-startY);
                }
                // we need to deselect prior element
                item.setFocused(false);
            }
            else if(this.scrollOffset2 -(tabIcons == null ?  0 : tabHeight) < this.contentHeight-this.getHeight()){
                // For 400 pixels of content in a 300-pixel view without tabs, the offset climbs 0,
                // 10 and so on up to 100, then stops.
                scrollOffset2 += 10;
            }
            }
        else if(this.getGameAction(keyCode) == Canvas.UP){
            if(this.moveFocus(Canvas.UP)){
                int currentItemStart = this.getItemOffset(selectedIndex);
                // getItemOffset includes the tab row, so it is removed before comparing with the
                // offset.
                if(tabIcons != null )
                    currentItemStart = currentItemStart - tabHeight;
                if(currentItemStart < scrollOffset2){
                    scrollOffset2 = currentItemStart;
                }
                // we need to deselect prior element
                item.setFocused(false);
            }
            else if(this.scrollOffset2 >0){
                // Clamped so the offset never goes below 0.
                scrollOffset2 = Math.max(0, scrollOffset2 - 10);
            }
        }
        else if (this.getGameAction(keyCode) == (UiUtil.mirrored ? Canvas.LEFT : Canvas.RIGHT) ){
            if(tabIcons != null){
                if(tabIndex < tabIcons.length -1){
                    // The hooks run around the index change, so subclasses see both the old and
                    // the new tab.
                    beforeTabChange();
                    tabIndex++;
                    afterTabChange();
                }
            }
        }
        else if (this.getGameAction(keyCode) == (UiUtil.mirrored ? Canvas.RIGHT : Canvas.LEFT) ){
            if(tabIcons != null && tabIndex > 0){
                beforeTabChange();
                tabIndex--;
                afterTabChange();
            }
        }

        if(removeMatchingCommand())
            return true;
        return false;
    }

    /** moves the focus to the next (DOWN) or previous (UP) item that has a listener.
      * FIRE keeps the focus on the selected item if it has a listener,
      * otherwise it searches downwards.
      */
    private boolean moveFocus(int direction){
    	// FIRE on a focusable selected item only adds its commands and returns false, leaving
    	// focus as it is.
    	if(direction == Canvas.FIRE
        && this.getSelectedItem() != null ){
    		if(!this.getSelectedItem().hasListener){
    			direction = Canvas.DOWN;
    		}
                else{
                    addCommands(this.getSelectedItem().commands);
                }
    	}

        if(direction == Canvas.DOWN){
            // Searches by position from the item after the selection, and the first item with a
            // listener takes over the commands and focus; if none is found it returns false and
            // changes nothing.
            for(int i = selectedIndex+1; i<items.size; i++){
                if(this.getItem(i) != null && this.getItem(i).hasListener){
                    removeCommands(this.getItem(this.selectedIndex).commands);
                    selectedIndex = i;
                        addCommands(this.getItem(i).commands);
                        ((Widget)this.getItem(i)).setFocused(true);
                        return true;
                }
            }
        }
        else if(direction == Canvas.UP){
            // Same search, upward toward position 0.
            for(int i = selectedIndex-1; i>=0; i--){
                if(this.getItem(i) != null && this.getItem(i).hasListener){
                    removeCommands(this.getItem(this.selectedIndex).commands);
                    selectedIndex = i;
                    addCommands((this.getItem(i).commands));

                    ((Widget)this.getItem(i)).setFocused(true);
                    return true;
                }
            }
        }

        return false;
    }

    /** returns offset in y axes to specific item based on index
      * used for calculating scrollOffset for elements specified by index
      **/
    private int getItemOffset(int index){
        // With tabs and items 20 and 30 high, the item at position 2 starts at 18+24+34 = 76.
        int offsetY = 0;
        if(tabIcons != null)
            offsetY = tabHeight;
        Widget item;
        for(int i=0; i<index; i++){
            if((item = ((Widget)items.getValue(i))) != null){
                offsetY += item.height+4;
            }
        }
        return offsetY;
    }
    public void beforeTabChange(){

    }
    public void afterTabChange(){

    }
    /**
     * Finds the position of key id in the key order and selects it, then scrolls down far enough
     * to show the item's bottom; the nulls count only feeds the log. An unknown id leaves the
     * selection unchanged but still runs the scroll check.
     */
    public final void selectItem(int id){
        Widget item;
        int nulls = 0;
        int[] controlSeqUtilsKeys = items.getKeys();
        for(int i=0; i<controlSeqUtilsKeys.length;i++){
            if((item = ((Widget)items.get(controlSeqUtilsKeys[i]))) == null){
                nulls++;
            }
            if(controlSeqUtilsKeys[i]==id){
                log2.debug("nulls:"+nulls+" setting selected element to:"+i);
                removeCommands(this.getItem(this.selectedIndex).commands);
                selectedIndex = i;
                addCommands(this.getItemById(id).commands);
                break;
            }
        }


        item = getSelectedItem();
         int startY =tabIcons == null ? 0 : tabHeight;
        // verify hidden text on focused item doesn't go off the screen
            int currentItemStart = this.getItemOffset(selectedIndex);
            int currentItemEnd = currentItemStart + item.height + 4;
            if(currentItemEnd > this.getHeight() + scrollOffset2 ){
                // need to scroll
                scrollOffset2 = currentItemEnd - this.getHeight()+startY;
            }
    }
}
