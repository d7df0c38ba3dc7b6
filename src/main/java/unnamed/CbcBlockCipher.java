package unnamed;

/**
 * Cipher block chaining over a block cipher. Initialised with a key alone (PayloadBytes), the
 * IV is all zero. The chaining value carries over from one processBlock to the next; reset()
 * returns it to the IV.
 */
public final class CbcBlockCipher implements BlockCipher {

    private BlockCipher cipher;
    private int blockSize;
    private byte[] iv;
    private byte[] cbcV;
    private byte[] cbcNextV;
    private boolean encrypting;

    public CbcBlockCipher(BlockCipher cipher) {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.iv = new byte[blockSize];
        this.cbcV = new byte[blockSize];
        this.cbcNextV = new byte[blockSize];
    }

    public final void init(boolean forEncryption, Key params) throws IllegalArgumentException {
        this.encrypting = forEncryption;
        for (int i = 0; i < iv.length; i++) {
            iv[i] = 0;
        }
        reset();
        cipher.init(forEncryption, params);
    }

    public final String getAlgorithmName() {
        return cipher.getAlgorithmName() + "/CBC";
    }

    public final int getBlockSize() {
        return blockSize;
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff)
            throws SyncException, IllegalStateException {
        if (inOff + blockSize > in.length) {
            throw new SyncException("input buffer too short");
        }
        if (encrypting) {
            for (int i = 0; i < blockSize; i++) {
                cbcV[i] ^= in[inOff + i];
            }
            int length = cipher.processBlock(cbcV, 0, out, outOff);
            System.arraycopy(out, outOff, cbcV, 0, blockSize);
            return length;
        }
        // in and out may be the same array, so the ciphertext is kept before it is overwritten
        System.arraycopy(in, inOff, cbcNextV, 0, blockSize);
        int length = cipher.processBlock(in, inOff, out, outOff);
        for (int i = 0; i < blockSize; i++) {
            out[outOff + i] ^= cbcV[i];
        }
        byte[] tmp = cbcV;
        cbcV = cbcNextV;
        cbcNextV = tmp;
        return length;
    }

    public final void reset() {
        System.arraycopy(iv, 0, cbcV, 0, iv.length);
        for (int i = 0; i < cbcNextV.length; i++) {
            cbcNextV[i] = 0;
        }
        cipher.reset();
    }
}
