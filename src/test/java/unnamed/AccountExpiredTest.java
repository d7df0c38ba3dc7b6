package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import com.pelvitec.client.Z7Socrates;

/**
 * The account-expired notice: the relay answers an account whose subscription its settings
 * mark expired with the NACK of cause 67; the account goes offline, its tab shows "<name> has expired."
 * and OK moves on to the next tab, also from the first tab, while the other account stays online; the
 * mark ends with the account's first sync once the expiry is lifted.
 */
public class AccountExpiredTest {
    @Test
    public void expiredAccountIsNoticedOnItsTabAndOkMovesOn() throws Exception {
        ContactsFixture.start("");
        final Account bob = ContactsFixture.signIn("bob");
        Account alice = ContactsFixture.signIn("alice");
        MessageListScreen list = ContactsFixture.app.mainCanvas;
        Z7Socrates.showDisplayable(list);
        CommandCanvas.clearDialogs(); // the user closes the sign-in greeting
        key(list, Canvas.RIGHT); // from alice's tab to the contacts
        File settings = File.createTempFile("relay", ".properties");
        settings.deleteOnExit();
        FileWriter w = new FileWriter(settings);
        w.write("subscription.expired=bob\n");
        w.close();
        System.setProperty("relay.settings", settings.getPath());

        bob.pingEndpoint();
        assertTrue("bob not offline", SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return bob.offline && CommandCanvas.hasDialog();
            }
        }));
        assertEquals(6, bob.status);
        assertFalse(alice.offline);
        CommandCanvas.clearDialogs(); // the user closes the notice that bob's connection is down
        key(list, Canvas.LEFT);
        key(list, Canvas.LEFT); // bob's is the first tab: the same key again leads nowhere
        assertTrue("no notice", SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return CommandCanvas.hasDialog();
            }
        }));
        MessageDialog notice = CommandCanvas.currentDialog();
        assertEquals(bob.accountName + " " + Localizer.getString("accountExpired"), notice.title);

        notice.onCommand(notice.positiveCommand);
        list.repaint();
        Thread.sleep(500);
        assertSame("not on alice's tab", alice, ContactsFixture.app.appState.getCurrentAccount());
        assertFalse(CommandCanvas.hasDialog());

        // a mail comes for bob while he is expired; once the expiry is lifted, his sync ends the mark
        GreenMailUtil.sendTextEmail("bob@localhost", "alice@localhost", "Held", "back",
                ContactsFixture.mail.getSmtp().getServerSetup());
        w = new FileWriter(settings);
        w.write("subscription.expired=\n");
        w.close();
        bob.pingEndpoint();
        assertTrue("bob still marked expired", SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return !bob.offline;
            }
        }));
    }

    private static void key(MessageListScreen list, int gameAction) throws InterruptedException {
        list.keyPressed(list.getKeyCode(gameAction));
        for (int i = 0; i < 100 && list.pendingKey != 0; i++) {
            Thread.sleep(20);
        }
    }
}
