/*
 * Fills a temporary phone file system with a short text file and a 40000-byte binary. It then
 * writes a mail, attaches both files through the file browser, clears them, attaches again with
 * notes.txt unticked, and sends. pickBoth drives the browser only by key presses, so it depends on
 * the browser's listing order. At the end the test reads the sent mail's second MIME part back and
 * checks its length and last byte against the bytes written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.internet.MimeMultipart;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Writing mail: files of the phone's file system are attached through the file browser,
 * cleared, attached again with one unticked and sent; they go up to the relay in chunks and reach the
 * recipient.
 */
public class AttachFileTest {
    private static MailFixture f;
    /**
     * Each byte is its own index cut to a byte, so the pattern repeats every 256 bytes and any
     * missing or shifted data shows in the checks at the end.
     */
    private static byte[] big = new byte[40000];

    @BeforeClass
    public static void start() throws Exception {
        // the host's file system lives under user.home/.microemulator/filesystem, one folder a root
        File home = File.createTempFile("phone", "");
        home.delete();
        File dir = new File(home, ".microemulator/filesystem/c/mail");
        dir.mkdirs();
        // With user.home pointing at the temporary folder, the emulator's c root is the c folder
        // created above, so c/mail/ holds the two files.
        System.setProperty("user.home", home.getPath());
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        write(new File(dir, "notes.txt"), "buy milk".getBytes("UTF-8"));
        write(new File(dir, "photo.bin"), big);
        f = new MailFixture("attach", 60000);
        // With the signature off, the body holds only the text written in the test.
        f.account.settings.signatureEnabled = false;
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /**
     * FIRE on the attachments field opens the file browser in c/mail/; both files are ticked, and
     * notes.txt unticked again if asked.
     */
    private static FileBrowser pickBoth(ComposeScreen screen, boolean untickNotes) throws Exception {
        // Setting lastPath makes the browser open in c/mail/.
        Z7Socrates.appConfig.lastPath = "c/mail/";
        // Item 8 is the attachments field.
        screen.selectItem(8);
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        long end = System.currentTimeMillis() + 10000;
        while (!(Z7Socrates.getCurrentDisplayable() instanceof FileBrowser) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        FileBrowser browser = (FileBrowser) Z7Socrates.getCurrentDisplayable();
        // "..", then the files sorted: notes.txt, photo.bin
        browser.keyPressed(browser.getKeyCode(Canvas.DOWN));
        // Each FIRE ticks the focused file. The second DOWN and FIRE pair ticks photo.bin, and the
        // UP and FIRE below go back to notes.txt and untick it.
        browser.keyPressed(browser.getKeyCode(Canvas.FIRE));
        browser.keyPressed(browser.getKeyCode(Canvas.DOWN));
        browser.keyPressed(browser.getKeyCode(Canvas.FIRE));
        if (untickNotes) {
            browser.keyPressed(browser.getKeyCode(Canvas.UP));
            browser.keyPressed(browser.getKeyCode(Canvas.FIRE));
        }
        // Done brings up the attach prompt, and the positive answer hands the ticked files to the
        // compose screen.
        browser.commandAction(UiCommands.doneCommand, browser);
        MessageDialog ask = CommandCanvas.currentDialog();
        assertTrue(ask.title, ask.title.startsWith(Localizer.getString("wantToAttach") + " 39"));
        ask.onCommand(ask.positiveCommand);
        return browser;
    }

    @Test
    public void filesAreAttachedClearedAttachedAgainAndSent() throws Exception {
        f.list().commandAction(MessageListScreen.composeCommand, f.list());
        ComposeScreen screen = SendFixture.write("pia@localhost", "Files", "two files");
        pickBoth(screen, false);
        assertEquals(screen, Z7Socrates.getCurrentDisplayable());
        // The label lists each attached file followed by a newline.
        assertEquals("notes.txt\nphoto.bin\n", screen.getItemById(8).label);
        screen.commandAction(UiCommands.clearAttachmentCommand, screen);
        assertEquals("", screen.getItemById(8).label);

        pickBoth(screen, true);
        assertEquals("photo.bin\n", screen.getItemById(8).label);
        screen.commandAction(UiCommands.sendCommand, screen);
        // The sent mail holds the body and one attachment, because notes.txt was unticked on the
        // second pick.
        MimeMultipart parts = (MimeMultipart) SendFixture.await(f, "pia@localhost", 1)[0].getContent();
        assertEquals(2, parts.getCount());
        assertEquals("photo.bin", parts.getBodyPart(1).getFileName());
        // The buffer is one byte larger than the data, so a part longer than 40000 bytes would
        // show in the length check instead of stopping at a full buffer.
        byte[] got = new byte[big.length + 1];
        int n = 0;
        java.io.InputStream in = parts.getBodyPart(1).getInputStream();
        // Reads until the stream ends, because a single read of a MIME part may return fewer bytes
        // than asked for.
        for (int r; (r = in.read(got, n, got.length - n)) > 0;) {
            n += r;
        }
        assertEquals(big.length, n);
        // The last byte should be (byte) 39999, which is 39999 mod 256 = 63, so a tail that went
        // missing or shifted would leave a different value here.
        assertEquals(big[39999], got[39999]);
    }
}
