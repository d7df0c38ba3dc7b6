package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The inflate side of ZStream: decompresses zlib data (raw deflate data when windowBits is
 * negative) from ZStream's input into its output buffer. The decompression itself is done by the
 * host JVM's java.util.zip.Inflater. Return codes follow zlib: 0 OK, 1 STREAM_END, -2 STREAM_ERROR,
 * -3 DATA_ERROR, -5 BUF_ERROR (no progress possible).
 */
public final class InflateState {

    private Inflater inflater;

    public InflateState() {
    }

    public final int init(ZStream z, int windowBits) {
        z.message = null;
        z.totalOut = 0;
        z.bytesCopied = 0;
        inflater = new Inflater(windowBits < 0);
        return 0;
    }

    /**
     * Inflates as much of the pending input as fits into the free output space.
     */
    public static int inflate(ZStream z, int flush) {
        InflateState state = z.inflateState;
        if (state == null || state.inflater == null || z.outBuffer == null
                || (z.window == null && z.availWindow != 0)) {
            return -2;
        }
        Inflater inflater = state.inflater;
        if (inflater.finished()) {
            return 1;
        }
        int consumed = 0;
        int produced;
        try {
            if (z.availWindow > 0) {
                // The input is handed over again on every call; what the inflater leaves is still
                // the caller's.
                inflater.setInput(z.window, z.windowPos, z.availWindow);
            }
            produced = inflater.inflate(z.outBuffer, z.outPos, z.availOut);
            if (z.availWindow > 0) {
                consumed = z.availWindow - inflater.getRemaining();
            }
        } catch (DataFormatException e) {
            z.message = e.getMessage();
            return -3;
        }
        z.windowPos += consumed;
        z.availWindow -= consumed;
        z.totalOut += consumed;
        z.outPos += produced;
        z.availOut -= produced;
        z.bytesCopied += produced;
        z.adler = inflater.getAdler();
        if (inflater.needsDictionary()) {
            z.message = "need dictionary";
            return -3;
        }
        if (inflater.finished()) {
            return 1;
        }
        if (consumed == 0 && produced == 0) {
            return -5;
        }
        return 0;
    }

    public final int end(ZStream z) {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
        return 0;
    }
}
