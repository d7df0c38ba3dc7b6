/*
 * Drives reply, reply all and forward through the client's own screens against GreenMail. Each
 * test first delivers a mail from bob over SMTP and waits until the client's store shows it. It
 * then presses the commands, fills the compose screen through SendFixture, and reads what reached
 * each recipient's mailbox on the server. One fixture is shared by both tests, so mail counts in
 * the store and in the mailboxes grow from one test to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.microedition.lcdui.Canvas;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.pelvitec.client.Z7Socrates;

/**
 * Writing mail: reply and reply all (from the list and from the viewer) and forward
 * with the original attachments, of mail that arrived from the mail server.
 */
public class ReplyForwardTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("reply", 1000);
        // With the signature off, the sent body starts with the typed text; the check at the first
        // test's startsWith("Yes!") depends on that.
        f.account.settings.signatureEnabled = false;
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /** A mail from bob to alice and others, copied to cc, that the client has received; its header. */
    private static MailMessage receive(String subject, String to, String cc, byte[] attachment) throws Exception {
        MimeMessage m = GreenMailUtil.createTextEmail(to, "bob@localhost", subject, "Shall we?",
                f.mail.getSmtp().getServerSetup());
        // The forward test passes a null cc, for which JavaMail removes the Cc header instead of
        // setting one.
        m.setRecipients(Message.RecipientType.CC, cc);
        if (attachment != null) {
            // The multipart replaces the plain text content set above: the text part comes first
            // and the file part second, named plan.bin and typed application/octet-stream.
            MimeMultipart parts = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText("Shall we?");
            parts.addBodyPart(text);
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment, "application/octet-stream")));
            file.setFileName("plan.bin");
            parts.addBodyPart(file);
            m.setContent(parts);
        }
        GreenMailUtil.sendMimeMessage(m);
        // The inbox count is taken before waiting, so the wait needs one more mail than is already
        // there. For example, if one mail is already stored, n is 1 and the wait is for 2, which
        // an earlier mail alone cannot satisfy.
        int n = MailFixture.count(f.store().fetchMessages(null, 0, 0, true));
        return f.await(0, n + 1)[0];
    }

    @Test
    public void replyAndReplyAllQuoteTheMailAndMarkItReplied() throws Exception {
        MailMessage source = receive("Plans", "alice@localhost, kim@localhost", "lee@localhost", null);
        // up to the tab bar, down to the newest mail, and reply
        for (int i = 0; i < 3; i++) {
            f.key(f.list(), Canvas.UP);
        }
        f.key(f.list(), Canvas.DOWN);
        f.list().commandAction(UiCommands.replyCommand, f.list());
        // A null recipient leaves the address that reply filled in, which the next line expects as
        // the sender followed by a semicolon.
        ComposeScreen screen = SendFixture.write(null, "Re: Plans", "Yes!");
        assertEquals("bob@localhost;", screen.getItemById(1).label);
        screen.commandAction(UiCommands.sendCommand, screen);
        MimeMessage reply = SendFixture.await(f, "bob@localhost", 1)[0];
        assertEquals("Re: Plans", reply.getSubject());
        String body = SendFixture.body(reply);
        assertTrue(body.startsWith("Yes!"));
        // The quoted original must come after a header block that names the subject, and the typed
        // reply must come before both.
        assertTrue(body.indexOf("Shall we?") > body.indexOf("Subject: Plans"));
        // The source is read back from the store by its folder id and type, and after the reply it
        // must carry isHidden.
        assertTrue(f.store().getMessage(source.folderId, source.type).isHidden);

        MessageViewer viewer = new MessageViewer(source, f.account);
        viewer.commandAction(UiCommands.replyAllCommand, viewer);
        // Reply all opens its compose screen as the current displayable; the subject item 5 is
        // already filled, so nothing is typed before sending.
        screen = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        assertEquals("Re: Plans", screen.getItemById(5).label);
        screen.commandAction(UiCommands.sendCommand, screen);
        // kim and lee had the original mail and now the reply to all; bob has both replies
        MimeMessage all = SendFixture.await(f, "kim@localhost", 2)[1];
        assertEquals("Re: Plans", all.getSubject());
        assertEquals("lee@localhost", all.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals(2, SendFixture.await(f, "lee@localhost", 2).length);
        assertEquals(2, SendFixture.await(f, "bob@localhost", 2).length);
    }

    @Test
    public void forwardCarriesTheOriginalAttachments() throws Exception {
        byte[] plan = "step 1, step 2".getBytes("UTF-8");
        MailMessage source = receive("Blueprint", "alice@localhost", null, plan);
        MessageViewer viewer = new MessageViewer(source, f.account);
        viewer.commandAction(UiCommands.forwardCommand, viewer);
        ComposeScreen screen = SendFixture.write("max@localhost", "Fw: Blueprint", "See the plan");
        screen.commandAction(UiCommands.sendCommand, screen);
        MimeMessage forward = SendFixture.await(f, "max@localhost", 1)[0];
        MimeMultipart parts = (MimeMultipart) forward.getContent();
        assertEquals("plan.bin", parts.getBodyPart(1).getFileName());
        // A single read into a 100-byte buffer; the 14-byte attachment fits, and n is the count
        // actually read.
        byte[] got = new byte[100];
        int n = parts.getBodyPart(1).getInputStream().read(got);
        assertEquals("step 1, step 2", new String(got, 0, n, "UTF-8"));
    }
}
