package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.ClassRule;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * A wrong password ends in the error the code shows; Back then leaves the setup screen for the one it
 * came from, and the provider opened again takes the right password to the message list.
 */
public class SignInRetryTest {
    @ClassRule
    public static SignInFixture fx = new SignInFixture(false);

    /** Signs in, and the wrong password is refused with the 301 error, read as a user would before going on. */
    private static void refused(AccountSetupScreen s) throws InterruptedException {
        s.commandAction(UiCommands.signInCommand, s);
        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return CommandCanvas.currentDialog().title.equals(Localizer.errorMessage(StatusCode.codeThreeHundredOne));
            }
        }));
        Thread.sleep(1000); // read as a user would: the failed attempt's clean-up runs meanwhile
        CommandCanvas.clearDialogs();
    }

    @Test
    public void backAfterAWrongPasswordLetsTheRightOneIn() throws Exception {
        Displayable start = Z7Socrates.getCurrentDisplayable();
        AccountSetupScreen s = SignInFixture.setup(SignInFixture.provider("Test IMAP", 2));
        SignInFixture.type(s, 2, "alice");
        SignInFixture.type(s, 3, "wrong");
        refused(s);
        s.commandAction(UiCommands.backCommand, s);
        assertSame(start, Z7Socrates.getCurrentDisplayable());
        fx.signIn("secret");
    }

    /**
     * On the IMAP provisioning form a wrong password is refused and the right one, typed over it, signs in;
     * the log that the user can mail holds no password typed.
     */
    @Test
    public void provisioningFormLogsNoPassword() throws Exception {
        fx.mail.setUser("bob@localhost", "bob", "secret");
        IntObjectMap provider = SignInFixture.provider("Test IMAP", 2);
        provider.put(50, new Integer(3));
        AccountSetupScreen s = SignInFixture.setup(provider);
        SignInFixture.type(s, ResourceCodes.deltaCode4, "bob@localhost");
        SignInFixture.type(s, ResourceCodes.deltaCode7, "mistyped");
        SignInFixture.type(s, ResourceCodes.deltaCode13, "bob");
        refused(s);
        SignInFixture.type(s, ResourceCodes.deltaCode7, "secret");
        s.commandAction(UiCommands.signInCommand, s);
        assertTrue("password in the log", LogCanvas.lines.toString().indexOf("mistyped") < 0);
        fx.awaitMainCanvas();
    }
}
