/*
 * Extends the packet protocol with a last-update timestamp and with factories that wrap streams
 * for the transport codecs. The packet reader's calls to onActivityReset and processPayload reach
 * the overrides here. Each of these, like resetStreams, refreshes the timestamp that
 * getLastUpdated reads under the same lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ConnectionSession extends PacketProtocol
{
    /**
     * Milliseconds since the epoch, written and read only while holding lock, so threads see a
     * consistent 64-bit value.
     */
    private long lastUpdated;
    private Object lock;

    public ConnectionSession(final DataOutputStream out, final DataInputStream in, final ClientSettingsManager clientSettings)
    {
        super(out, in, clientSettings);
        lastUpdated = System.currentTimeMillis();
        lock = new Object();
    }

    public final OutputStream createEncoder(final short codec, final byte[] cipherKey, final OutputStream src)
    {
        // Codec 32 wraps src for compression and codec 64 for encryption with cipherKey; any other
        // codec, or 64 with a null key, returns null, so callers must check the result.
        OutputStream compressingOutputBase = null;
        switch (codec)
        {
            case 32:
            {
                compressingOutputBase = StreamCompressor.compressingOutput(src);
                break;
            }
            case 64:
            {
                if (cipherKey == null)
                {
                    break;
                }
                compressingOutputBase = CryptoStreams.encryptStream(cipherKey, src);
                break;
            }
        }
        return compressingOutputBase;
    }

    public final InputStream createDecoder(final short codec, final byte[] cipherKey, final InputStream in)
    {
        // Mirrors createEncoder: the same codec numbers select decompression or decryption, and
        // the same cases yield null.
        InputStream decompressingInputBase = null;
        switch (codec)
        {
            case 32:
            {
                decompressingInputBase = StreamCompressor.decompressingInput(in);
                break;
            }
            case 64:
            {
                if (cipherKey == null)
                {
                    break;
                }
                decompressingInputBase = CryptoStreams.decryptStream(cipherKey, in);
                break;
            }
        }
        return decompressingInputBase;
    }

    public final void resetStreams(final DataOutputStream out, final DataInputStream in)
    {
        // Refreshes the timestamp before the base class swaps the streams.
        pollPending();
        super.resetStreams(out, in);
        PacketProtocol.log.info("Input/Output streams have be reset");
    }

    public final void pollPending()
    {
        synchronized (lock)
        {
            lastUpdated = System.currentTimeMillis();
        }
    }

    public final void onActivityReset()
    {
        pollPending();
        // Clears the inherited activity time after refreshing the update timestamp.
        lastActivityTime = 0L;
    }

    public final void processPayload(final DataInputStream in)
    {
        pollPending();
        // Runs the payload against the inherited currentHeader with a one-element array holding
        // TagConstant.zeroValue, then calls resetHeader before the next packet; in is null when
        // the packet had no body.
        processPacket(new TagConstant[] { TagConstant.zeroValue }, currentHeader, in);
        resetHeader();
    }

    public final long getLastUpdated()
    {
        synchronized (lock)
        {
            return lastUpdated;
        }
    }
}
