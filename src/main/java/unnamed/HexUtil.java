package unnamed;

/**
 * Hex digits for URL encoding.
 */
public class HexUtil {

    private static final String DIGITS = "0123456789ABCDEF";

    /** Two upper-case hex digits of a byte value 0..255. */
    public static String toHex(int value) {
        return new StringBuffer(2).append(DIGITS.charAt((value >> 4) & 0x0F)).append(DIGITS.charAt(value & 0x0F)).toString();
    }
}
