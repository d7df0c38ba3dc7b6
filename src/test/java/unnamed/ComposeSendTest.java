/*
 * Drives the compose screen opened from the mail list and checks what arrives on the GreenMail
 * server: a plain mail, several TO addresses plus a CC, a refused address, a BCC copy and the
 * account signature. Each test writes through compose, fires the send command and then waits
 * through SendFixture for the recipient's mailbox to fill, all on one fixture started once for the
 * class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writing mail: compose from the message list and send; the relay stand-in sends
 * the outbox mail over SMTP and it reaches the recipients' mailboxes on the mail server.
 */
public class ComposeSendTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("compose", 60000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    private static ComposeScreen compose(String to, String subject, String body) {
        // Opens compose the way the user does, before SendFixture fills its fields.
        f.list().commandAction(MessageListScreen.composeCommand, f.list());
        return SendFixture.write(to, subject, body);
    }

    @Test
    public void aMailReachesOneAndSeveralRecipients() throws Exception {
        f.account.settings.signatureEnabled = false;
        // The sent folder's count is taken first so the wait below can ask for one more message
        // than before.
        int sent = MailFixture.count(f.store().fetchMessages(null, 0, 3, true));
        ComposeScreen screen = compose("bob@localhost", "Lunch", "At noon?");
        screen.commandAction(UiCommands.sendCommand, screen);
        MimeMessage lunch = SendFixture.await(f, "bob@localhost", 1)[0];
        assertEquals("Lunch", lunch.getSubject());
        assertEquals("alice@localhost", lunch.getFrom()[0].toString());
        assertTrue(SendFixture.body(lunch).startsWith("At noon?"));
        // the relay moves the sent mail from the outbox (folder position 1) to the sent folder (3)
        assertEquals("Lunch", f.await(3, sent + 1)[0].subject.trim());
        // Waits for the outbox to empty, so the next mail is not mixed up with this one.
        f.await(1, 0);

        // Two addresses in the TO field, each ended by a semicolon, and one address in field 2,
        // which the last assertion expects as the CC.
        screen = compose("carol@localhost; dave@localhost;", "Team", "Meeting at 3");
        ((EditableField) screen.getItemById(2)).setText("erin@localhost");
        screen.commandAction(UiCommands.sendCommand, screen);
        String[] team = { "carol@localhost", "dave@localhost", "erin@localhost" };
        for (int i = 0; i < team.length; i++) {
            assertEquals("Team", SendFixture.await(f, team[i], 1)[0].getSubject());
        }
        MimeMessage carol = SendFixture.await(f, "carol@localhost", 1)[0];
        assertEquals("erin@localhost", carol.getRecipients(Message.RecipientType.CC)[0].toString());
    }

    @Test
    public void anInvalidRecipientIsReportedAndNothingIsSent() throws Exception {
        // The outbox count before sending; it must be unchanged after the refused send.
        int outbox = MailFixture.count(f.store().fetchMessages(null, 0, 1, true));
        ComposeScreen screen = compose("hank@localhost;not an address", "Oops", "x");
        screen.commandAction(UiCommands.sendCommand, screen);
        assertEquals(Localizer.getString("checkEmail"), CommandCanvas.currentDialog().title);
        CommandCanvas.clearDialogs();
        assertEquals(outbox, MailFixture.count(f.store().fetchMessages(null, 0, 1, true)));
        Thread.sleep(1000);
        // hank is a valid address but shares the field with a bad one; after a second's wait the
        // server still has no user for it, so nothing was delivered.
        assertNull(f.mail.getUserManager().getUserByEmail("hank@localhost"));
    }

    @Test
    public void bccReachesItsRecipientUnseenByTheOthers() throws Exception {
        f.account.settings.signatureEnabled = false;
        ComposeScreen screen = compose("ivan@localhost", "Quiet", "psst");
        // The BCC command adds field 3, which is filled on the next line.
        screen.commandAction(UiCommands.addBccCommand, screen);
        ((EditableField) screen.getItemById(3)).setText("judy@localhost");
        screen.commandAction(UiCommands.sendCommand, screen);
        assertEquals("Quiet", SendFixture.await(f, "judy@localhost", 1)[0].getSubject());
        MimeMessage seen = SendFixture.await(f, "ivan@localhost", 1)[0];
        // ivan's copy carries no Bcc header, so judy stays hidden from him.
        assertNull(seen.getHeader("Bcc"));
    }

    @Test
    public void theSignatureIsAppendedWhenTheAccountSettingIsOn() throws Exception {
        f.account.settings.signatureEnabled = true;
        f.account.settings.signature = "-- sent from my phone";
        ComposeScreen screen = compose("gina@localhost", "Signed", "Hello");
        screen.commandAction(UiCommands.sendCommand, screen);
        assertTrue(SendFixture.body(SendFixture.await(f, "gina@localhost", 1)[0]).indexOf("-- sent from my phone") > 0);
        f.account.settings.signatureEnabled = false;
        screen = compose("gina@localhost", "Unsigned", "Hello");
        screen.commandAction(UiCommands.sendCommand, screen);
        // The second mail is the second message in gina's mailbox, hence a count of 2 and index 1;
        // the signature must be absent from it.
        assertTrue(SendFixture.body(SendFixture.await(f, "gina@localhost", 2)[1]).indexOf("-- sent from my phone") < 0);
    }
}
