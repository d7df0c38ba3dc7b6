package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Send & receive on the message list ends its wait when nothing is new, and fetches the mail that
 * arrived since (the relay does not poll here).
 */
public class SendReceiveTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("sendreceive", 600000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /** Sends and receives; returns the dialog's text once the wait is over. */
    private static String sendAndReceive() throws Exception {
        f.list().commandAction(UiCommands.sendAndReceiveCommand, f.list());
        long end = System.currentTimeMillis() + 10000;
        while (CommandCanvas.currentDialog() != null && Localizer.getString("pleaseWait").equals(CommandCanvas.currentDialog().title)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        String shown = CommandCanvas.currentDialog() == null ? null : CommandCanvas.currentDialog().title;
        CommandCanvas.clearDialogs();
        return shown;
    }

    @Test
    public void sendAndReceiveFetchesWhatArrived() throws Exception {
        Thread.sleep(3000); // the sync of the program's start is over
        // nothing new: the relay answers the check all the same, each time
        java.util.Hashtable name = new java.util.Hashtable();
        name.put("{0}", f.account.accountName);
        assertEquals(Localizer.getFormatted("accountUpToDate", name), sendAndReceive());
        assertEquals(Localizer.getFormatted("accountUpToDate", name), sendAndReceive());

        Thread.sleep(1500); // the relay has taken the client's results of that check, which make it look again
        f.deliver("Since", "arrived after the start");
        Thread.sleep(1500);
        assertEquals(0, MailFixture.count(f.store().fetchMessages(null, 0, 0, true)));
        f.list().commandAction(UiCommands.sendAndReceiveCommand, f.list());
        assertEquals("Since", f.await(0, 1)[0].subject.trim());
    }
}
