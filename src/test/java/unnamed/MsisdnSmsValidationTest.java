package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * MSISDN validation by SMS, as the shipped brand sets it (general.msisdn_validation_protocol = sms): a
 * sign-in sends the validation SMS through the SMS stand-in to the validation number; the relay, as SMS
 * centre, decodes its code back to this client's address.
 */
public class MsisdnSmsValidationTest {
    @ClassRule
    public static SignInFixture fx = new SignInFixture(false);

    @Test
    public void theSignInValidatesTheNumberOfThisClient() throws Exception {
        fx.signIn("secret");
        final String key = "client." + fx.app.settings.getRelayAddress().serial + ".validated";
        assertTrue(SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() throws Exception {
                return "sms".equals(fx.relayState(key));
            }
        }));
    }
}
