/*
 * Drives the message list and viewer through their command and key handlers, then waits via
 * MailFixture for the GreenMail mailbox to show each change. All tests share one fixture whose
 * relay polls every second, so each test starts from the state the last one left. For that reason
 * selectFirst and chooseFolder count from the top instead of trusting the current selection. Each
 * test ends by deleting the mail it created from the folders it used.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/** Marking read and unread and deleting, from the list and the viewer; the mail server follows. */
public class MailChangesTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("changes", 1000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /** Selects the first row of the inbox, from wherever the list's selection is. */
    private static void selectFirst(MessageListScreen list) throws Exception {
        // Five UP presses reach the tab bar above the rows from any of the at most four mails
        // these tests hold, so the one DOWN selects the first mail.
        for (int i = 0; i < 5; i++) {
            f.key(list, Canvas.UP);
        }
        f.key(list, Canvas.DOWN);
    }

    private static void confirm(CommandHandler screen) {
        // Answers the current dialog as if yes were chosen, by passing its positive command to the
        // screen's handleCommand with the dialog as source.
        MessageDialog d = CommandCanvas.currentDialog();
        screen.handleCommand(d.positiveCommand, d);
    }

    @Test
    public void readAndUnreadReachTheSeenFlag() throws Exception {
        f.deliver("Flags", "mark me");
        f.await(0, 1);
        MessageListScreen list = f.list();
        selectFirst(list);
        // read and unread again before the first change is sent
        list.commandAction(UiCommands.markReadCommand, list);
        list.commandAction(MessageListScreen.markUnreadCommand2, list);
        list.commandAction(UiCommands.markReadCommand, list);
        assertTrue(f.awaitSeen("Flags", true));
        list.commandAction(MessageListScreen.markUnreadCommand2, list);
        assertTrue(f.awaitSeen("Flags", false));

        // in the viewer: opening reads it, the command marks it unread again
        f.key(list, Canvas.FIRE);
        assertTrue(f.awaitSeen("Flags", true));
        f.viewer().commandAction(UiCommands.markUnreadCommand, f.viewer());
        assertTrue(f.awaitSeen("Flags", false));
        f.viewer().commandAction(UiCommands.closeBackCommand, f.viewer());
        // Closing the viewer makes the list current again; deleteEverything then clears the inbox
        // and waits until the server's mailbox is empty.
        deleteEverything();
    }

    @Test
    public void deletedMailIsGoneFromTheMailServer() throws Exception {
        f.deliver("D1", "x");
        f.deliver("D2", "x");
        f.deliver("D3", "x");
        f.deliver("D4", "x");
        f.await(0, 4);
        MessageListScreen list = f.list();

        selectFirst(list);
        // Delete asks first; confirm answers yes through the list.
        list.commandAction(UiCommands.deleteCommand, list);
        confirm(list);
        assertTrue(f.awaitMailbox(3));

        selectFirst(list);
        f.key(list, Canvas.FIRE);
        // Deleting from the viewer also asks, and once confirmed it returns to the list.
        f.viewer().commandAction(UiCommands.deleteCommand, f.viewer());
        confirm(f.viewer());
        assertTrue(f.awaitMailbox(2));
        assertTrue(Z7Socrates.getCurrentDisplayable() == list);

        selectFirst(list);
        // The two remaining mails both end deleted, so entering mark mode on the selected first
        // row marks it, and FIRE on the next row adds the second.
        list.commandAction(UiCommands.markMessagesCommand, list);
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        list.commandAction(UiCommands.deleteMarkedCommand, list);
        confirm(list);
        assertTrue(f.awaitMailbox(0));
        assertEquals(0, MailFixture.count(f.await(0, 0)));
    }

    /** The move commands are offered; a moved mail leaves the inbox, here and on the mail server. */
    @Test
    public void mailIsMovedToAnotherFolder() throws Exception {
        f.deliver("M1", "x");
        f.deliver("M2", "x");
        f.deliver("M3", "x");
        f.await(0, 3);
        MessageListScreen list = f.list();

        selectFirst(list);
        // commands collects what the screen offers, so the move command is checked as present
        // before it is used.
        assertTrue(MailFixture.commands(list).contains(UiCommands.moveToCommand));
        list.commandAction(UiCommands.moveToCommand, list);
        assertTrue(popupShown(list));
        // Position 3 in the folder popup; the mail then appears in the client folder with index 3.
        chooseFolder(list, 3);
        assertEquals(1, MailFixture.count(f.await(3, 1)));

        selectFirst(list);
        list.commandAction(UiCommands.markMessagesCommand, list);
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        assertTrue(MailFixture.commands(list).contains(UiCommands.moveMarkedCommand));
        list.commandAction(UiCommands.moveMarkedCommand, list);
        assertTrue(popupShown(list));
        chooseFolder(list, 2);
        // Both marked mails arrive in folder 2, and the inbox ends empty both in the client and on
        // the server.
        assertEquals(2, MailFixture.count(f.await(2, 2)));
        assertEquals(0, MailFixture.count(f.await(0, 0)));
        assertTrue(f.awaitMailbox(0));
        // The moved mails are deleted from folders 2 and 3 so later tests start without them.
        for (int folder = 2; folder <= 3; folder++) {
            MailMessage[] rows = f.store().fetchMessages(null, 0, folder, true);
            for (int i = 0; i < MailFixture.count(rows); i++) {
                f.store().deleteMessage(rows[i]);
            }
        }
    }

    /** The folder popup is on screen: its frame's left edge just below the tab bar, over the selected row. */
    private static boolean popupShown(MessageListScreen list) {
        // Paints the list off screen and reads one pixel at x 0, five below the tab bar, with
        // alpha masked off. Colour 0x1177AA there means the popup frame is drawn.
        Image screen = Image.createImage(list.getWidth(), list.getHeight());
        list.paintContent(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 0, MessageListScreen.tabBarHeight + 5, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0x1177AA;
    }

    /** In the open folder list: from the top down to the folder at this position, and choose it. */
    private static void chooseFolder(MessageListScreen list, int position) throws Exception {
        // Four UP presses are enough to reach the top entry, whatever entry the popup opened on.
        for (int i = 0; i < 4; i++) {
            f.key(list, Canvas.UP);
        }
        for (int i = 0; i < position; i++) {
            f.key(list, Canvas.DOWN);
        }
        f.key(list, Canvas.FIRE);
    }

    private static void deleteEverything() throws Exception {
        // Fetches folder 0 and deletes each row through the client store; count stops at the first
        // null in the returned array.
        MailMessage[] rows = f.store().fetchMessages(null, 0, 0, true);
        for (int i = 0; i < MailFixture.count(rows); i++) {
            f.store().deleteMessage(rows[i]);
        }
        assertTrue(f.awaitMailbox(0));
    }
}
