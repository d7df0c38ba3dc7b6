/*
 * Turns a compressed input stream into readable bytes: read pulls up to bufferSize bytes at a time
 * into inBuffer, which is also the zStream input window, and runs inflate (or deflate when
 * deflating is set) into the caller's array. The constructor flag is passed on to initInflate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class InflaterStream extends FilterStream
{
    public int bufferSize = 512;
    public int flushMode = 0;
    public boolean deflating;
    public byte[] inBuffer = new byte[this.bufferSize];
    public ZStream zStream = new ZStream();
    public byte[] singleByte = new byte[1];
    public InputStream input = null;
    private boolean endOfInput = false;
    
    public InflaterStream(final InputStream inputStream) {
        this(inputStream, false);
    }
    
    public InflaterStream(final InputStream input, final boolean b) {
        super(input);
        this.input = input;
        this.zStream.initInflate(b);
        this.deflating = false;
        this.zStream.window = this.inBuffer;
        this.zStream.windowPos = 0;
        this.zStream.availWindow = 0;
    }
    
    public int read() throws IOException {
        return (this.read(this.singleByte, 0, 1) == -1) ? -1 : (this.singleByte[0] & 0xFF);
    }
    
    public int read(final byte[] array, final int n, final int n2) throws IOException {
        if (n2 == 0) {
            return 0;
        }
        this.zStream.outBuffer = array;
        this.zStream.outPos = n;
        this.zStream.availOut = n2;
        int n3;
        // Repeats until some output is written or a return is hit; because n2 is above zero, a
        // call gives at least one byte, -1 or an exception.
        do {
            // Refills only once the window is fully consumed; a -1 from the source marks end of
            // input and leaves the window empty.
            if (this.zStream.availWindow == 0 && !this.endOfInput) {
                this.zStream.windowPos = 0;
                this.zStream.availWindow = this.input.read(this.inBuffer, 0, this.bufferSize);
                if (this.zStream.availWindow == -1) {
                    this.zStream.availWindow = 0;
                    this.endOfInput = true;
                }
            }
            n3 = (this.deflating ? this.zStream.deflate(this.flushMode) : this.zStream.inflate(this.flushMode));
            // Once input has ended, a result of -5 is reported as end of stream; any result other
            // than 0 or 1 becomes an error carrying zStream.message.
            if (this.endOfInput && n3 == -5) {
                return -1;
            }
            if (n3 != 0 && n3 != 1) {
                throw new StoreException(new StringBuffer().append(this.deflating ? "de" : "in").append("flating: ").append(this.zStream.message).toString());
            }
            if ((this.endOfInput || n3 == 1) && this.zStream.availOut == n2) {
                return -1;
            }
        } while (this.zStream.availOut == n2 && n3 == 0);
        return n2 - this.zStream.availOut;
    }
    
    /**
     * Reads and discards at most 512 bytes per call, so skip(2000) skips up to 512, and returns
     * whatever reading a buffer of that size returns.
     */
    public long skip(final long n) throws IOException {
        int i = 512;
        if (n < 512L) {
            i = (int)n;
        }
        return this.read(new byte[i]);
    }
    
    public void close() throws IOException {
        this.input.close();
    }
}
