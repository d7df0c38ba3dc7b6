package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks (no chaining, no padding). The key length follows the key given
 * (16, 24 or 32 bytes). The work is done by the host JVM's javax.crypto.
 */
public final class BlockCipherEngine implements BlockCipher {

    private static final int BLOCK_SIZE = 16;

    private Cipher cipher;

    public BlockCipherEngine() {
    }

    public final void init(boolean forEncryption, Key params) throws IllegalArgumentException {
        if (!(params instanceof PayloadBytes)) {
            throw new IllegalArgumentException("invalid parameter passed to AES init");
        }
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((PayloadBytes) params).bytes, "AES"));
        } catch (Exception e) {
            cipher = null;
            throw new IllegalArgumentException("AES init failed: " + e.getMessage());
        }
    }

    public final String getAlgorithmName() {
        return "AES";
    }

    public final int getBlockSize() {
        return BLOCK_SIZE;
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff)
            throws SyncException, IllegalStateException {
        if (cipher == null) {
            throw new IllegalStateException("AES engine not initialised");
        }
        if (inOff + BLOCK_SIZE > in.length) {
            throw new SyncException("input buffer too short");
        }
        if (outOff + BLOCK_SIZE > out.length) {
            throw new SyncException("output buffer too short");
        }
        try {
            return cipher.doFinal(in, inOff, BLOCK_SIZE, out, outOff);
        } catch (Exception e) {
            throw new IllegalStateException("AES failed: " + e.getMessage());
        }
    }

    /**
     * Blocks are independent, so there is no state to clear.
     */
    public final void reset() {
    }
}
