package unnamed;

import java.util.Base64;

/**
 * Turns binary data into text-safe bytes and back: Base64 (RFC 4648), done by the host JVM's
 * java.util.Base64.
 */
public final class CodecEngine {

    public CodecEngine() {
    }

    /**
     * Base64 text of data, as bytes.
     */
    public static byte[] transform(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] encode(byte[] data) {
        return transform(data);
    }

    /**
     * The bytes that transform turned into the Base64 text given; throws IllegalArgumentException
     * on text that is not Base64.
     */
    public static byte[] decode(byte[] text) {
        return Base64.getDecoder().decode(text);
    }
}
