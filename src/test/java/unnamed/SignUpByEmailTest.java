package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Sign-up by e-mail from the setup screen of a work provider: an address the form refuses is not
 * sent; a good one makes the relay send the sign-up mail through the mail server to that mailbox; then
 * the user signs in.
 */
public class SignUpByEmailTest {
    @ClassRule
    public static SignInFixture fx = new SignInFixture(false);

    @BeforeClass
    public static void start() throws Exception {
        fx.mail.setUser("bob@localhost", "bob", "secret");
    }

    @Test
    public void signUpMailArrivesThenTheUserSignsIn() throws Exception {
        final AccountSetupScreen s = SignInFixture.setup(SignInFixture.provider("Work", 0));
        s.commandAction(UiCommands.nextCommand, s); // "choose your provider": sign up
        SignInFixture.type(s, 2, "bob at localhost");
        s.commandAction(UiCommands.nextCommand, s);
        SignInFixture.type(s, 2, "bob@localhost");
        s.commandAction(UiCommands.nextCommand, s);

        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                return Z7Socrates.getCurrentDisplayable() instanceof TextViewer;
            }
        }));
        MimeMessage[] received = fx.mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("bob@localhost", received[0].getAllRecipients()[0].toString());

        s.commandAction(UiCommands.nextCommand, s); // mail sent -> ready to sign in
        s.commandAction(UiCommands.nextCommand, s); // ready -> enter your credentials
        s.commandAction(UiCommands.nextCommand, s); // -> the details form
        SignInFixture.type(s, 1, "bob");
        SignInFixture.type(s, 2, "secret");
        SignInFixture.type(s, 3, "localhost");
        s.commandAction(UiCommands.signInCommand, s);
        fx.awaitMainCanvas();
    }
}
