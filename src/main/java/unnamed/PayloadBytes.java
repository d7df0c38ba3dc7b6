/*
 * Holds its own copy of a byte payload, so later writes to the caller's array don't reach it.
 */
package unnamed;

public final class PayloadBytes implements Key{

    public byte[] bytes;
    
    public PayloadBytes(byte [] payload) {
        this(payload, 0, payload.length);
    }
    
    private PayloadBytes(byte[] source, int offset, int length) {
        bytes = new byte[length];
        System.arraycopy(source, offset, bytes, 0, length);
    }
}
