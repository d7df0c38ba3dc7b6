/*
 * Shows the current account's mail folder as a list of two-line message rows under a tab bar with
 * one tab per account and an optional contacts tab. Keys pass through handleKey, then
 * handleNavigation for tab changes and the folder popup, and then row movement. In normal mode
 * painting reuses a cached image of the rows and shifts it by one row on each scroll. selectedRow
 * and messageOffset together give the selected message's position in the folder, while selectedId
 * keeps its id so onDataChanged can find it again after the store changes. The dirty flag forces a
 * refetch and a full redraw, and bulk moves and deletes run on background threads behind a wait
 * dialog.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

public final class MessageListScreen extends CommandCanvas implements CommandListener, UiCommands, CommandHandler {
    /**
     * mode holds one of these values. drawMessageList uses the cached row image only in
     * MODE_NORMAL and redraws every row directly in any other mode.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_MOVING = 1;
    private static final int MODE_DELETING = 2;
    private static final int MODE_SELECTION = 3;
    private static final int MODE_EXITING = 5;

    /**
     * Both counts are static, so all instances share them. The constructor recomputes rowsVisible
     * from the screen height, while the folder popup always shows 4 rows.
     */
    private static int folderRowsVisible = 4;
    private static int rowsVisible = 4;
    /**
     * Height of one text line; each message row is two of these tall.
     */
    private int lineHeight;
    public AccountSession account;
    public Z7Socrates midlet;
    public int mode;
    /**
     * Type field of the selected message, or -1. onDataChanged passes it to findRowOf to find the
     * message again after the list changes.
     */
    private int selectedId = -1;
    /**
     * Row within the visible window, or -1 when focus is on the tab bar. The message's position in
     * the folder is messageOffset + selectedRow.
     */
    private int selectedRow;

    /**
     * Index into the mail store's folder entries. folderRow and folderOffset are the cursor row
     * and scroll offset of the folder popup.
     */
    public int folderIndex = 0;
    private int folderRow = 0;
    private int folderOffset = 0;
    /**
     * Ranges from 0 to the account count. A value equal to the account count means the contacts
     * tab.
     */
    private int tabIndex;
    private Image tabBarImage;
    /**
     * Set whenever messageOffset changes. It tells drawMessageList to shift the cached row image
     * instead of keeping it, and drawMessageList clears it afterwards.
     */
    public boolean scrolled = false;

    /**
     * Italic font height plus 9 pixels. Both the tab bar image and the list's top edge use it.
     */
    public static final int tabBarHeight = Fonts.italicFont.getHeight() + 9;
    public Image attachmentIcon;
    public Image replyIcon;
    public Image readIcon;
    public Image markedIcon;
    public Image forwardedIcon;
    public Image replyAndForwardIcon;
    public Image unreadIcon;
    public IntObjectMap folderIcons;
    public Image importanceLowIcon;
    public Image importanceHighIcon;
    public Image contactsIcon;
    public boolean contactsTabVisible = true;
    /**
     * When true, the next paint fetches rows with force, redraws the whole row image and redraws
     * the tab bar. A fetch that throws leaves it true so the next paint tries again.
     */
    private boolean dirty = true;
    /**
     * UP or DOWN game action that has not been painted yet. While it is non-zero, handleKey only
     * repaints and ignores the key, so the cached image never falls more than one row behind.
     */
    public int pendingKey = 0;
    /**
     * Integer ids (message type values) marked in selection mode. bindCurrentAccount sets it to
     * the mail store's selection vector, and cancel or leaving the popup may set it to null.
     */
    private Vector selectedIds;
    public ContactSearchScreen contactsScreen;
    /**
     * bindCurrentAccount replaces these with per-account localized instances. commandAction
     * compares commands by identity, so only the instance currently held here is recognised.
     */
    public static Command markUnreadCommand2 = UiCommands.markUnreadCommand;
    public static Command composeCommand = new Command(Localizer.getString("commandCompose"), Command.SCREEN, 3);
    /**
     * Last game action seen by handleNavigation. handleCommand replays it after the
     * account-expired dialog.
     */
    private int lastKey = -1;
    private Timer syncTimer;

    /**
     * The order matters here: messageRows is still null, so selectedRow is set to -1 before
     * getSoftKeyY is called. With -1, currentMessage returns null at once and selectedId becomes
     * -1.
     */
    public MessageListScreen(AccountSession accounts, Z7Socrates midlet) {
        super.keyRepeatEnabled = true;
        setTitle("");
        enableStatus();
        this.midlet = midlet;
        account = accounts;
        lineHeight = Fonts.plainFont.getHeight() + 2;
        tabIndex = 0;
        // The tab bar image starts as wide as all account names plus one screen width. For
        // example, names 40 and 60 px wide on a 176 px screen give 276. drawTabBar enlarges the
        // image later if the tabs need more room.
        int width = 0;
        for (int i = 0; i < account.getAccounts().size(); i++) {
            Account account = (Account) this.account.getAccounts().get(i);
            width += Fonts.plainFont.stringWidth(account.accountName);
        }
        tabBarImage = Image.createImage(width + getWidth(), tabBarHeight);
        // Each message takes two lines. Example: height 208, tab bar 22 and lineHeight 14 give
        // (208 - 22) / 28 = 6 rows.
        rowsVisible = (getHeight() - tabBarHeight) / (lineHeight * 2);
        selectedRow = -1;
        selectedId = getSoftKeyY();
        loadIcons();
        refreshMenu();
        setCommandListener(this);
    }

    /**
     * Loads every icon once. Folder icons are keyed by folder id (1, 2, 4, 5), and
     * createFolderPopup looks them up by each folder's folderId.
     */
    private void loadIcons() {
        replyIcon = ImageLoader.loadImage("reply.png");
        forwardedIcon = ImageLoader.loadImage("forwarded.png");
        replyAndForwardIcon = ImageLoader.loadImage("reply_and_forward.png");
        attachmentIcon = ImageLoader.loadImage("attachment-col.png");
        readIcon = ImageLoader.loadImage("email_read.png");
        unreadIcon = ImageLoader.loadImage("email_unread.png");
        markedIcon = ImageLoader.loadImage("marked.png");
        importanceHighIcon = ImageLoader.loadImage("importance_high.png");
        importanceLowIcon = ImageLoader.loadImage("importance_low.png");
        contactsIcon = ImageLoader.loadImage("contacts.png");
        folderIcons = new IntObjectMap(4);
        folderIcons.put(1, ImageLoader.loadImage("folder-inbox.png"));
        folderIcons.put(4, ImageLoader.loadImage("folder-draft.png"));
        folderIcons.put(5, ImageLoader.loadImage("folder-sent.png"));
        folderIcons.put(2, ImageLoader.loadImage("folder-outbox.png"));
    }

    public final void paintContent(Graphics g) {
        // Redraws the tab bar before anything else, so any selection or pending-count change made
        // since the last paint shows in this frame.
        if (dirty)
            drawTabBar();
        // Contacts tab: messageRows is dropped and the contacts area is drawn instead of the list.
        // The tab bar is still drawn on top.
        if (tabIndex == account.getAccounts().size()) {
            messageRows = null;
            int tabBarX = 0;
            drawContacts(g, tabBarHeight);
            g.drawImage(tabBarImage, UiUtil.mirrorPosition(tabBarX, getWidth()), 0, UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
            return;
        }
        System.currentTimeMillis();
        drawMessageList(g, tabBarHeight);
        int tabBarX = 0;
        // With focus on the tab bar the bar is redrawn on every paint to show its focus colour.
        // With the folder popup open, the popup is drawn just below the bar.
        if (selectedRow == -1 || menuActive) {
            if (menuActive) {
                g.drawImage(createFolderPopup(), UiUtil.mirrorPosition(tabBarX, getWidth()), tabBarHeight, UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
            } else {
                tabBarX = drawTabBar();
            }
        }
        // The tab bar is drawn last so it covers the top of the list area.
        g.drawImage(tabBarImage, UiUtil.mirrorPosition(tabBarX, getWidth()), 0, UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
    }

    public Image cachedRowsImage;

    private void drawMessageList(Graphics g, int y) {
        g.setFont(Fonts.plainFont);
        Account account = this.account.getCurrentAccount();
        // Shows the account-expired dialog only when no other dialog is up, so later paints don't
        // stack copies of it.
        if (account.offline && !CommandCanvas.hasDialog()) {
            // 10000 marks the account-expired dialog for handleCommand
            super.scrollOffset = 10000;
            MessageDialog expired = new MessageDialog(
                    account.accountName + " " + Localizer.getString("accountExpired"), 256);
            expired.fallbackListener = this;
            CommandCanvas.showDialog(expired);
        }
        int gapHeight = lineHeight * 2;
        boolean needsDraw = dirty;
        try {
            // Fills the reused row array from messageOffset in the current folder. dirty tells the
            // store to reload instead of reusing the rows it already has.
            messageRows = account.getMailStore().fetchMessages(messageRows, messageOffset, folderIndex, dirty);
            dirty = false;
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Keeps dirty set, so the following paint repeats the forced fetch.
            dirty = true;
        }
        int listStartY = y;
        int yy = y + 4;
        int xx = UiUtil.mirrorPosition(readIcon.getWidth() + 4, getWidth());
        // Normal mode paints from cachedRowsImage, an off-screen image holding every row
        // unselected, and then draws only the selected row highlighted on top of it.
        if (mode == MODE_NORMAL) {
            System.currentTimeMillis();
            int tabBarX = 0;

            tabBarX = UiUtil.mirrorPosition(readIcon.getWidth() + 4, getWidth());
            // A new image is built only when a key is pending or a full redraw is needed.
            // Otherwise the cached image is drawn again unchanged.
            if (pendingKey != 0 || needsDraw) {
                Image image = null;
                Graphics buffer = null;
                // Image height is one gap per array slot. The array holds rowsVisible + 1 rows, so
                // the image is one row taller than the visible list.
                image = Image.createImage(getWidth(), messageRows.length * gapHeight);
                buffer = image.getGraphics();
                buffer.setFont(Fonts.plainFont);
                buffer.setColor(0xEEFEFE);
                buffer.fillRect(0, 0, image.getWidth(), image.getHeight());
                // A full redraw paints rows until the first null slot, which marks the end of a
                // short folder.
                if (needsDraw) {
                    for (int i = 0; i < messageRows.length; i++) {
                        if (messageRows[i] == null)
                            break;
                        drawMessageRow(buffer, messageRows[i], tabBarX, i * gapHeight, false);
                    }
                } else {
                    // Scrolling down: the old image is drawn one row higher, so its second row
                    // lands at y 0. Only the newly exposed last row is painted fresh.
                    if (pendingKey == Canvas.DOWN && scrolled) {
                        if (cachedRowsImage != null) {
                            buffer.drawImage(cachedRowsImage, 0, -gapHeight, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        if (messageRows[messageRows.length - 1] != null) {
                            drawMessageRow(buffer, messageRows[messageRows.length - 1], tabBarX, (messageRows.length - 1)
                                    * gapHeight, false);
                        }
                    }
                    // Scrolling up: the new first row is painted, and the old image is drawn one
                    // row lower beneath it.
                    if (pendingKey == Canvas.UP && scrolled) {
                        drawMessageRow(buffer, messageRows[0], tabBarX, 0, false);
                        if (cachedRowsImage != null)
                            buffer.drawImage(cachedRowsImage, 0, gapHeight, Graphics.TOP
                                    | Graphics.LEFT);
                    }
                }
                // If the key only moved the selection without scrolling, the new image is dropped
                // and the old cache stays, because the unselected rows have not changed.
                if (scrolled || needsDraw) {
                    cachedRowsImage = image;
                    scrolled = false;
                }
                pendingKey = 0;

            }
            if (cachedRowsImage != null) {
                g.drawImage(cachedRowsImage, 0, yy, Graphics.TOP | Graphics.LEFT);
                // Moves yy down to the selected row. Example: selectedRow 2 with a gap of 28 puts
                // the highlight 56 px below the list top.
                yy += (selectedRow) * gapHeight;
            }
            // Also sets the mark-read or mark-unread command to match the selected message each
            // time it paints.
            if (selectedRow >= 0 && messageRows[selectedRow] != null) {
                updateCommands(messageRows[selectedRow]);
                drawMessageRow(g, messageRows[selectedRow], tabBarX, yy, true);
            }
        } else {
            // Every mode except normal draws each row straight to the screen, so the
            // selection-mode checkboxes update at once.
            for (int i = 0; i < messageRows.length; i++) {
                if (messageRows[i] == null)
                    break;
                drawMessageRow(g, messageRows[i], xx, yy, selectedRow == i);
                if (selectedRow == i)
                    updateCommands(messageRows[i]);
                yy += gapHeight;
                g.drawLine(6, yy - 2, getWidth() - 6, yy - 2);
            }
        }
        // Clearing this lets handleKey accept the next key.
        pendingKey = 0;
        // An empty first slot means nothing to list. Before any sync the "retrieving" text shows;
        // after a sync an empty folder shows "no messages".
        if (messageRows[0] == null) {
            g.setColor(0x1177AA);
            if (account.lastSyncTime == 0) {
                g.drawString(Localizer.getString("retrievingMessages"), getWidth() / 2, getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
                // After two minutes with no sync, lastSyncTime is stamped so the "retrieving" text
                // gives way to the empty-folder check. Only one task is pending at a time, and it
                // checks for 0 again before changing it.
                if (syncTimer == null) {
                syncTimer = new Timer();
                syncTimer.schedule(new TimerTask() {
                    public final void run() {
                        syncTimer.cancel();
                        syncTimer = null;
                        if (MessageListScreen.this.account.getCurrentAccount().lastSyncTime == 0) {
                            MessageListScreen.this.account.getCurrentAccount().lastSyncTime = System
                                    .currentTimeMillis();
                            repaint();
                        }
                    }
                }, 2 * 60 * 1000);
                }
            } else {
                FolderIndex folder = (FolderIndex) this.account.getCurrentAccount().getMailStore().entries.getValue(folderIndex);
                if (folder.headerIds == null || folder.headerIds.size() == 0)
                    g.drawString(Localizer.getString("noMessages"), getWidth() / 2, getHeight() / 2,
                            Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The scroll bar uses the folder's full id count, and is skipped for an empty folder.
        FolderIndex folder = (FolderIndex) account.getMailStore().entries.getValue(folderIndex);
        if (folder.headerIds != null && folder.headerIds.size() > 0)
            UiUtil.drawVerticalScrollBar(g, folder.headerIds.size(), rowsVisible, messageOffset, listStartY,
                    getHeight() - listStartY);
    }

    /**
     * A row is two lines: the sender (shortened to leave room for the date) and the date on the
     * first, the subject on the second. Every status icon is drawn at the same spot, so the ones
     * drawn later cover the earlier ones.
     */
    private void drawMessageRow(Graphics g, MailMessage row, int x, int y, boolean selected) {
        int x2 = UiUtil.mirrorPosition(2, getWidth());
        int anchor = UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT);
        if (selected) {
            g.setColor(0x4D4D4D);
            g.fillRect(0, y - 2, getWidth() - 2, lineHeight * 2 + 1);
        }

        // Unread rows use the bold font for all their text, so their ellipsis widths are measured
        // in bold.
        if (row.unread) {
            g.drawImage(unreadIcon, x2, y, anchor);
            g.setFont(Fonts.boldFont);
        } else {
            g.drawImage(readIcon, x2, y, anchor);
            g.setFont(Fonts.plainFont);
        }

        if (row.hasAttachments)
            g.drawImage(attachmentIcon, x2, y, anchor);
        // The isHidden and isPinned flags select the icon: both give the reply-and-forward icon,
        // isPinned alone the forwarded icon, and isHidden alone the reply icon.
        if (row.isHidden && row.isPinned)
            g.drawImage(replyAndForwardIcon, x2, y, anchor);
        else if (row.isPinned) {
            g.drawImage(forwardedIcon, x2, y, anchor);
        } else if (row.isHidden) {
            g.drawImage(replyIcon, x2, y, anchor);
        }
        // In selection mode the second line gets a checkbox outline. It is filled when the row's
        // type is in selectedIds.
        if (mode == MODE_SELECTION) {
            g.setColor(selected ? 0xffffff : 0x000000);
            g.drawRect(x2, y + lineHeight, markedIcon.getWidth(), markedIcon.getHeight());
            if (selectedIds.contains(new Integer(row.type)))
                g.drawImage(markedIcon, x2, y + lineHeight, anchor);
        }
        // Importance 5 draws no icon; above 5 draws the high icon and below 5 the low icon.
        if (row.importance > 5)
            g.drawImage(importanceHighIcon, x2, y, anchor);
        else if (row.importance < 5) {
            g.drawImage(importanceLowIcon, x2, y, anchor);
        }
        String s = row.getFormattedDate();
        int datewidth = g.getFont().stringWidth(s);
        g.setColor(selected ? 0xffffff : 0x000000);

        // The sender's width is the screen width minus x, the date width and 6 px of margin.
        // Example: width 176, x 20 and a 40 px date leave 110 px.
        g.drawString(UiUtil.ellipsize(row.sender, (getWidth()) - x - datewidth - 2 - 4, g.getFont()), x, y, anchor);
        g.setColor(selected ? 0xEEFEFE : 0x1177AA);

        g.drawString(s, UiUtil.mirrorPosition(getWidth() - 2 - 4, getWidth()), y, UiUtil
                .flipAnchor(Graphics.TOP | Graphics.RIGHT));

        // The subject gets the full width minus the read icon and 4 px, because no date shares its
        // line.
        g.drawString(UiUtil.ellipsize(row.subject, getWidth() - (readIcon.getWidth() + 4), g.getFont()), x, y
                + lineHeight, anchor);
        g.setColor(0x4D4D4D);
        g.drawLine(6, y + lineHeight * 2 - 2, getWidth() - 6, y + lineHeight * 2 - 2);
    }

    private void drawContacts(Graphics g, int y) {
        g.setColor(0xEEFEFE);
        g.fillRect(0, y, getWidth(), getHeight() - y);
        // Moves the origin below the tab bar so the contacts screen draws in its own coordinates,
        // then moves it back so later drawing on g is not offset.
        g.translate(0, y);
        contactsScreen.mainScreen.drawStatusBar(g);
        g.translate(0, -y);
    }

    /**
     * Draws every tab into tabBarImage from left to right, mirrored when UiUtil.mirrored. The
     * selected account's tab is wide and shows the folder name and pending count; the other tabs
     * show only the icon.
     */
    private int drawTabBar() {
        int x;
        Graphics g = tabBarImage.getGraphics();
        g.setColor(0x999999);
        g.fillRect(0, 0, tabBarImage.getWidth(), tabBarImage.getHeight());
        ObjectList accounts = this.account.getAccounts();
        g.setFont(Fonts.plainFont);
        x = 0;
        this.account.getCurrentAccount();
        int boxX1 = 0;
        int boxX2 = 0;

        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            int boxWidth;
            // The selected tab is yellow while focus is on the tab bar (selectedRow < 0), and pale
            // when a message row has focus.
            if (i == tabIndex) {
                boxX1 = x;
                FolderIndex folder = (FolderIndex) this.account.getCurrentAccount().getMailStore().entries
                        .getValue(folderIndex);
                boxWidth = account.getIcon(i).getWidth() + Fonts.plainFont.stringWidth(folder.getName()) + 4 + 5;
                // A pending count of 3 adds "(3)" to the label, and the box is widened by that
                // text's width.
                if (folder.pendingCount > 0)
                    boxWidth += Fonts.plainFont.stringWidth("(" + folder.pendingCount + ")");
                boxX2 = x + boxWidth;
                g.setColor(selectedRow < 0 ? 0xffff00 : 0xEEFEFE);

            } else {
                g.setColor(0xffffff);
                boxWidth = account.getIcon(i).getWidth() + 4;

            }
            // mirrorEnd and mirrorPosition turn the left-to-right x into a right-to-left position
            // when the UI is mirrored.
            int boxX = UiUtil.mirrorEnd(x, boxWidth, tabBarImage.getWidth());
            g.fillRoundRect(boxX, 3, boxWidth, tabBarHeight + 3, 6, 6);
            g.setColor(0x1177AA);
            g.drawRoundRect(boxX, 3, boxWidth, tabBarHeight + 3, 6, 6);
            g.setColor(0x000000);
            g.drawImage(account.getIcon(i), UiUtil.mirrorPosition(x + 2, tabBarImage.getWidth()), 6, UiUtil
                    .flipAnchor(Graphics.TOP | Graphics.LEFT));

            if (i == tabIndex) {
                FolderIndex folder = (FolderIndex) this.account.getCurrentAccount().getMailStore().entries
                        .getValue(folderIndex);
                int labelX = x + 2 + account.getIcon(i).getWidth() + 3;
                StringBuffer sb = new StringBuffer();
                sb.append(folder.getName());
                if (folder.pendingCount > 0)
                    sb.append("(").append(folder.pendingCount).append(")");
                g.drawString(sb.toString(), UiUtil.mirrorPosition(labelX, tabBarImage.getWidth()), 6, UiUtil
                        .flipAnchor(Graphics.TOP | Graphics.LEFT));
            } else if (account.hasSubscriptions()) {
                g.drawImage(ImageLoader.loadImage("newmail.png"), UiUtil.mirrorPosition(x + 2, tabBarImage.getWidth()),
                        6, UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
            }

            // Tabs are separated by a 3 px gap.
            x += boxWidth + 3;
        }
        // The contacts tab shows its text label only while it is selected; otherwise it is icon
        // width plus 4.
        if (contactsTabVisible) {
            int boxWidth;
            if (tabIndex == this.account.getAccounts().size()) {
                g.setColor(0xffff00);
                boxWidth = contactsIcon.getWidth() + 4;
                boxWidth += g.getFont().stringWidth(Localizer.getString("contacts")) + 2;
            }

            else {
                boxWidth = contactsIcon.getWidth() + 4;
                g.setColor(0xffffff);
            }
            int boxX = UiUtil.mirrorEnd(x, boxWidth, tabBarImage.getWidth());
            g.fillRoundRect(boxX, 3, boxWidth, tabBarHeight + 3, 6, 6);
            g.setColor(0x1177AA);
            g.drawRoundRect(boxX, 3, boxWidth, tabBarHeight + 3, 6, 6);
            g.setColor(0x000000);
            g.drawImage(contactsIcon, UiUtil.mirrorPosition(x + 2, tabBarImage.getWidth()), 6, UiUtil
                    .flipAnchor(Graphics.TOP | Graphics.LEFT));
            if (tabIndex == this.account.getAccounts().size()) {
                g.drawString(Localizer.getString("contacts"), UiUtil.mirrorPosition(x + 2 + contactsIcon.getWidth() + 2,
                        tabBarImage.getWidth()), 6, UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));

                boxX1 = x;
                boxX2 = x + boxWidth;
            }
            x += boxWidth + 3;
        }
        // If the tabs need more room than the image has, a new image exactly x pixels wide is made
        // and the whole bar is drawn again into it.
        if (x > tabBarImage.getWidth()) {
            tabBarImage = Image.createImage(x, tabBarHeight);
            drawTabBar();
        }
        // The bottom line runs on both sides of the selected tab's box but not beneath it, leaving
        // that tab open toward the content.
        g.setColor(0x1177AA);
        g.drawLine(0, tabBarImage.getHeight() - 1, boxX1, tabBarImage.getHeight() - 1);
        g.drawLine(boxX2, tabBarImage.getHeight() - 1, tabBarImage.getWidth(), tabBarImage.getHeight() - 1);

        // paintContent uses this value as the x offset for the tab bar image.
        return 0;
    }

    private Image createFolderPopup() {
        // The popup is as wide as the widest folder name plus icon and 10 px of padding. It stops
        // growing once width reaches the screen width.
        int width = 0;
        MailStore fs = account.getCurrentAccount().getMailStore();
        for (int i = 0; i < fs.entries.size; i++) {
            FolderEntry folder = (FolderEntry) fs.entries.getValue(i);
            if (width < Fonts.plainFont.stringWidth(folder.getName()) + ((Image) folderIcons.get(1)).getWidth() + 10
                    && width < getWidth())
                width = Fonts.plainFont.stringWidth(folder.getName()) + ((Image) folderIcons.get(1)).getWidth() + 10;
        }
        // The popup is folderRowsVisible lines tall plus a 2 px border.
        Image image = Image.createImage(width, lineHeight * folderRowsVisible + 2);
        Graphics g = image.getGraphics();
        g.setFont(Fonts.plainFont);
        g.setColor(0xffffff);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0xffff00);

        // The yellow band marks the popup's cursor row, folderRow, counted from the first visible
        // entry.
        g.fillRect(0, 1 + folderRow * lineHeight, image.getWidth(), lineHeight);

        g.setColor(0x1177AA);

        // Draws the window of entries from folderOffset to folderOffset + folderRowsVisible - 1.
        for (int i = folderOffset; i < folderRowsVisible + folderOffset; i++) {
            FolderIndex folder = (FolderIndex) fs.entries.getValue(i);
            String s = folder.getName();
            // Folders with flags > 0 get a dash before the name, or after it when the UI is
            // mirrored.
            if (folder.flags > 0)
                s = UiUtil.mirrored ? (s + "-") : ("-" + s);
            g.drawImage((Image) folderIcons.get(folder.folderId), UiUtil.mirrorPosition(2, image.getWidth()), (i - folderOffset) * lineHeight + 1, UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
            g.drawString(s, UiUtil.mirrorPosition(2 + ((Image) folderIcons.get(folder.folderId)).getWidth() + 2, image.getWidth()), (i
                    - folderOffset)
                    * lineHeight + 1, UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
        }
        UiUtil.drawVerticalScrollBar(g, fs.entries.size, folderRowsVisible, folderOffset, 0, image.getHeight());
        g.setColor(0x1177AA);
        g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        return image;
    }

    /**
     * Each time the screen is shown again, for example on return from the viewer or the compose
     * screen, the list is refetched, except on the contacts tab.
     */
    public final void showNotify() {
        if (tabIndex < account.getAccounts().size())
            dirty = true;
    }

    /**
     * Only in normal mode: offers whichever of mark-read and mark-unread fits the row and removes
     * the other one.
     */
    private void updateCommands(MailMessage row) {
        if (mode == MODE_NORMAL) {
            if (row.unread) {
                if (selectedRow > -1)
                    addCommand(markReadCommand);
                removeCommand(markUnreadCommand2);
            } else {
                if (selectedRow > -1)
                    addCommand(markUnreadCommand2);
                removeCommand(markReadCommand);
            }
        }
    }

    /**
     * Returns the header id (type field) of the selected message, used here as the selection id,
     * or -1 with no selection.
     */
    private int getSoftKeyY() {
        MailMessage selected = getSelectedMessage();

        if (selected == null)
            return -1;
        return selected.type;
    }

    /**
     * With forceLoad the message is read from the store by its position in the folder. Otherwise
     * the cached row is used when that slot is filled.
     */
    private MailMessage currentMessage(boolean forceLoad) {
        if (selectedRow == -1)
            return null;
        if (forceLoad)
            return account.getCurrentAccount().getMailStore().getMessage(messageOffset + selectedRow, folderIndex);

        if (messageRows[selectedRow] != null) {
            return messageRows[selectedRow];
        }
        return account.getCurrentAccount().getMailStore().getMessage(messageOffset + selectedRow, folderIndex);
    }

    private MailMessage getSelectedMessage() {
        return currentMessage(false);
    }

    /**
     * Returns null on the contacts tab and the current account otherwise.
     */
    public Account removeMatchingCommand() {
        if (tabIndex == account.getAccounts().size()) {
            return null;
        }
        return account.getCurrentAccount();
    }

    public int messageOffset = 0;
    public MailMessage[] messageRows;

    /**
     * Looks for id among the folder's active ids and returns its row relative to messageOffset,
     * which can be negative or past the last visible row. Example: index 7 with offset 3 gives row
     * 4. If id is not found, selectedRow is returned unchanged.
     */
    private int findRowOf(int id) {
        short[] ids = ((FolderIndex) account.getCurrentAccount().getMailStore().entries.getValue(folderIndex))
                .getActiveIds();
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == id)
                return i - messageOffset;
        return selectedRow;
    }

    public boolean handleKey(int key_code) {
        int game_action = getGameAction(key_code);
        boolean rowChanged = false;
        FolderIndex folder = (FolderIndex) account.getCurrentAccount().getMailStore().entries.getValue(folderIndex);
        // Ignores keys while a row move is still waiting to be painted.
        if (pendingKey != 0) {
            repaint();
            return true;
        }
        // handleNavigation handles tab changes and every key while the folder popup is open.
        if (handleNavigation(game_action))
            return true;
        if (tabIndex == account.getAccounts().size()) {
            contactsScreen.mainScreen.handleKey2(key_code);
        } else {
            // DOWN stops at the folder's last message. The selection moves down until the last
            // visible row, then the list scrolls instead.
            if (game_action == Canvas.DOWN && (messageOffset + selectedRow) < folder.headerIds.size() - 1) {
                if (selectedRow < rowsVisible - 1) {
                    selectedRow++;
                    selectedId = getSoftKeyY();
                    // Reaching row 0 through DOWN means focus just left the tab bar, so the
                    // commands and the tab colour are refreshed.
                    if (selectedRow == 0) {
                        refreshMenu();
                        drawTabBar();
                    }

                } else {
                    messageOffset++;
                    scrolled = true;
                    selectedId = getSoftKeyY();
                }
                pendingKey = game_action;
                rowChanged = true;
            } else if (game_action == Canvas.UP && (messageOffset > 0 || selectedRow >= 0)) {
                // UP first moves the selection, then scrolls, and from the top row returns focus
                // to the tab bar. Selection mode never goes to the tab bar.
                if (selectedRow > 0) {
                    selectedRow--;

                } else if (messageOffset > 0) {
                    messageOffset--;
                    scrolled = true;
                } else if (selectedRow == 0 && mode != MODE_SELECTION) {
                    // selectedRow becomes -1, so refreshMenu drops the per-message commands.
                    selectedRow--;
                    refreshMenu();
                    drawTabBar();
                }
                selectedId = getSoftKeyY();
                pendingKey = game_action;
                rowChanged = true;

            } else if (game_action == Canvas.FIRE && selectedRow >= 0) {
                // FIRE on a row marks or unmarks it in selection mode and opens it otherwise.
                if (mode == MODE_SELECTION) {
                    toggleSelection();
                } else {
                    openMessage();
                }
                return true;

            }
        }

        // After a row change in normal mode, the mark command pair is set from the newly selected
        // message and the method returns true. Every other path repaints and returns false.
        if (rowChanged && selectedRow != -1 && !CommandCanvas.hasDialog()) {
            if (mode == MODE_NORMAL) {
                if (getSelectedMessage().unread) {
                    addCommand(markReadCommand);
                    removeCommand(markUnreadCommand2);
                } else {
                    removeCommand(markReadCommand);
                    addCommand(markUnreadCommand2);
                }
                return true;
            }
        }
        repaint();
        return false;
    }

    private void handleMenuKey(int game_action) {
        // DOWN stops at the last folder entry. The cursor moves down within the popup rows first,
        // then the popup scrolls.
        if (game_action == Canvas.DOWN
                && folderOffset + folderRow < account.getCurrentAccount().getMailStore().entries.size - 1) {
            if (folderRow < folderRowsVisible - 1)
                folderRow++;
            else
                folderOffset++;
        } else if (game_action == Canvas.UP && (folderOffset > 0 || folderRow >= 0)) {
            if (folderRow > 0) {
                folderRow--;
            } else if (folderOffset > 0) {
                folderOffset--;
            }
        } else if (game_action == Canvas.FIRE) {
            // FIRE in move mode moves messages to the folder under the cursor. FIRE in any other
            // mode switches the list to that folder.
            if (mode == MODE_MOVING) {
                final MailStore fs = account.getCurrentAccount().getMailStore();
                final short currentFolderId = fs.getIdentifier(folderIndex);
                final short targetFolderId = fs.getIdentifier(folderRow + folderOffset);

                // Marked messages are moved on a background thread behind a wait dialog. The
                // selection is cleared first because the rows under it are about to change.
                if (selectedIds != null && selectedIds.size() > 0) {
                    CommandCanvas.showDialog(
                            new MessageDialog(Localizer.getString("pleaseWait"), 128));
                    selectedRow = -1;
                    selectedId = getSoftKeyY();
                    // The thread keeps its own copies of the store and both folder ids. The folder
                    // entries it uses are read before it starts.
                    new Thread() {
                        private final MailStore store = fs;

                        private final short sourceFolderId = currentFolderId;

                        private final short destinationFolderId = targetFolderId;

                        public final void run() {
                            boolean failed = false;
                            for (int i = 0; i < selectedIds.size(); i++) {
                                int id = ((Integer) selectedIds.elementAt(i)).intValue();
                                MailMessage message = store.loadMessage(id, sourceFolderId);
                                // When the record store is full, the store is compacted and the
                                // move is tried once more. A second failure shows an error dialog
                                // and stops the loop, and that dialog is left open.
                                try {
                                    store.moveMessage(message, destinationFolderId);
                                } catch (RecordStoreFullException ex) {
                                    store.compact();
                                    try {
                                        store.moveMessage(message, destinationFolderId);
                                    } catch (RecordStoreFullException ex2) {
                                        CommandCanvas.showDialog(
                                                new MessageDialog(Localizer.getString("recordStoreFull"),
                                                        2048));
                                        failed = true;
                                        break;
                                    }
                                }
                                dirty = true;
                            }
                            // All marks are cleared even after a failure. The wait dialog is
                            // closed only on success.
                            selectedIds.removeAllElements();
                            if (!failed)
                                CommandCanvas.clearDialogs();
                            refreshMenu();
                        }
                    }.start();
                } else {
                    // A single move takes the selected message. adjustSelectionAfterDelete then
                    // steps the selection back if the folder got shorter than the selected
                    // position.
                    try {
                        fs.moveMessage(getSelectedMessage(), targetFolderId);
                        adjustSelectionAfterDelete(folderIndex);
                    } catch (RecordStoreFullException ex) {
                        CommandCanvas.showDialog(
                                new MessageDialog(Localizer.getString("recordStoreFull"), 2048));
                    }
                }
                mode = MODE_NORMAL;
                dirty = true;
                drawTabBar();
            } else {
                folderIndex = folderRow + folderOffset;
                // A new row array of rowsVisible + 1 slots is made for the new folder, and dirty
                // forces it to be fetched.
                messageRows = new MailMessage[rowsVisible + 1];
                dirty = true;
            }

            refreshMenu();
            menuActive = false;
        } else if (game_action == Canvas.LEFT || game_action == Canvas.RIGHT) {
            // LEFT or RIGHT closes the popup, returns to normal mode and drops any marks.
            menuActive = false;
            mode = MODE_NORMAL;

            if (selectedIds != null) {
                selectedIds.removeAllElements();
                selectedIds = null;
            }
            refreshMenu();
        }
    }

    private boolean menuActive = false;

    private boolean handleNavigation(int game_action) {
        boolean changed = false;
        lastKey = game_action;
        // While the popup is open, every key goes to it and is reported as handled.
        if (menuActive) {
            handleMenuKey(game_action);
            return true;
        }

        // FIRE with focus on the tab bar of the current account opens the folder popup and reduces
        // the commands to cancel. It returns false, so handleKey still runs, but FIRE with no row
        // selected does nothing there.
        if (game_action == Canvas.FIRE && selectedRow < 0 && tabIndex == account.currentIndex) {
            menuActive = true;
            clearCommands();
            addCommand(cancelCommand);
        }
        // Next-tab is RIGHT, or LEFT when the UI is mirrored. The upper limit allows the contacts
        // tab only when it is visible. Example: 2 accounts with contacts give tabIndex 0 to 2, and
        // 0 to 1 without.
        if (game_action == (UiUtil.mirrored ? Canvas.LEFT : Canvas.RIGHT) && tabIndex < account.getAccounts().size() - (contactsTabVisible ? 0 : 1)) {
            tabIndex++;
            changed = true;
        } else if (game_action == (UiUtil.mirrored ? Canvas.RIGHT : Canvas.LEFT) && tabIndex > 0) {
            tabIndex--;
            changed = true;
        }
        if (changed) {
            // The row and offset are stored in the account's requestId and flags before leaving
            // the tab. bindCurrentAccount reads them back when this account is shown again.
            account.getCurrentAccount().requestId = selectedRow;
            account.getCurrentAccount().flags = messageOffset;

            // Switching to an account makes it current and then rebinds the list state from its
            // saved row and offset.
            if (tabIndex < account.getAccounts().size()) {
                account.selectAccount(tabIndex, this);
                setCommandListener(this);
                bindCurrentAccount();
                refreshMenu();

            } else {
                // The contacts screen is created the first time it is needed and then reused. This
                // canvas takes its commands, and key commands go to its listener.
                if (contactsScreen == null) {
                    contactsScreen = new ContactSearchScreen(this);
                    contactsScreen.restoreListIndex(getHeight() - tabBarHeight);
                }
                contactsScreen.mainScreen.transferCommandsTo(this);
                if (contactsScreen.mode == 1)
                    contactsScreen.setSearchText("");
                setCommandListener(contactsScreen);

            }
            // Any tab change leaves move, delete or selection mode and clears marks.
            mode = MODE_NORMAL;
            if (selectedIds != null)
                selectedIds.removeAllElements();
            drawTabBar();
            System.gc();
        }

        return false;
    }

    public void bindCurrentAccount() {
        messageOffset = 0;
        folderIndex = 0;
        folderRow = 0;
        folderOffset = 0;
        tabIndex = account.currentIndex;
        Account account = this.account.getCurrentAccount();
        // selectedIds now points at the store's own selection vector, so marks belong to the
        // account.
        selectedIds = account.getMailStore().selection;
        dirty = true;
        // Registers for store change callbacks, which arrive through onDataChanged.
        account.getMailStore().addListener(this);
        messageRows = new MailMessage[rowsVisible + 1];
        // Reads back the row and offset saved by handleNavigation when this account's tab was last
        // left.
        selectedRow = account.requestId;
        messageOffset = account.flags;
        selectedId = getSoftKeyY();
        // A forced fetch, so messageRows[0] below shows whether the folder has any messages.
        messageRows = account.getMailStore().fetchMessages(messageRows, messageOffset, folderIndex, true);
        // Keeps selection and content consistent: a non-empty folder with no selection selects the
        // first row, and an empty folder drops any selection.
        if (selectedRow == -1 && messageRows[0] != null) {
            selectedRow = 0;
            selectedId = getSoftKeyY();
        }
        if (selectedRow != -1 && messageRows[0] == null) {
            selectedRow = -1;
            selectedId = getSoftKeyY();
        }
        // New command objects localized for this account. refreshMenu below puts them on screen,
        // because commands are matched by identity.
        composeCommand = new Command(account.getLocalizedString("commandCompose"), Command.SCREEN, 3);
        markUnreadCommand2 = new Command(account.getLocalizedString("commandMarkUnread"), Command.SCREEN, 8);
        composeCommand = new Command(account.getLocalizedString("commandCompose"), Command.SCREEN, 3);
        markUnreadCommand2 = new Command(account.getLocalizedString("commandMarkUnread"), Command.SCREEN, 8);
        refreshMenu();
    }

    public void onDataChanged(int accountId, ChangeRecord change, int status) {
        // A change whose itemId is 0 returns the list to the first folder.
        if (change != null && change.itemId == 0)
            folderIndex = 0;
        // With status 0, itemId 1 marks the changed account as having new mail.
        if (change != null && status == 0) {
            if (change.itemId == 1)
                account.dataStore.getAccountById(accountId).hasNewMail = true;
        }

        dirty = true;
        if (accountId == account.getCurrentAccount().accountId) {
            // Finds the selected message by id so the highlight stays on it when messages are
            // added or removed above it.
            selectedRow = findRowOf(selectedId);
            // Scrolls the window so the found row is visible. Example: row -2 with offset 5
            // becomes row 0 with offset 3. Row 8 with 6 visible rows becomes row 5 with offset
            // raised by 3.
            if (selectedId > -1 && (selectedRow > 0 || messageOffset > 0)) {
                // scroll so the selected message stays on screen
                while (selectedRow < 0) {
                    selectedRow++;
                    messageOffset--;
                    scrolled = true;
                }
                while (selectedRow > rowsVisible - 1) {
                    selectedRow--;
                    messageOffset++;
                    scrolled = true;
                }
            }
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == settingsCommand) {
            Z7Socrates.showDisplayable(new AccountsScreen(account.dataStore, midlet));
            return;
        }
        // Send-and-receive shows a wait dialog, starts the account's ping loop and asks the store
        // to refresh.
        if (c == sendAndReceiveCommand) {
            CommandCanvas.showDialog(new MessageDialog(Localizer.getString("pleaseWait"), 64));
            account.getCurrentAccount().startPingLoop();
            account.getCurrentAccount().getMailStore().refresh();
            return;

        }
        if (c == replyCommand) {
            // The reply is a copy of the selected message with type set to -1 and flags set to 2,
            // opened in the compose screen.
            MailMessage replyMessage = new MailMessage(getSelectedMessage());
            replyMessage.type = -1;
            replyMessage.flags = 2;
            final ComposeScreen screen = new ComposeScreen(replyMessage, account.getCurrentAccount().getMailStore());
            Z7Socrates.showDisplayable(screen);
            return;
        }
        if (c == composeCommand) {
            final ComposeScreen screen = new ComposeScreen(null, account.getCurrentAccount().getMailStore());
            Z7Socrates.showDisplayable(screen);
        } else if (c == deleteCommand || c == deleteMenuCommand) {
            // Deletion only begins after the confirmation. handleCommand does it when the dialog
            // is accepted in MODE_DELETING.
            mode = MODE_DELETING;
            MessageDialog dialog = null;
            dialog = new MessageDialog(Localizer.getString("deleteConfirmation"),
                    2);
            dialog.fallbackListener = this;
            CommandCanvas.showDialog(dialog);

        } else if (c == moveToCommand || c == moveMarkedCommand) {
            // Opens the folder popup in move mode. The move happens on FIRE in handleMenuKey.
            mode = MODE_MOVING;
            menuActive = true;
            clearCommands();
            addCommand(cancelCommand);
        } else if (c == minimizeCommand) {
            Z7Socrates.minimize();
        } else if (c == exitCommand) {
            // MODE_EXITING tells handleCommand to shut the application down if the exit dialog is
            // confirmed.
            mode = MODE_EXITING;
            MessageDialog dialog = null;
            dialog = new MessageDialog(
                    UiUtil.buildExitMessage(((MIDlet) midlet).getAppProperty("install_folder")),
                    1);
            dialog.fallbackListener = this;
            CommandCanvas.showDialog(dialog);

        } else if (c == cancelCommand) {
            // Cancel drops marks or closes the popup, then forces a redraw in normal mode with the
            // full command set.
            if (mode == MODE_SELECTION) {
                if (selectedIds != null) {
                    selectedIds.removeAllElements();
                    selectedIds = null;
                }
            } else if (mode == MODE_MOVING || menuActive) {
                menuActive = false;
            }
            dirty = true;
            mode = MODE_NORMAL;

            refreshMenu();
        } else if (c == markReadCommand) {
            // Marks the message read, lowers the folder's pending count, saves both, and redraws
            // the tab bar so the count updates.
            MailMessage currentMessage = getSelectedMessage();
            MailStore fs = account.getCurrentAccount().getMailStore();
            FolderIndex folder = (FolderIndex) fs.entries.getValue(folderIndex);
            currentMessage.unread = false;
            folder.decrementPending();
            fs.saveFolder(folder);
            fs.saveMessage(currentMessage);
            dirty = true;
            addCommand(markUnreadCommand2);
            removeCommand(markReadCommand);
            drawTabBar();
        } else if (c == markUnreadCommand2) {
            // The reverse of mark-read. The tab bar is not redrawn here, but dirty makes the next
            // paint redraw it.
            MailMessage message = getSelectedMessage();
            MailStore fs = account.getCurrentAccount().getMailStore();
            FolderIndex folder = (FolderIndex) fs.entries.getValue(folderIndex);
            message.unread = true;
            dirty = true;
            folder.incrementPending();
            fs.saveFolder(folder);
            fs.saveMessage(message);
            removeCommand(markUnreadCommand2);
            addCommand(markReadCommand);
        } else if (c == markMessagesCommand) {
            // Selection mode starts with the current message already marked, and the menu is
            // reduced to delete-marked, move-marked and cancel.
            mode = MODE_SELECTION;
            selectedIds = new Vector();
            toggleSelection();
            clearCommands();
            addCommand(deleteMarkedCommand);
            addCommand(moveMarkedCommand);
            addCommand(cancelCommand);
        } else if (c == deleteMarkedCommand) {
            mode = MODE_DELETING;
            // The number of marked messages replaces {0} in the confirmation text.
            Hashtable context = new Hashtable();
            context.put("{0}", selectedIds.size() + "");
            MessageDialog dialog = new MessageDialog(
                    Localizer.getString("deleteManyConfirmation", context), 2);
            dialog.fallbackListener = this;
            CommandCanvas.showDialog(dialog);
        }

    }

    /**
     * Marks or unmarks the selected message by its type value. Unmarking the last one leaves
     * selection mode.
     */
    private void toggleSelection() {
        Integer id = new Integer(getSoftKeyY());
        if (!selectedIds.contains(id))
            selectedIds.addElement(id);
        else {
            selectedIds.removeElement(id);
            if (selectedIds.isEmpty()) {
                mode = MODE_NORMAL;
                refreshMenu();
            }
        }
    }

    /**
     * True while a message follows the selected one in the folder.
     */
    public boolean hasNext() {
        FolderIndex folder = (FolderIndex) account.getCurrentAccount().getMailStore().entries
                .getValue(folderIndex);
        if ((messageOffset + selectedRow) < folder.headerIds.size() - 1)
            return true;
        return false;
    }

    /**
     * Moves the selection to the next message, scrolling from the last visible row, and opens it.
     * At the folder's end the current message is opened again.
     */
    public void fireLeftSoftKey() {
        FolderIndex folder = (FolderIndex) account.getCurrentAccount().getMailStore().entries
                .getValue(folderIndex);
        if ((messageOffset + selectedRow) < folder.headerIds.size() - 1) {
            if (selectedRow < rowsVisible - 1) {
                selectedRow++;
            } else {
                messageOffset++;
                scrolled = true;
            }
        }
        openMessage();
    }

    /**
     * True when a message comes before the selected one.
     */
    public boolean hasPrevious() {
        if ((messageOffset + selectedRow) > 0)
            return true;
        return false;
    }

    /**
     * Steps the selection back one message, scrolling from the top row, and opens it. At the first
     * message the current one is opened again.
     */
    public void movePrevious() {
        if ((messageOffset + selectedRow) > 0) {
            if (selectedRow > 0) {
                selectedRow--;
            } else {
                messageOffset--;
                scrolled = true;
            }
        }
        openMessage();
    }

    /**
     * Messages of the drafts folder (4) open in ComposeScreen instead of the viewer.
     */
    private void openMessage() {
        FolderIndex folder = (FolderIndex) account.getCurrentAccount().getMailStore().entries
                .getValue(folderIndex);
        // Loads the message from the store by position rather than from the cached row.
        MailMessage message = currentMessage(true);
        selectedId = getSoftKeyY();
        MailStore fs = account.getCurrentAccount().getMailStore();
        if (message.folderId == 4) {
            final ComposeScreen screen = new ComposeScreen(message, fs);
            Z7Socrates.showDisplayable(screen);
            return;
        } else {
            // The unread flag is cleared before the viewer opens. The pending count drops and the
            // message is saved only if it was unread.
            boolean unread = message.unread;
            message.unread = false;
            MessageViewer viewer = new MessageViewer(message, account.getCurrentAccount());
            viewer.previousScreen = this;
            Z7Socrates.showDisplayable(viewer);
            if (unread) {
                folder.decrementPending();
                fs.saveFolder(folder);
                fs.saveMessage(message);
                dirty = true;
                drawTabBar();
            }
        }
    }

    /**
     * Rebuilds all commands. Send-and-receive, compose, settings and exit are always present,
     * minimize only where allowed, and the per-message commands only while a row is selected.
     */
    private void refreshMenu() {
        clearCommands();
        addCommand(sendAndReceiveCommand);
        addCommand(composeCommand);
        addCommand(settingsCommand);
        if (Z7Socrates.minimizable)
            addCommand(minimizeCommand);

        // swapSoftKeys chooses which of the two delete commands is offered.
        if (selectedRow > -1) {
            addCommand(swapSoftKeys ? deleteMenuCommand : deleteCommand);
            addCommand(replyCommand);
            if (getSelectedMessage().unread)
                addCommand(markReadCommand);
            else
                addCommand(markUnreadCommand2);
            addCommand(markMessagesCommand);
            addCommand(moveToCommand);
        }
        addCommand(exitCommand);
    }

    public void handleCommand(Command c, MessageDialog dialog) {
        // Called by dialogs whose fallbackListener is this screen. If the dialog's box is checked,
        // its type is added to the app flags and the settings are saved.
        if (c == dialog.positiveCommand) {
            if (dialog.isChecked()) {
                Z7Socrates.appConfig.addFlags(dialog.type);
                Z7Socrates.getInstance().appState.dataStore.saveSettings(Z7Socrates.appConfig);
            }
            if (mode == MODE_DELETING) {
                MailStore fs = account.getCurrentAccount().getMailStore();
                // Marked messages are deleted on a background thread behind a wait dialog. Each
                // deletion sets dirty and repaints, so the list shrinks as it goes.
                if (selectedIds != null && selectedIds.size() > 0) {
                    CommandCanvas.showDialog(
                            new MessageDialog(Localizer.getString("waitForOperation"), 128));
                    repaint();
                    // Keeps a reference to the marked vector so the thread can tell whether
                    // selectedIds was replaced while it ran.
                    final Vector ids = selectedIds;
                    final short folderId = fs.getIdentifier(folderIndex);
                    new Thread() {
                        private final MailStore store = fs;

                        public final void run() {
                            MailMessage message;
                            for (int i = 0; i < ids.size(); i++) {
                                int id = ((Integer) ids.elementAt(i)).intValue();
                                message = store.loadMessage(id, folderId);
                                store.deleteMessage(message);
                                dirty = true;
                                repaint();
                            }
                            ids.removeAllElements();
                            // selectedIds is set to null only if it still refers to the same
                            // vector, so marks started meanwhile are kept.
                            if (selectedIds == ids)
                                selectedIds = null;
                            dirty = true;
                            CommandCanvas.clearDialogs();
                            clearCommands();
                            refreshMenu();
                        }
                    }.start();
                } else {
                    // A single delete removes the selected message and closes the dialog at once.
                    fs.deleteMessage(getSelectedMessage());
                    CommandCanvas.removeDialog(dialog);
                    dirty = true;
                    repaint();
                }
                mode = MODE_NORMAL;
            } else if (mode == MODE_EXITING) {
                midlet.shutDownApplication();
            }

            mode = MODE_NORMAL;
            // Only the account-expired dialog sets scrollOffset to 10000, so any other confirmed
            // dialog stops here. After the expired dialog, the offset is reset to 0 and navigation
            // moves away from the tab. With no accounts left it moves right. Otherwise it repeats
            // the last key handled by handleNavigation; where that leads nowhere (no key yet, or
            // the edge of the tab bar) it moves right from the first tab and left from the others.
            if (super.scrollOffset != 10000)
                return;
            super.scrollOffset = 0;
            int tab = tabIndex;
            if (midlet.appState.accountCount == 0) {
                handleNavigation(Canvas.RIGHT);
            } else {
                handleNavigation(lastKey);
            }
            if (tabIndex == tab) {
                handleNavigation(tabIndex > 0 ? Canvas.LEFT : Canvas.RIGHT);
            }
        } else if (mode == MODE_DELETING) {
            // Declining a delete returns to selection mode if marks remain, and to normal mode
            // otherwise.
            mode = selectedIds != null && selectedIds.size() > 0 ? MODE_SELECTION : MODE_NORMAL;
        }
        // Reached by the account-expired dialog after its navigation, and by any command that is
        // not the positive one.
        CommandCanvas.removeDialog(dialog);
    }

    /**
     * Runs when the argument equals folderIndex. If the folder now holds fewer messages than the
     * selected position, the selection steps back one. Example: row 2, offset 3 and 5 messages
     * left (5 < 6) give row 1.
     */
    public void adjustSelectionAfterDelete(int folderId) {
        if (folderId == folderIndex) {
            int size = account.getCurrentAccount().getMailStore().getFolder(folderIndex).headerIds.size();
            if (size < selectedRow + messageOffset + 1) {
                if (selectedRow > 0) {
                    selectedRow--;
                } else if (messageOffset > 0) {
                    messageOffset--;
                    scrolled = true;
                } else if (selectedRow == 0) {
                    selectedRow = -1;
                }
                selectedId = getSoftKeyY();
                dirty = true;
            }
        }
    }

    /**
     * Sets the row directly and refreshes selectedId and the commands to match the new row.
     */
    public void setSelectedRow(int row) {
        selectedRow = row;
        selectedId = getSoftKeyY();
        refreshMenu();
    }

}
