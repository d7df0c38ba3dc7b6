package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * The attachments of a mail are listed, saved through the folder browser into a folder of the
 * phone's file system (downloaded in chunks from the mail's MIME parts), a second save of the same
 * file gets a new name, and saved files open by type: text in the text viewer, an image in the image
 * viewer (scrolled with the keys), audio in the media screen.
 */
public class AttachmentTest {
    private static MailFixture f;
    private static File saved;
    private static byte[] text;
    private static byte[] picture;
    private static byte[] sound;

    @BeforeClass
    public static void start() throws Exception {
        // the host's file system lives under user.home/.microemulator/filesystem, one folder a root
        File home = File.createTempFile("phone", "");
        home.delete();
        saved = new File(home, ".microemulator/filesystem/c/saved");
        saved.mkdirs();
        System.setProperty("user.home", home.getPath());
        f = new MailFixture("attachments", 1000);

        text = "shopping list: milk, bread".getBytes("UTF-8");
        BufferedImage img = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 900; y++) {
            for (int x = 0; x < 600; x++) {
                img.setRGB(x, y, y < 450 ? 0xFF0000 : 0x0000FF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        picture = png.toByteArray();
        // a wave file of 40000 samples: two chunks
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(new byte[40000]), format, 40000), javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        sound = wav.toByteArray();
        deliver("Files for you", part("list.txt", "text/plain", text), part("picture.png", "image/png", picture),
                part("sound.wav", "audio/x-wav", sound));
    }

    /** A mail from bob to alice with these attachments. */
    private static void deliver(String subject, MimeBodyPart... attachments) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress("bob@localhost"));
        m.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress("alice@localhost"));
        m.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText("see the attachments");
        parts.addBodyPart(body);
        for (int i = 0; i < attachments.length; i++) {
            parts.addBodyPart(attachments[i]);
        }
        m.setContent(parts);
        m.saveChanges();
        f.mail.getUserManager().getUserByEmail("alice@localhost").deliver(m);
    }

    private static MimeBodyPart part(String name, String type, byte[] data) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        p.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(data, type)));
        p.setFileName(name);
        return p;
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /** Chooses attachment i on the list and saves it into c/saved/ with the folder browser. */
    private static void save(MessageViewer viewer, int i) throws Exception {
        ((ChoiceItem) viewer.attachmentForm.getItemById(1)).setSelectedIndex(i);
        Z7Socrates.appConfig.lastPath = "c/saved/";
        viewer.commandAction(UiCommands.downloadAttachmentCommand, viewer.attachmentForm);
        long end = System.currentTimeMillis() + 10000;
        while (!(Z7Socrates.getCurrentDisplayable() instanceof FileBrowser) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        FileBrowser browser = (FileBrowser) Z7Socrates.getCurrentDisplayable();
        browser.commandAction(UiCommands.doneCommand, browser);
    }

    /** Waits for a dialog with this title and answers it once its handler has given it a listener, as a user would. */
    private static void answer(String key, boolean yes) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while ((CommandCanvas.currentDialog() == null || !CommandCanvas.currentDialog().title.equals(Localizer.getString(key))
                || CommandCanvas.currentDialog().fallbackListener == null) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        MessageDialog d = CommandCanvas.currentDialog();
        assertEquals(Localizer.getString(key), d == null ? null : d.title);
        d.onCommand(yes ? d.positiveCommand : d.negativeCommand);
    }

    private static byte[] read(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        byte[] b = new byte[(int) file.length()];
        int n = 0;
        while (n < b.length) {
            n += in.read(b, n, b.length - n);
        }
        in.close();
        return b;
    }

    @Test
    public void attachmentsAreListedSavedAndOpened() throws Exception {
        f.await(0, 1);
        MessageListScreen list = f.list();
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        MessageViewer viewer = f.viewer();
        // up from the body to the attachments row, above the subject
        viewer.keyPressed(viewer.getKeyCode(Canvas.UP));
        viewer.keyPressed(viewer.getKeyCode(Canvas.UP));
        viewer.keyPressed(viewer.getKeyCode(Canvas.FIRE));
        assertEquals(3, viewer.attachmentNames.length);
        assertEquals("picture.png", viewer.attachmentNames[1]);

        // text: saved, then opened in the text viewer
        save(viewer, 0);
        answer("confirmOpenAttachment", true);
        assertArrayEquals(text, read(new File(saved, "list.txt")));
        TextViewer shown = (TextViewer) Z7Socrates.getCurrentDisplayable();
        assertTrue(shown.removeMatchingCommand().toString().startsWith("shopping list"));

        // the same file again: not overwritten but saved under a new name
        Z7Socrates.showDisplayable(viewer.attachmentForm);
        save(viewer, 0);
        answer("overwriteFile", false);
        answer("createNewName", true);
        answer("confirmOpenAttachment", false);
        assertArrayEquals(text, read(new File(saved, "list(1).txt")));

        // image: larger than the screen, the keys scroll it
        Z7Socrates.showDisplayable(viewer.attachmentForm);
        save(viewer, 1);
        answer("confirmOpenAttachment", true);
        assertArrayEquals(picture, read(new File(saved, "picture.png")));
        ImageViewScreen image = (ImageViewScreen) Z7Socrates.getCurrentDisplayable();
        assertEquals(0xFF0000, pixel(image) & 0xFFFFFF);
        for (int i = 0; i < 12; i++) {
            image.keyPressed(image.getKeyCode(Canvas.DOWN));
        }
        assertEquals(0x0000FF, pixel(image) & 0xFFFFFF);

        // long names whose last '.' comes early are shortened in the list; an empty text opens empty
        deliver("More files", part("empty.txt", "text/plain", new byte[0]),
                part("A. Jones travel expenses for March and April", "text/plain", text),
                part("Dr. Smith minutes of the annual general meeting", "text/plain", text));
        MessageViewer other = new MessageViewer(f.await(0, 2)[0], f.account);
        Z7Socrates.showDisplayable(other);
        other.keyPressed(other.getKeyCode(Canvas.UP));
        other.keyPressed(other.getKeyCode(Canvas.UP));
        other.keyPressed(other.getKeyCode(Canvas.FIRE));
        other.attachmentForm.paintContent(Image.createImage(other.getWidth(), other.getHeight()).getGraphics());
        save(other, 0);
        answer("confirmOpenAttachment", true);
        assertEquals("", ((TextViewer) Z7Socrates.getCurrentDisplayable()).removeMatchingCommand().toString());

        // audio: the media screen
        Z7Socrates.showDisplayable(viewer.attachmentForm);
        save(viewer, 2);
        answer("confirmOpenAttachment", true);
        assertArrayEquals(sound, read(new File(saved, "sound.wav")));
        Displayable media = Z7Socrates.getCurrentDisplayable();
        assertTrue(String.valueOf(media), media instanceof MediaScreen);
        assertNotSame(viewer, media);
    }

    /** A pixel near the top of what the image screen paints. */
    private static int pixel(ImageViewScreen screen) {
        Image canvas = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paintContent(canvas.getGraphics());
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        return rgb[0];
    }
}
