package unnamed;

import java.util.zip.Deflater;

/**
 * The deflate side of ZStream: compresses ZStream's input into zlib data (raw deflate data when
 * windowBits is negative). The compression itself is done by the host JVM's
 * java.util.zip.Deflater; its output waits in pendingOut until ZStream.copyPendingOut moves it to
 * the caller's buffer. Return codes follow zlib: 0 OK, 1 STREAM_END (after flush 4, FINISH, once
 * all output is out), -2 STREAM_ERROR.
 */
public final class DeflateState {

    private static final int FINISH = 4;

    /** 0 = zlib header and Adler-32 trailer, 1 = raw deflate data. */
    public int wrapMode;
    public int pendingCount;
    public byte[] pendingOut;
    public int pendingOutPos;

    private Deflater deflater;

    public DeflateState() {
    }

    public final int init(ZStream z, int level, int windowBits) {
        if (level < -1 || level > 9) {
            return -2;
        }
        wrapMode = windowBits < 0 ? 1 : 0;
        deflater = new Deflater(level, wrapMode != 0);
        pendingOut = new byte[4096];
        pendingCount = 0;
        pendingOutPos = 0;
        z.message = null;
        z.totalOut = 0;
        z.bytesCopied = 0;
        z.adler = Adler32.update(0, null, 0, 0);
        return 0;
    }

    /**
     * Takes all pending input, and moves compressed output to ZStream's buffer until that is full
     * or the compressor needs more input. With flush 4 the stream is finished.
     */
    public final int deflate(ZStream z, int flush) {
        if (deflater == null || z.outBuffer == null || (z.window == null && z.availWindow != 0)) {
            return -2;
        }
        if (z.availWindow > 0) {
            byte[] input = new byte[z.availWindow];
            z.readOut(input, 0, input.length);
            deflater.setInput(input);
        }
        if (flush == FINISH) {
            deflater.finish();
        }
        while (true) {
            z.copyPendingOut();
            if (pendingCount > 0) {
                // the caller's buffer is full; it calls again with fresh space
                return 0;
            }
            if (deflater.finished()) {
                return 1;
            }
            int n = deflater.deflate(pendingOut, 0, pendingOut.length);
            if (n == 0 && deflater.needsInput() && flush != FINISH) {
                return 0;
            }
            pendingCount = n;
            pendingOutPos = 0;
        }
    }

    public final int end() {
        if (deflater != null) {
            deflater.end();
            deflater = null;
        }
        return 0;
    }
}
