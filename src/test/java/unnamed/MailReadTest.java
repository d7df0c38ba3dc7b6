package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/** A mail is read in the viewer: header rows, body, full header and subject, next and previous, close. */
public class MailReadTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("read", 1000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    private static String text(TextViewer v) {
        return v.removeMatchingCommand().toString();
    }

    @Test
    public void aMailIsReadWithItsHeaderAndTheNextAndPreviousMail() throws Exception {
        f.deliver("One", "Body one");
        f.deliver("Two", "Body two");
        MailMessage[] rows = f.await(0, 2);
        MessageListScreen list = f.list();
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        MessageViewer viewer = f.viewer();
        assertEquals(rows[0].subject, viewer.message.subject);
        String first = text(viewer);
        assertTrue(first, first.startsWith("Body "));

        // up from the body into the header rows, to the first: the full header, then back to the mail
        for (int i = 0; i < viewer.rowCount; i++) {
            f.key(viewer, Canvas.UP);
        }
        assertEquals(0, viewer.cursor);
        f.key(viewer, Canvas.FIRE);
        TextViewer header = (TextViewer) Z7Socrates.getCurrentDisplayable();
        assertTrue(text(header).indexOf("<bob@localhost>") >= 0);
        viewer.commandAction(UiCommands.backCommand, header);
        assertSame(viewer, Z7Socrates.getCurrentDisplayable());

        // down to the subject row, the last of the header
        for (int i = 1; i < viewer.rowCount; i++) {
            f.key(viewer, Canvas.DOWN);
        }
        f.key(viewer, Canvas.FIRE);
        TextViewer subject = (TextViewer) Z7Socrates.getCurrentDisplayable();
        assertTrue(text(subject).indexOf(viewer.messageInfo.getSubject()) > 0);
        viewer.commandAction(UiCommands.backCommand, subject);

        // next mail by its command, previous by the key
        viewer.commandAction(UiCommands.nextMailCommand, viewer);
        assertEquals(rows[1].subject, f.viewer().message.subject);
        assertTrue(!text(f.viewer()).equals(first));
        f.key(f.viewer(), Canvas.LEFT);
        assertEquals(rows[0].subject, f.viewer().message.subject);

        f.viewer().commandAction(UiCommands.closeBackCommand, f.viewer());
        assertSame(list, Z7Socrates.getCurrentDisplayable());
    }
}
