package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** New mail on the mail server appears in the program's message list, and the list is browsed. */
public class MailListTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("list", 1000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    @Test
    public void newMailAppearsInTheListAndIsBrowsed() throws Exception {
        f.deliver("Hello", "First mail");
        f.deliver("Again", "Second mail");
        MailMessage[] rows = f.await(0, 2);
        assertTrue(rows[0].unread && rows[1].unread);
        assertEquals(2, f.store().getFolder(0).pendingCount); // the inbox tab counts them
        assertEquals("bob@localhost", rows[0].sender);

        // from the tab bar down to the second row and open it: the other mail
        MessageListScreen list = f.list();
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        assertEquals(rows[1].subject, f.viewer().message.subject);
        f.viewer().commandAction(UiCommands.closeBackCommand, f.viewer());

        // up to the tab bar, open the folder list, choose the outbox: empty
        f.key(list, Canvas.UP);
        f.key(list, Canvas.UP);
        f.key(list, Canvas.FIRE);
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        assertEquals(1, list.folderIndex);
        assertEquals(2, f.store().getIdentifier(list.folderIndex));
    }
}
