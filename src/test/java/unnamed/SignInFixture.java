package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.rules.ExternalResource;

import com.icegreen.greenmail.util.GreenMail;
import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * Test helper for the other ways in: GreenMail (IMAP and SMTP) and the relay stand-in in-process, with
 * its SMS centre and HTTP validation end on free ports (the SMS stand-in of the client finds the centre
 * through the same property), and the program in a headless host, started from a copy of the JAD; a
 * test class holds it as its @ClassRule.
 */
class SignInFixture extends ExternalResource {
    GreenMail mail;
    RelayServer relay;
    Z7Socrates app;
    File state;
    int httpPort;
    private final boolean validateMsisdn;

    /** validateMsisdn: the JAD's validate_msisdn; the JAD's relay_port is this relay's. */
    SignInFixture(boolean validateMsisdn) {
        this.validateMsisdn = validateMsisdn;
    }

    protected void before() throws Exception {
        DatagramSocket udp = new DatagramSocket(0);
        System.setProperty("sms.centrePort", String.valueOf(udp.getLocalPort()));
        udp.close();
        ServerSocket tcp = new ServerSocket(0);
        httpPort = tcp.getLocalPort();
        System.setProperty("validation.port", String.valueOf(httpPort));
        tcp.close();
        System.setProperty("relay.poll", "1000");
        RelayFixture started = new RelayFixture(new String[0], "signup=1;signup@localhost\n", String.valueOf(validateMsisdn));
        mail = started.mail;
        relay = started.relay;
        state = started.state;
        app = started.app;
    }

    protected void after() {
        mail.stop();
    }

    /** A brand setting of the strings resource changed for this run (the file stays as shipped). */
    static void brand(String key, String value) throws Exception {
        Localizer.getString(key);
        java.lang.reflect.Field table = Localizer.class.getDeclaredField("table");
        table.setAccessible(true);
        ((Hashtable) table.get(null)).put(key, value);
    }

    /** A provider entry as the relay's provider list gives it: label 11, type 10, mail server 34 (in 46). */
    static IntObjectMap provider(String label, int type) {
        IntObjectMap p = new IntObjectMap();
        p.put(11, label);
        p.put(10, new Integer(type));
        p.put(39, new Integer(1));
        p.put(50, new Integer(1));
        p.put(34, new Integer(1));
        IntObjectMap server = new IntObjectMap();
        server.put(34, new Integer(1));
        ObjectList servers = new ObjectList();
        servers.add(server);
        p.put(46, servers);
        return p;
    }

    /** The setup screen of a provider, on screen. */
    static AccountSetupScreen setup(IntObjectMap provider) {
        AccountSetupScreen s = new AccountSetupScreen(provider);
        Z7Socrates.showDisplayable(s);
        return s;
    }

    static void type(TabbedItemForm form, int item, String text) {
        form.getItemById(item).label = text;
    }

    /** Signs in on the credentials form of an IMAP provider; returns the new account. */
    Account signIn(String password) throws Exception {
        AccountSetupScreen s = setup(provider("Test IMAP", 2));
        type(s, 2, "alice");
        type(s, 3, password);
        s.commandAction(UiCommands.signInCommand, s);
        awaitMainCanvas();
        return (Account) app.getStore().getAccounts().get(0);
    }

    void awaitMainCanvas() throws InterruptedException {
        assertTrue("not signed in", await(new Condition() {
            boolean holds() {
                return Z7Socrates.getCurrentDisplayable() instanceof MessageListScreen
                        && app.getStore().getAccounts().size() > 0;
            }
        }));
    }

    /** A value of the relay's state file. */
    String relayState(String key) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(state);
        p.load(in);
        in.close();
        return p.getProperty(key);
    }

    abstract static class Condition {
        abstract boolean holds() throws Exception;
    }

    static boolean await(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(100);
        }
        return false;
    }
}
