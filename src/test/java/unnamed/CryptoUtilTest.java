package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CryptoUtilTest {

    /**
     * The peer key exchange: each end agrees its static and ephemeral keys with the other's and
     * derives with (initiator, responder), as sendChallengeResponse and handleKeyConfirmation do.
     */
    @Test
    public void twoEndsDeriveOneKey() {
        Object[] clientStatic = CryptoUtil.generateKeyPair();
        Object[] clientEphemeral = CryptoUtil.generateKeyPair();
        Object[] peerStatic = CryptoUtil.generateKeyPair();
        Object[] peerEphemeral = CryptoUtil.generateKeyPair();
        CompositeId client = new CompositeId(15, 4711, (byte) 2);
        CompositeId peer = new CompositeId(15, 9, (byte) 0);

        byte[] clientKey = CryptoUtil.deriveKey(
                CryptoUtil.deriveSharedSecret((byte[]) clientEphemeral[0], (byte[]) peerEphemeral[1]),
                CryptoUtil.deriveSharedSecret((byte[]) clientStatic[0], (byte[]) peerStatic[1]),
                client, peer);
        byte[] peerKey = CryptoUtil.deriveKey(
                CryptoUtil.deriveSharedSecret((byte[]) peerEphemeral[0], (byte[]) clientEphemeral[1]),
                CryptoUtil.deriveSharedSecret((byte[]) peerStatic[0], (byte[]) clientStatic[1]),
                client, peer);

        assertNotNull(clientKey);
        assertEquals(16, clientKey.length);
        assertArrayEquals(clientKey, peerKey);
    }

    /** A profile encrypted with the built-in key is refused once one byte of it changes. */
    @Test
    public void tamperedPayloadIsRefused() {
        byte[] profile = "capabilities 32 64".getBytes();
        byte[] sealed = CryptoUtil.encrypt(CryptoUtil.key, profile);
        assertArrayEquals(profile, CryptoUtil.decrypt(CryptoUtil.key, sealed));

        sealed[sealed.length - 20] ^= 0x01;
        assertNull(CryptoUtil.decrypt(CryptoUtil.key, sealed));
    }
}
