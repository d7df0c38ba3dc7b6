package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * Exit: confirmed from the message list while the connection manager is reconnecting after
 * a lost link, the program closes its connection, stops the SMS trigger listener, does not connect
 * again, and exit is not held up by the reconnect.
 */
public class ExitTest {
    @Test
    public void exitWhileReconnectingClosesAndStops() throws Exception {
        // the SMS stand-in's ports on a free place, so that no other program's trigger port is met
        DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("sms.portOffset", String.valueOf(free.getLocalPort() - 4010));
        free.close();
        final MailFixture f = new MailFixture("exit", 60000);
        try {
            assertEquals(2, f.app.sessionManager.connectionState);
            // the link drops: the receiver thread starts reconnecting (first attempt after 3 s)
            Thread receiver = new Thread() {
                public void run() {
                    f.app.sessionManager.handleConnectionLost(TagConstant.category4Sub8);
                }
            };
            receiver.setDaemon(true);
            receiver.start();
            Thread.sleep(500);

            MessageListScreen list = f.list();
            list.commandAction(UiCommands.exitCommand, list);
            MessageDialog confirm = CommandCanvas.currentDialog();
            assertNotNull(confirm);
            long start = System.currentTimeMillis();
            confirm.onCommand(confirm.positiveCommand);
            assertTrue("exit was held up", System.currentTimeMillis() - start < 2000);

            receiver.join(8000);
            assertTrue("the reconnect went on after exit", !receiver.isAlive());
            assertEquals(3, f.app.sessionManager.connectionState);
            assertEquals(-1, f.app.sessionManager.connectedSince);
            // the SMS trigger port is free again: its listener was stopped
            int port = Integer.getInteger("sms.portOffset", 10000).intValue() + com.pelvitec.client.Z7Socrates.appConfig.retryCount;
            new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
        } finally {
            f.stop();
        }
    }
}
