package unnamed;

/**
 * Interface for a block cipher.
 */
public interface BlockCipher {

    /**
     * Initialize the cipher.
     */
    public void init(boolean forEncryption, Key params)
            throws IllegalArgumentException;

    /**
     * The name of the algorithm this cipher implements.
     */
    public String getAlgorithmName();

    /**
     * The block size for this cipher
     */
    public int getBlockSize();

    /**
     * Process a block of bytes from <code>in</code> putting the result
     * into <code>out</code>.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
            throws SyncException, IllegalStateException;

    /**
     * Reset the block cipher.
     */
    public void reset();
}
