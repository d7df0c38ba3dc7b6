package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: send & receive on the message list fetches the mail that arrived since (the relay does not poll here). */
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

    @Test
    public void sendAndReceiveFetchesWhatArrived() throws Exception {
        Thread.sleep(3000); // the sync of the program's start is over
        f.deliver("Since", "arrived after the start");
        Thread.sleep(1500);
        assertEquals(0, MailFixture.count(f.store().fetchMessages(null, 0, 0, true)));
        f.list().commandAction(UiCommands.sendAndReceiveCommand, f.list());
        assertEquals("Since", f.await(0, 1)[0].subject.trim());
    }
}
