package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Corporate (Outlook Web Access) sign-in from the setup screen of an OWA provider: the relay checks the
 * address given and answers it in full, which the login then carries; an unknown host is refused.
 */
public class OwaLoginTest {
    @ClassRule
    public static SignInFixture fx = new SignInFixture(false);

    @Test
    public void theCheckedAddressLeadsToTheSignIn() throws Exception {
        final AccountSetupScreen s = SignInFixture.setup(SignInFixture.provider("Corporate", 3));
        s.commandAction(UiCommands.nextCommand, s); // OWA info -> address
        SignInFixture.type(s, 20, "http://no-such-host.invalid");
        s.commandAction(UiCommands.nextCommand, s);
        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return CommandCanvas.currentDialog().title.equals(Localizer.errorMessage(StatusCode.codeHundredOne));
            }
        }));
        assertTrue(s.getItemById(20) != null); // still on the address screen

        SignInFixture.type(s, 20, "http://localhost");
        s.commandAction(UiCommands.nextCommand, s);
        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return Localizer.getString("owaCredentialsInfo").equals(s.getItemById(0).label);
            }
        }));
        s.commandAction(UiCommands.nextCommand, s); // -> user name and password
        SignInFixture.type(s, 2, "alice");
        SignInFixture.type(s, 3, "secret");
        s.commandAction(UiCommands.signInCommand, s);
        fx.awaitMainCanvas();
        assertEquals("http://localhost/owa", ((Account) fx.app.getStore().getAccounts().get(0)).ispLabel);
    }
}
