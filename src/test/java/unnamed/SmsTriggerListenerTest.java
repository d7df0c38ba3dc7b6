/*
 * Starts an SMS trigger listener on a fixed port in the headless host and sends a text addressed
 * to number:port. It then polls every 20 ms, for up to five seconds, until the listener's trigger
 * is set; finally stops listening even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsTriggerListenerTest {
    @Test
    public void textSentToTheTriggerPortReachesTheListener() throws Exception {
        HostFixture.midlet();
        int port = 4987;
        SmsTriggerListener listener = new SmsTriggerListener(null, null, port);
        listener.startListening();
        try {
            assertTrue(CommonUtils.sendSms("+15550002:" + port, "wake up"));
            long end = System.currentTimeMillis() + 5000;
            while (listener.trigger == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertNotNull(listener.trigger);
        } finally {
            listener.stopListening();
        }
    }
}
