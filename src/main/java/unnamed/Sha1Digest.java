package unnamed;

/**
 * SHA-1 with a 20-byte digest. processBlock takes one 4-byte word per call, and the sixteenth word
 * compresses the block.
 */
public final class Sha1Digest extends PaddedDigest {
  
  //
  // Additive constants for each round.
  //
  private static final int ROUND_A = 0x5a827999;
  private static final int ROUND_B = 0x6ed9eba1;
  private static final int ROUND_C = 0x8f1bbcdc;
  private static final int ROUND_D = 0xca62c1d6;
  
  //
  // registers
  //
  private int state0;
  private int state1;
  private int state2;
  private int state3;
  private int state4;
  
  //
  // The message schedule for the current 64-byte chunk, which was called
  // W(n) or Wn in the original Sha specification, is here called schedule[n].
  //
  private int[] schedule = new int[80];
  
  //
  // The index of the current word in the schedule array.
  //
  private int blockPos;

  public Sha1Digest() {
    reset();
  }
  
  public final int getDigestLength()
  {
    return 20;
  }
  
  //
  // Accept another 32-bit word of input.  Once sixteen words have been
  // collected, the block is processed.
  //
  public final void processBlock(byte[] in, int inOff)
  {
    // Reads four bytes big-endian, so in[inOff + 3] must exist.
    schedule[blockPos++] = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16)
        | ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);
    
    //
    // 64 bytes == 16 ints.
    //
    if (blockPos == 16)
    {
      finalizeBlock();
    }
  }
  
  private static void writeInt(int v, byte[] out, int outOff)
  {
    out[outOff] = (byte)(v >>> 24);
    out[outOff + 1] = (byte)(v >>> 16);
    out[outOff + 2] = (byte)(v >>> 8);
    out[outOff + 3] = (byte)v;
  }

  //
  // Finish out the schedule array for the current block.  This includes
  // the length count.
  //
  // The length count is a 64-bit count of the input length.
  //
  public final void processLength(long len)
  {
    //
    // If we're too far in to this block to add a long, finish it
    // and move on.
    //
    if (blockPos > 14)
    {
      finalizeBlock();
    }
    
    //
    // and the length of the original input.
    //
    schedule[14] = (int)(len >>> 32);
    // The (int) cast keeps the low 32 bits; the high half went into word 14.
    schedule[15] = (int)(len & 0xffffffff);
  }
  
  //
  // Finishes the hash, writes the 20-byte digest and resets.
  //
  public final int writeDigest(byte[] out, int outOff)
  {
    // The state must be final before it is written. The reset after it leaves the object ready for
    // a new message.
    finish();
    
    writeInt(state0, out, outOff);
    writeInt(state1, out, outOff + 4);
    writeInt(state2, out, outOff + 8);
    writeInt(state3, out, outOff + 12);
    writeInt(state4, out, outOff + 16);
    
    reset();
    
    return 20;
  }
  
  //
  // Reset the message digest to the same state as directly after construction.
  //
  public final void reset()
  {
    super.reset();
    
    // The standard SHA-1 initial hash values.
    state0 = 0x67452301;
    state1 = 0xefcdab89;
    state2 = 0x98badcfe;
    state3 = 0x10325476;
    state4 = 0xc3d2e1f0;
    
    blockPos = 0;
    
    // Clears all 80 words, since expansion writes words 16 to 79 as well.
    for (int i = 0; i != schedule.length; i++)
    {
      schedule[i] = 0;
    }
  }
  
  //
  // Boolean operations.
  //
  
  /**
   * Boolean operation F(B,C,D) = (((C ^ D) & B) ^ D)
   */
  private static int choose(int b, int c, int d) {
    return (b & c) | ((~b) & d);
  }
  
  /**
   * Boolean operation F(B,C,D) = (B ^ C ^ D)
   */
  private static int parity(int b, int c, int d) {
    return b ^ c ^ d;
  }
  
  /**
   * Boolean operation F(B,C,D) = ((B & C) | (B & D) | (C & D))
   */
  private static int majority(int b, int c, int d) {
    return (b & c) | (b & d) | (c & d);
  }
  
  /**
   * Rotate integer X left by N bits.
   */
  private static int rotateLeft(int x, int n) {
    // Callers use only n = 1, 5 and 30, so both shifts stay within 1 to 31.
    return (x << n) | (x >>> (32 - n));
  }
  
  //
  // Process one sixteen-word block.
  //
  public final void finalizeBlock()
  {
    int A, B, C, D, E;
    
    //
    // expand the sixteen 32-bit words into eighty 32-bit words.
    //
    for (int i = 16; i <= 79; i++) {
      // Must fill words 16 to 79 before the rounds, which read all 80.
      schedule[i] = rotateLeft(schedule[i - 3] ^ schedule[i - 8] 
          ^ schedule[i - 14] ^ schedule[i - 16], 1);
    }
    
    //
    // Set up the rounds.
    //
    A = state0;
    B = state1;
    C = state2;
    D = state3;
    E = state4;
    
    //
    // ... and stir.
    //

    for (int i = 0; i <= 19; i++) {
      // int addition wraps modulo 2^32, which is the arithmetic SHA-1 uses.
      int sum = rotateLeft(A, 5) + choose(B, C, D) + E 
          + schedule[i] + ROUND_A;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = sum;
    }
    
    for (int i = 20; i <= 39; i++) {
      int sum = rotateLeft(A, 5) + parity(B, C, D) + E 
          + schedule[i] + ROUND_B;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = sum;
    }
    
    for (int i = 40; i <= 59; i++) {
      int sum = rotateLeft(A, 5) + majority(B, C, D) + E 
          + schedule[i] + ROUND_C;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = sum;
    }
    
    for (int i = 60; i <= 79; i++) {
      int sum = rotateLeft(A, 5) + parity(B, C, D) + E 
          + schedule[i] + ROUND_D;
      E = D;
      D = C;
      C = rotateLeft(B, 30);
      B = A;
      A = sum;
    }
    
    //
    // Add the working variables into the state.
    //
    state0 += A;
    state1 += B;
    state2 += C;
    state3 += D;
    state4 += E;
    
    //
    // Reset the block offset.
    //
    blockPos = 0;
    
    //
    // Here we do a memset of the schedule.
    //
    for (int i = 0; i != schedule.length; i++) {
      schedule[i] = 0;
    }
  }
  
}
