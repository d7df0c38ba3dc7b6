package unnamed;

import static org.junit.Assert.assertEquals;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.pelvitec.client.Z7Socrates;

/**
 * Test helper for writing and sending mail on top of MailFixture (the program signed in at the relay
 * stand-in, GreenMail as the mail server): fills the compose screen the program shows and reads the
 * recipients' mailboxes on the mail server.
 */
class SendFixture {

    /** The compose screen on display, with recipients, subject and body typed in. */
    static ComposeScreen write(String to, String subject, String body) {
        ComposeScreen screen = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        if (to != null) {
            ((EditableField) screen.getItemById(1)).setText(to);
        }
        ((EditableField) screen.getItemById(5)).setText(subject);
        ((EditableField) screen.getItemById(6)).setText(body);
        screen.showNotify();
        return screen;
    }

    /** Waits until the mailbox of an address on the mail server holds n mails; returns them, oldest first. */
    static MimeMessage[] await(MailFixture f, String address, int n) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        java.util.List stored;
        do {
            Thread.sleep(200);
            GreenMailUser user = f.mail.getUserManager().getUserByEmail(address);
            stored = user == null ? new java.util.ArrayList()
                    : f.mail.getManagers().getImapHostManager().getInbox(user).getMessages();
        } while (stored.size() != n && System.currentTimeMillis() < end);
        assertEquals("mails to " + address, n, stored.size());
        MimeMessage[] out = new MimeMessage[n];
        for (int i = 0; i < n; i++) {
            out[i] = ((StoredMessage) stored.get(i)).getMimeMessage();
        }
        return out;
    }

    static String body(MimeMessage m) {
        return GreenMailUtil.getBody(m);
    }
}
