/*
 * Holds the buffers and counters shared between a compressor or decompressor state and its caller:
 * window with windowPos and availWindow describes input, and outBuffer with outPos and availOut
 * describes output. The init methods create the matching state object, the run methods return -2
 * until that has happened, and the end methods discard it again. copyPendingOut and readOut move
 * bytes between the deflate state and these buffers.
 */
package unnamed;

public final class ZStream
{
    public InflateState inflateState;
    public DeflateState deflateState;
    public byte[] window;
    public int windowPos;
    public int availWindow;
    public long totalOut;
    public byte[] outBuffer;
    public int outPos;
    public int availOut;
    public long bytesCopied;
    public String message;
    public Adler32 checksum;
    public long adler;
    
    public ZStream() {
        this.checksum = new Adler32();
    }
    
    public final int initInflate(final boolean b) {
        return this.initInflateWindow(15, b);
    }
    
    /**
     * When the flag is set, the window size 15 is passed to the state's init as -15.
     */
    private int initInflateWindow(final int n, final boolean b) {
        this.inflateState = new InflateState();
        return this.inflateState.init(this, b ? (-n) : n);
    }
    
    public final int inflate(final int n) {
        if (this.inflateState == null) {
            return -2;
        }
        return InflateState.inflate(this, n);
    }
    
    /**
     * Clears inflateState, so later inflate or inflateEnd calls return -2 until initInflate runs
     * again.
     */
    public final int inflateEnd() {
        if (this.inflateState == null) {
            return -2;
        }
        final int end = this.inflateState.end(this);
        this.inflateState = null;
        return end;
    }
    
    public final int initDeflate(final int n, final boolean b) {
        return this.initDeflateLevel(n, 15, b);
    }
    
    private int initDeflateLevel(final int n, final int n2, final boolean b) {
        this.deflateState = new DeflateState();
        return this.deflateState.init(this, n, b ? (-n2) : n2);
    }
    
    public final int deflate(final int n) {
        if (this.deflateState == null) {
            return -2;
        }
        return this.deflateState.deflate(this, n);
    }
    
    public final int deflateEnd() {
        if (this.deflateState == null) {
            return -2;
        }
        final int end = this.deflateState.end();
        this.deflateState = null;
        return end;
    }
    
    /**
     * Copies min(pendingCount, availOut) pending bytes, so 700 pending with 512 free copies 512
     * and leaves 188; deflateState must exist.
     */
    public final void copyPendingOut() {
        int n;
        if ((n = this.deflateState.pendingCount) > this.availOut) {
            n = this.availOut;
        }
        if (n == 0) {
            return;
        }
        if (this.deflateState.pendingOut.length <= this.deflateState.pendingOutPos || this.outBuffer.length <= this.outPos || this.deflateState.pendingOut.length < this.deflateState.pendingOutPos + n || this.outBuffer.length < this.outPos + n) {
            System.out.println(new StringBuffer().append(this.deflateState.pendingOut.length).append(", ").append(this.deflateState.pendingOutPos).append(", ").append(this.outBuffer.length).append(", ").append(this.outPos).append(", ").append(n).toString());
            System.out.println(new StringBuffer().append("avail_out=").append(this.availOut).toString());
        }
        System.arraycopy(this.deflateState.pendingOut, this.deflateState.pendingOutPos, this.outBuffer, this.outPos, n);
        this.outPos += n;
        this.deflateState.pendingOutPos += n;
        this.bytesCopied += n;
        this.availOut -= n;
        this.deflateState.pendingCount -= n;
        // Once the pending bytes are drained, the next ones start again at the front of
        // pendingOut.
        if (this.deflateState.pendingCount == 0) {
            this.deflateState.pendingOutPos = 0;
        }
    }
    
    /**
     * Takes up to n2 input bytes from the window into array at offset n; with 300 available and n2
     * 100 it copies 100 and leaves 200, and it returns 0 when the window is empty.
     */
    public final int readOut(final byte[] array, final int n, final int n2) {
        int n3;
        if ((n3 = this.availWindow) > n2) {
            n3 = n2;
        }
        if (n3 == 0) {
            return 0;
        }
        this.availWindow -= n3;
        // The running adler sum is updated over these bytes only when the deflate state's wrapMode
        // is 0.
        if (this.deflateState.wrapMode == 0) {
            this.adler = Adler32.update(this.adler, this.window, this.windowPos, n3);
        }
        System.arraycopy(this.window, this.windowPos, array, n, n3);
        this.windowPos += n3;
        this.totalOut += n3;
        return n3;
    }
    
    public final void release() {
        this.window = null;
        this.outBuffer = null;
        this.message = null;
        this.checksum = null;
    }
}
