package unnamed;

/**
 * Feeds a byte stream through a block cipher in whole blocks. Each complete block is processed
 * and written out at once; nothing is padded. doFinal checks that no partial block is left and
 * resets the cipher.
 */
public final class CipherEngine {

    private BlockCipher cipher;
    private byte[] buf;
    private int bufOff;

    public CipherEngine(BlockCipher cipher) {
        this.cipher = cipher;
        this.buf = new byte[cipher.getBlockSize()];
        this.bufOff = 0;
    }

    public final void init(boolean forEncryption, Key params) throws IllegalArgumentException {
        bufOff = 0;
        cipher.init(forEncryption, params);
    }

    /**
     * Returns the number of bytes written to out.
     */
    public final int processBlock(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws SyncException {
        int written = 0;
        while (len > 0) {
            int n = Math.min(len, buf.length - bufOff);
            System.arraycopy(in, inOff, buf, bufOff, n);
            bufOff += n;
            inOff += n;
            len -= n;
            if (bufOff == buf.length) {
                written += cipher.processBlock(buf, 0, out, outOff + written);
                bufOff = 0;
            }
        }
        return written;
    }

    /**
     * Writes nothing, since every complete block has already gone out; fails on a partial block.
     */
    public final int doFinal(byte[] out, int outOff) throws SyncException {
        try {
            if (bufOff != 0) {
                throw new SyncException("data not block size aligned");
            }
            return 0;
        } finally {
            bufOff = 0;
            cipher.reset();
        }
    }
}
