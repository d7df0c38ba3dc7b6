/*
 * Computes the Adler-32 checksum from RFC 1950 over a byte range, continuing from an earlier
 * checksum so that data can be fed in over several calls.
 */
package unnamed;

/**
 * RFC 1950. ZLIB Compressed Data Format Specification version 3.3
 *
 */
public final class Adler32
{
	private static final long BASE = 65521L; /* largest prime smaller than 65536 */
	
    /**
     * Splits crc into s1 (low 16 bits) and s2 (high 16 bits), adds each byte to s1 and each new s1
     * to s2, then joins them again; from crc 1, the single byte 97 gives s1 = 98 and s2 = 98, so
     * the result is 98 * 65536 + 98.
     */
    public static long update( long crc, byte[] buf, int offset, int length )
    {
    	// A null buffer returns 1, the checksum of no data, whatever crc was passed.
    	if (buf == null)
    	{
            return 1L;
        }
    	
    	long s1 = crc & 0xffff;
        long s2 = (crc >> 16) & 0xffff;
        
        while (length > 0) {
            // process at most NMAX bytes before reducing the sums
            int k = length < 5552/*NMAX*/ ? length : 5552/*NMAX*/;
            length -= k;
            // Sixteen bytes are handled per pass; the do-while below takes whatever is left of the
            // chunk.
            while (k >= 16) {
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	s1 += (buf[offset++] & 0xff); s2 += s1;
            	
            	k -= 16;
            }
            if (k != 0) 
            {
            	do
                {
                	s1 += (buf[offset++] & 0xff);
                	s2 += s1;
                }
            	while (--k != 0);
            }
            s1 %= BASE;
            s2 %= BASE;
        }
        return (s2 << 16) | s1;
    } //update(long,byte[],int,int)
}
