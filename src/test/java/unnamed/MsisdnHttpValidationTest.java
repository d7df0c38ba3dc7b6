package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * MSISDN validation over HTTP, with the brand's protocol changed to http (the shipped brand has sms),
 * its URL pointing at the relay's validation end, and the JAD asking for the number: the landing page
 * sends the number with the validation code; the relay decodes the code to this client and answers its
 * number, which the phone form shows and registration keeps. The start-up check (Z7Socrates.perform with
 * general.msisdn_validation_at_startup = 1) asks the same way and gets the same number. A client that
 * sends no number, and of which the relay knows none, gets the number the network reports.
 */
public class MsisdnHttpValidationTest {
    @ClassRule
    public static SignInFixture fx = new SignInFixture(true);

    @BeforeClass
    public static void start() throws Exception {
        SignInFixture.brand("general.msisdn_validation_protocol", "http");
        SignInFixture.brand("general.msisdn_validation_url", "http://127.0.0.1:" + fx.httpPort + "/validate?code=");
        File settings = File.createTempFile("relay", ".properties");
        FileWriter w = new FileWriter(settings);
        w.write("validation.msisdn=5550100\n");
        w.close();
        System.setProperty("relay.settings", settings.getPath());
    }

    @Test
    public void theLandingPageGetsTheNumberFromTheRelay() throws Exception {
        assertTrue(fx.app.sessionManager.connect(false));
        assertEquals("5550100", fx.app.validate("http", null));
        LandingFlow flow = new LandingFlow(fx.app);
        flow.advance();
        flow.commandAction(UiCommands.acceptCommand, null); // licence
        flow.commandAction(UiCommands.okCommand, null); // disclaimer -> landing page
        assertEquals(6, flow.state);
        flow.commandAction(UiCommands.okCommand, null); // -> the number to check
        final SetupForm check = (SetupForm) Z7Socrates.getCurrentDisplayable();
        SignInFixture.type(check, 2, "5550123");
        flow.commandAction(UiCommands.okCommand, null);

        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                SetupForm phone = (SetupForm) Z7Socrates.getCurrentDisplayable();
                return phone != check && "5550123".equals(phone.getItemOffset(2));
            }
        }));
        flow.commandAction(UiCommands.nextCommand, null);
        assertEquals("5550123", fx.app.getStore().loadSettings().serverUrl);

        assertEquals("5550123", fx.app.validate("http", null));
    }
}
