package unnamed;

public final class ByteUtils {

  /**
   * Builds only a local array, so no class state is set.
   */
  static
  {
    char[] urlDelimiters = 
    { 
      ';', '/', '?', ':', '@', '&', '=', '+', '$',
      ',', ' ', '<', '>', '#', '%', '"', '{', '}', '|',
      '\\', '^', '[', ']', '\''
    };
  }

    /**
     * Expects an even number of hex digits, in either case. "1F" gives {0x1F}. Odd length throws
     * StringIndexOutOfBoundsException, and non-hex characters give wrong bytes without an error.
     */
    public static byte[] hexToBytes(String hex)
    {
      if (hex == null)
      {
        return null;
      }

      hex = hex.toLowerCase();
      int len = hex.length();
      byte buf[] = new byte[len >> 1];
      for (int i = 0, j = 0; i < len;)
      {
        int f = 0;
        char ch = hex.charAt(i++);
        if (ch <= '9')
        {
          f = ch - '0';
        }
        else
        {
          f = ch - 'a' + 10;
        }

        buf[j] = (byte) (f << 4);
        ch = hex.charAt(i++);
        if (ch <= '9')
        {
          f = ch - '0';
        }
        else
        {
          f = ch - 'a' + 10;
        }

        // High nibble first, then the low one is added: "ff" gives 0xF0 + 15 = 0xFF, read as byte
        // -1.
        buf[j] += f;
        ++j;
      }

      return buf;
    }

  /**
   * Big-endian: {0x00, 0x00, 0x01, 0x02} reads as 258. writeInt is its inverse.
   */
  public static int readInt(byte[] buf, int offset) {
    return ((buf[offset++] & 0xFF) << 24) | ((buf[offset++] & 0xFF) << 16) | 
            ((buf[offset++] & 0xFF) << 8) | ((buf[offset] & 0xFF) << 0);
  }
  
  public static void writeInt(int val, byte[] buf, int offset) {
    buf[offset++] = (byte) ((val >>> 24) & 0xFF);
    buf[offset++] = (byte) ((val >>> 16) & 0xFF);
    buf[offset++] = (byte) ((val >>> 8) & 0xFF);
    buf[offset]   = (byte) ((val >>> 0) & 0xFF);
  }
  
}
