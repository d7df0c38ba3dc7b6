package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.pelvitec.client.Z7Socrates;

/**
 * Re-authentication: once the mail server no longer takes the stored password, the relay tells the
 * client at the account's next ping; the account shows the failed status and the re-authenticate
 * screen, which takes the new password and makes the account work again.
 */
public class ReauthenticateTest {
    @ClassRule
    public static SignInFixture fx = new SignInFixture(false);

    @Test
    public void theNewPasswordIsTakenAfterTheServerRefusesTheOldOne() throws Exception {
        final Account account = fx.signIn("secret");
        fx.mail.getUserManager().getUserByEmail("alice@localhost").setPassword("changed");
        account.pingEndpoint();

        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return Z7Socrates.getCurrentDisplayable() instanceof AccountSetupScreen;
            }
        }));
        assertEquals(4, account.status);
        AccountSetupScreen s = (AccountSetupScreen) Z7Socrates.getCurrentDisplayable();
        SignInFixture.type(s, 3, "changed");
        s.commandAction(UiCommands.okCommand, s);

        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return account.status == 3;
            }
        }));
        assertEquals("changed", fx.relayState("connector." + account.pingSender.serial + ".password"));
        GreenMailUtil.sendTextEmail("alice@localhost", "bob@localhost", "Again", "works", fx.mail.getSmtp().getServerSetup());
        assertTrue("no mail after the new password", SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return account.getMailStore().fetchMessages(null, 0, 0, true)[0] != null;
            }
        }));
    }
}
