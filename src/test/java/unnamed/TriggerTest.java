package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMS trigger (job 9) and the new-mail notification (job 10): new mail arrives while the client is
 * off the relay; the relay sends its trigger through the SMS stand-in to the port the client registered
 * in its profile, the client's listener decodes it, and the client connects and syncs the mail, which
 * flags new mail and runs the account's notification.
 */
public class TriggerTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("trigger", 500);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    @Test
    public void triggerWakesTheClientWhichSyncsAndNotifies() throws Exception {
        f.account.settings.keepOnServer = true;
        f.account.settings.notifications = true;
        f.app.getStore().updateAccountData(f.account);
        // the profile with the trigger type and port, as after the sign-in
        f.app.getStore().syncAccounts();
        Thread.sleep(1000);
        // off the relay for good, so that only the trigger can bring the client back
        f.app.sessionManager.close();
        Thread.sleep(500);

        f.deliver("while away", "new mail");
        MailMessage[] rows = f.await(0, 1);
        assertEquals("while away", rows[0].subject.trim());
        assertNotNull(f.app.smsListener.trigger);
        assertTrue(f.app.smsListener.trigger.isCommandZero());
        assertEquals(2, f.app.sessionManager.connectionState);
        assertTrue("the new-mail flag was not taken by the notification", !f.account.hasNewMail);
    }
}
