package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The SMS trigger and the new-mail notification: new mail arrives while the client is
 * off the relay; the relay sends its trigger through the SMS stand-in to the port the client registered
 * in its profile, the client's listener decodes it, and the client connects and syncs the mail, which
 * flags new mail and runs the account's notification (vibrate, as the host's device sees it). Once a client
 * is back on the relay, the poller of its closed connection no longer looks at the mailbox beside the new one.
 */
public class TriggerTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        // the SMS stand-in's ports on a free place, so that no other program's trigger port is met
        DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("sms.portOffset", String.valueOf(free.getLocalPort() - 4010));
        free.close();
        f = new MailFixture("trigger", 500);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    @Test
    public void triggerWakesTheClientWhichSyncsAndNotifies() throws Exception {
        f.account.settings.keepOnServer = true;
        f.account.settings.useSsl = true; // vibrate on new mail
        f.app.getStore().updateAccountData(f.account);
        final Device host = DeviceFactory.getDevice();
        final int[] vibrations = { 0 };
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations[0]++;
                        }
                        return m.invoke(host, args);
                    }
                }));
        // the profile with the trigger type and port, as after the sign-in
        f.app.getStore().syncAccounts();
        Thread.sleep(1000);
        // off the relay for good, so that only the trigger can bring the client back
        f.app.sessionManager.close();
        Thread.sleep(500);

        f.deliver("while away", "new mail");
        MailMessage[] rows;
        try {
            rows = f.await(0, 1);
            // the notification runs on its own thread after the sync
            for (long end = System.currentTimeMillis() + 5000; vibrations[0] == 0 && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
        } finally {
            DeviceFactory.setDevice(host);
        }
        assertEquals("while away", rows[0].subject.trim());
        assertNotNull(f.app.smsListener.trigger);
        assertTrue(f.app.smsListener.trigger.isCommandZero());
        assertEquals(2, f.app.sessionManager.connectionState);
        assertTrue("the new-mail flag was not taken by the notification", !f.account.hasNewMail);
        assertTrue("no vibration", vibrations[0] > 0);
    }

    @Test
    public void theClosedConnectionsPollerEndsWhenTheClientIsBack() throws Exception {
        f.app.sessionManager.disconnect();
        Thread.sleep(500);
        assertTrue(f.app.sessionManager.connect(false));
        f.list().commandAction(UiCommands.sendAndReceiveCommand, f.list());
        Thread.sleep(2000);
        int pollers = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            pollers += t.getName().equals("relay-mail-poll") ? 1 : 0;
        }
        assertEquals("the closed connection's poller still looks at the mailbox", 1, pollers);
    }
}
