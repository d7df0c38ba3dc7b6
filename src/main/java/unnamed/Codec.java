/*
 * Passes strings and byte arrays through CodecEngine's static transform, encode and decode
 * methods. transform converts text to bytes and back with the platform default charset, so its
 * output depends on that charset.
 */
package unnamed;

public final class Codec {
    private static CodecEngine engine = null;

    /**
     * Null passes straight through as null; an empty string still goes through the engine.
     */
    public static final String transform(String plainText) {
        if (plainText == null) {
            return null;
        }
        else {
            return transformBytesToString(plainText.getBytes());
        }
    }

    private static String transformBytesToString(byte[] plainBytes) {
        if (engine == null) {
            engine = new CodecEngine();
        }
        byte[] encoded = CodecEngine.transform(plainBytes);
        return new String(encoded);
    }

    public static byte[] encode(byte[] plainBytes) {
        if (engine == null) {
            engine = new CodecEngine();
        }
        return CodecEngine.encode(plainBytes);
    }

    /**
     * The decoding side of encode and transform: text bytes back to the bytes they were made from.
     */
    public static byte[] transformBytes(byte[] encodedBytes) {
        return CodecEngine.decode(encodedBytes);
    }
}
