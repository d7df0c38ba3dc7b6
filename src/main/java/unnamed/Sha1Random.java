package unnamed;

import java.util.Random;

/**
 * A Random whose output comes from chained SHA-1 digests plus a counter, not from Random's own
 * generator.
 */
public final class Sha1Random extends Random {
  
  private long counter = 1L;
  private Sha1Digest sha1 = new Sha1Digest();
  private byte[] outputBlock = new byte[sha1.getDigestLength()];
  private byte[] intBuf = new byte[4];
  private byte[] longBuf = new byte[8];
  
  static
  {
    new Sha1Random();
  }
  
  public Sha1Random()
  {
    // A subclass's Random constructor can call the overridden setSeed before the fields below
    // exist. With seed 0, setSeed skips that call, so sha1 is never touched while still null.
    super(0L);
    setSeed(System.currentTimeMillis());
  }
  
  
  public static Sha1Random create()
  {
    return new Sha1Random();
  }
  
  private void update(byte[] data)
  {
    sha1.write(data, 0, data.length);
  }
  
  public final void fillBytes(byte[] out)
  {
    // write out the output
    int offset = 0;
    
    // writeDigest resets the digest. Each new block then hashes the counter and the previous
    // block.
    sha1.writeDigest(outputBlock, 0);
    
    for (int i = 0; i != out.length; i++)
    {
      if (offset == outputBlock.length)
      {
        byte[] data = longToBytes(counter++);
        sha1.write(data, 0, data.length);
        sha1.write(outputBlock, 0, outputBlock.length);
        sha1.writeDigest(outputBlock, 0);
        offset = 0;
      }
      out[i] = outputBlock[offset++];
    }
  
    // After output, the counter and the last block are absorbed, so the next call does not repeat
    // these bytes.
    byte[] data = longToBytes(counter++);
    sha1.write(data, 0, data.length);
    sha1.write(outputBlock, 0, outputBlock.length);
  }
  
  public final void setSeed(long seed)
  {
  	// A zero seed is ignored. Any other seed is added to the pending digest input rather than
  	// replacing it.
  	if (seed != 0)
  	{
      update(longToBytes(seed));      		
  	}
  }
  
  public final int nextInt() {
    fillBytes(intBuf);
    int result = 0;
    for(int i = 0; i < 4; i++) {
      result <<= 8;
      result += intBuf[i] & 0xff;
    }
    return result;
  }
  
  public final int next(int bits) {
    // Whole bytes are drawn, then masked: next(12) draws 2 bytes and keeps the low 12 bits.
    int byteCnt = (bits + 7) / 8;
    byte[] b = new byte[byteCnt];
    fillBytes(b);
    int result = 0;
    for (int i = 0; i < byteCnt; i++) {
      result <<= 8;
      result += b[i] & 0xff;
    }
    return result & (int) ((1L << bits) - 1);
  }
  
  /**
   * Little-endian into the shared longBuf; the returned array is overwritten by the next call.
   */
  private byte[] longToBytes(long val)
  {
    for (int i = 0; i != 8; i++)
    {
      longBuf[i] = (byte)val;
      val >>>= 8;
    }
    return longBuf;
  }
}
