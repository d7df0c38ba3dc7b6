package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * The program's own connection, provisioning and sign-in classes, as Z7Socrates.initialize joins them,
 * against the relay stand-in (stubs/relay) in-process and an in-process GreenMail IMAP server.
 */
public class RelayStandInTest {
    private static Z7Socrates app;
    private static RelayServer relay;
    private static GreenMail mail;

    @BeforeClass
    public static void start() throws Exception {
        mail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        mail.start();
        mail.setUser("alice@localhost", "alice", "secret");
        File providers = File.createTempFile("providers", ".properties");
        FileWriter w = new FileWriter(providers);
        w.write("provider.1=11=Test IMAP;10=2;39=1;50=1;46=[34=1]\n"
                + "server.1=imap;127.0.0.1;" + mail.getImap().getPort() + ";false;127.0.0.1;25;false\n");
        w.close();
        File state = File.createTempFile("relay-state", ".properties");
        state.delete();
        relay = RelayServer.start(0, providers, state);

        if (Z7Socrates.getInstance() == null || Z7Socrates.getInstance().syncManager == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
                    new File("Z7Socrates.jad").getAbsolutePath(), Z7Socrates.class.getName() });
        }
        long end = System.currentTimeMillis() + 20000;
        while ((Z7Socrates.getInstance() == null || Z7Socrates.getInstance().syncManager == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        app = Z7Socrates.getInstance();
        ClientConfig config = app.getStore().loadSettings();
        config.userName = "127.0.0.1";
        config.sequence = relay.getPort();
        app.getStore().saveSettings(config);
    }

    /** The relay stays up: the program's connection manager reconnects to it whenever its link drops. */
    @AfterClass
    public static void stop() {
        mail.stop();
    }

    /** A new registration: the client forgets the relay and connects afresh. */
    private static void registerAfresh() throws Exception {
        app.settings.setRelayInfo2(null, null);
        relink();
    }

    /**
     * Connects; over a link that is up, drops it and waits until the client has connected again by
     * itself, as after a lost connection.
     */
    private static void relink() throws Exception {
        if (app.sessionManager.connectionState != 2) {
            assertTrue(app.sessionManager.connect(false));
            return;
        }
        app.sessionManager.disconnect();
        long end = System.currentTimeMillis() + 20000;
        while (app.sessionManager.connectionState != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(2, app.sessionManager.connectionState);
    }

    /**
     * Registration adopts the address and key the relay gives; a later connect proves the key with the
     * challenge digest, keeps the address, and the relay serves it.
     */
    @Test
    public void registersThenReconnectsWithTheDigest() throws Exception {
        registerAfresh();
        CompositeId own = new CompositeId(app.settings.getRelayAddress());
        assertNotNull(app.settings.getEndpointInfo((byte) 0, null).publicKey);
        assertTrue(own.serial != 0);
        assertTrue(providerList() instanceof IntObjectMap);

        relink();
        assertEquals(own, app.settings.getRelayAddress());
        IntObjectMap reply = (IntObjectMap) providerList();
        assertEquals("Test IMAP", ((IntObjectMap) reply.getObjectList(36).get(0)).getString(11));
    }

    /** A client whose digest does not match its registration is not served. */
    @Test
    public void aWrongDigestIsRefused() throws Exception {
        registerAfresh();
        Profile relayProfile = app.settings.getEndpointInfo((byte) 0, null);
        relayProfile.publicKey = new byte[relayProfile.publicKey.length];
        app.settings.setRelayInfo2(app.settings.getRelayAddress(), relayProfile);
        relink();
        assertTrue(providerList() instanceof ClientException);
    }

    /**
     * The sign-in of AccountSetupScreen: service look-up, key exchange with the connector, then login,
     * checked against the mail server: a wrong password is refused with 301, the right one gives the
     * mail service.
     */
    @Test
    public void signInIsCheckedAgainstTheMailServer() throws Exception {
        registerAfresh();
        final CompositeId connector = (CompositeId) new Call() {
            void send(Object token) {
                app.syncManager.sendRequestWithId((byte) 1, token, (short) 2, "");
            }
        }.await();
        assertEquals(Task.TRUE_VALUE, new Call() {
            void send(Object token) {
                app.syncManager.registerDiffieHellman((byte) 1, token, connector);
            }
        }.await());

        ClientException refused = (ClientException) login(connector, "wrong");
        assertEquals(StatusCode.codeThreeHundredOne, refused.code);
        Object[] status = (Object[]) login(connector, "secret");
        assertTrue(((ObjectList) status[1]).contains(new Short((short) 256)));
    }

    private static Object login(final CompositeId connector, final String password) throws Exception {
        return new Call() {
            void send(Object token) {
                app.syncManager.sendMessage((byte) 1, token, connector, "", (short) 2, "alice", password,
                        "alice@localhost", 1, null, null, null, 1, false);
            }
        }.await();
    }

    private static Object providerList() throws Exception {
        return new Call() {
            void send(Object token) {
                app.syncManager.sendRequest((byte) 0, token, null);
            }
        }.await();
    }

    /** A task run by the program's scheduler that sends one request and waits for its result. */
    private abstract static class Call implements Task {
        private final StateHolder state = new StateHolder();
        private Object result;
        private boolean done;

        abstract void send(Object token) throws Exception;

        Object await() throws InterruptedException {
            state.token = Z7Socrates.nextId();
            TaskScheduler.getInstance().schedule(this);
            long end = System.currentTimeMillis() + 20000;
            synchronized (this) {
                while (!done && System.currentTimeMillis() < end) {
                    wait(200);
                }
            }
            assertTrue("no answer", done);
            return result;
        }

        public void run2() throws Exception {
            state.state = 2;
            send(state.token);
        }

        public synchronized void handle(Object value) {
            result = value;
            done = true;
            notifyAll();
        }

        public void cancel() {
        }

        public StateHolder getResult() {
            return state;
        }

        public int getStatus() {
            return 0;
        }
    }
}
