package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * The program's own connection, provisioning and sign-in classes, as Z7Socrates.initialize joins them,
 * against the relay stand-in (stubs/relay) in-process and an in-process GreenMail IMAP server
 * (SignInFixture).
 */
public class RelayStandInTest {
    @ClassRule
    public static final SignInFixture fixture = new SignInFixture(false);
    private static Z7Socrates app;

    @BeforeClass
    public static void start() {
        app = fixture.app;
    }

    /** A new registration: the client forgets the relay and connects afresh. */
    private static void registerAfresh() throws Exception {
        app.settings.setRelayInfo(null, null);
        relink();
    }

    /** Connects; a link that is up is dropped first. */
    private static void relink() throws Exception {
        drop();
        assertTrue(app.sessionManager.connect(false));
    }

    /** Drops a link that is up, and gives its receiver time to notice. */
    private static void drop() throws Exception {
        if (app.sessionManager.connectionState == 2) {
            app.sessionManager.disconnect();
            Thread.sleep(1000);
        }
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
        assertNotNull(((IntObjectMap) providerList()).getObjectList(36));
    }

    /** A client whose digest does not match its registration is not served. */
    @Test
    public void aWrongDigestIsRefused() throws Exception {
        registerAfresh();
        Profile relayProfile = app.settings.getEndpointInfo((byte) 0, null);
        relayProfile.publicKey = new byte[relayProfile.publicKey.length];
        app.settings.setRelayInfo(app.settings.getRelayAddress(), relayProfile);
        drop();
        // true when the client counts its digest as sent, false when the refusal came first
        app.sessionManager.connect(false);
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
}
