package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Links in a body: an e-mail address opens compose with it, a phone number offers to edit it
 * and call, a URL offers to open it; the calls and URLs go to the device (platformRequest).
 */
public class LinkTest {
    private static MailFixture f;
    /** What the host was asked to handle. */
    private static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("links", 1000);
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /** Opens the mail and activates its n-th link (from 0). */
    private static MessageViewer activate(int n) throws Exception {
        MessageListScreen list = f.list();
        if (Z7Socrates.getCurrentDisplayable() instanceof MessageViewer) {
            f.viewer().commandAction(UiCommands.closeBackCommand, f.viewer());
        }
        Z7Socrates.showDisplayable(list);
        f.key(list, Canvas.FIRE);
        MessageViewer viewer = f.viewer();
        // drawn once, as the display does, so the links on screen can be chosen; the display's own
        // painting waits meanwhile (it rebuilds what is on screen)
        synchronized (viewer) {
            viewer.paintContent(javax.microedition.lcdui.Image.createImage(viewer.getWidth(), viewer.getHeight()).getGraphics());
            for (int i = 0; i <= n; i++) {
                viewer.keyPressed(viewer.getKeyCode(Canvas.DOWN));
            }
            viewer.keyPressed(viewer.getKeyCode(Canvas.FIRE));
        }
        return viewer;
    }

    private static boolean requested(String url) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < requests.size(); i++) {
                if (((String) requests.elementAt(i)).endsWith(url)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void linksOpenComposeCallAndTheBrowser() throws Exception {
        f.deliver("Links", "Write to carol@example.com\nor call +1 555 0100\nor see http://example.com/page");
        f.await(0, 1);
        f.key(f.list(), Canvas.DOWN);

        activate(0);
        ComposeScreen compose = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        assertTrue(((EditableField) compose.getItemById(1)).label.indexOf("carol@example.com") >= 0);

        // the number: edit it first, then it is there to call
        MessageViewer viewer = activate(1);
        MessageDialog ask = CommandCanvas.currentDialog();
        assertEquals(Localizer.getString("editPhone"), ask.title);
        ask.onCommand(ask.positiveCommand);
        assertEquals("+15550100", ((TextBox) Z7Socrates.getCurrentDisplayable()).getString());
        // ... or called at once
        viewer = activate(1);
        ask = CommandCanvas.currentDialog();
        ask.onCommand(ask.negativeCommand);
        assertTrue(requested("tel:+15550100"));

        // the URL, opened at once
        viewer = activate(2);
        ask = CommandCanvas.currentDialog();
        assertEquals(Localizer.getString("editUrl"), ask.title);
        ask.onCommand(ask.negativeCommand);
        assertTrue(requested("http://example.com/page"));
    }
}
