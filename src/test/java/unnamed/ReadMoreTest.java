package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A body longer than its first part is fetched in chunks over content 254 when the reader asks
 * for more; the pages are cached, so a second reading needs no mail server.
 */
public class ReadMoreTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("readmore", 1000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    private static String readAll(MessageViewer viewer) throws InterruptedException {
        String more = Localizer.getString("readMore");
        for (int chunk = 0; chunk < 5 && viewer.removeMatchingCommand().toString().endsWith(more); chunk++) {
            int before = viewer.removeMatchingCommand().length();
            viewer.onActivated(8);
            long end = System.currentTimeMillis() + 10000;
            while (viewer.removeMatchingCommand().length() == before && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
        return viewer.removeMatchingCommand().toString();
    }

    @Test
    public void theRestOfALongBodyComesInChunksAndIsCached() throws Exception {
        StringBuffer body = new StringBuffer();
        for (int i = 0; body.length() < 5000; i++) { // two chunks: the page cache keeps two
            body.append("line ").append(i).append(" of a long mail\n");
        }
        body.append("THE END");
        f.deliver("Long", body.toString());
        f.await(0, 1);
        MessageListScreen list = f.list();
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        assertTrue(f.viewer().removeMatchingCommand().toString().endsWith(Localizer.getString("readMore")));
        assertEquals(body.toString(), readAll(f.viewer()).trim());

        // again, with the mail server gone: from the cached pages
        f.viewer().commandAction(UiCommands.closeBackCommand, f.viewer());
        f.mail.stop();
        f.key(list, Canvas.FIRE);
        assertEquals(body.toString(), readAll(f.viewer()).trim());
    }
}
