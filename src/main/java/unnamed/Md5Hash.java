/*
 * Computes a 16-byte MD5 digest as a subclass of PaddedDigest. processBlock packs four input bytes
 * at a time into sixteen buffered words, and the sixteenth word triggers finalizeBlock.
 * finalizeBlock mixes the buffer into four state words and then clears it. processLength puts a
 * 64-bit length into words 14 and 15. writeDigest calls finish, writes the state out and resets,
 * so one instance can hash one message after another.
 */
package unnamed;

public final class Md5Hash
    extends PaddedDigest
{

    /**
     * The buffer must exist before reset() runs, because reset zeroes it by walking
     * blockWords.length.
     */
    public Md5Hash()
    {
        blockWords = new int[16];
        reset();
    }

    public final int getDigestLength()
    {
        return 16;
    }

    public final void processBlock(byte abyte0[], int i)
    {
        // Packs bytes i..i+3 least significant first, so 01 02 03 04 becomes 0x04030201. The masks
        // stop negative bytes from sign-extending. The increments change only the local i, so the
        // caller advances its own offset.
        blockWords[wordCount++] = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i++] & 0xff) << 24;
        // Compressing the block resets wordCount to 0, so between calls wordCount stays in 0..15.
        if(wordCount == 16)
            finalizeBlock();
    }

    public final void processLength(long l)
    {
        // With 15 words buffered, word 14 is already taken, so that block is compressed first and
        // the length goes into a zeroed block. With 14 or fewer words, the length shares the block
        // with the data.
        if(wordCount > 14)
            finalizeBlock();
        // The low half goes to word 14 and the high half to word 15; l = 0x100000010 gives 0x10
        // and 1. The block is not compressed here.
        blockWords[14] = (int)l & -1;
        blockWords[15] = (int)(l >>> 32);
    }

    /**
     * Writes i least significant byte first into j..j+3, so 0x12345678 becomes 78 56 34 12.
     */
    private static void writeIntLE(int i, byte abyte0[], int j)
    {
        abyte0[j] = (byte)i;
        abyte0[j + 1] = (byte)(i >>> 8);
        abyte0[j + 2] = (byte)(i >>> 16);
        abyte0[j + 3] = (byte)(i >>> 24);
    }

    /**
     * Needs 16 bytes of room from i. finish() runs before the state is read, and reset()
     * afterwards readies the object for a new message.
     */
    public final int writeDigest(byte abyte0[], int i)
    {
        finish();
        writeIntLE(stateA, abyte0, i);
        writeIntLE(stateB, abyte0, i + 4);
        writeIntLE(stateC, abyte0, i + 8);
        writeIntLE(stateD, abyte0, i + 12);
        reset();
        return 16;
    }

    public final void reset()
    {
        super.reset();
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;
        wordCount = 0;
        for(int i = 0; i != blockWords.length; i++)
            blockWords[i] = 0;

    }

    /**
     * Valid for j in 1..31, which covers every rotation used here (4 to 23);
     * rotateLeft(0x80000001, 1) is 3.
     */
    private static int rotateLeft(int i, int j)
    {
        return i << j | i >>> 32 - j;
    }

    /**
     * Each result bit comes from j where i is 1 and from k where i is 0; roundF(0xF0, 0xAA, 0x55)
     * = 0xA0 | 0x05 = 0xA5.
     */
    private static int roundF(int i, int j, int k)
    {
        return i & j | ~i & k;
    }

    /**
     * Same selection as roundF, but k is the selector: bits of i where k is 1, bits of j where k
     * is 0.
     */
    private static int roundG(int i, int j, int k)
    {
        return i & k | j & ~k;
    }

    private static int roundH(int i, int j, int k)
    {
        return i ^ j ^ k;
    }

    /**
     * Where k is 0 the result is ~j; where k is 1 it is j ^ i.
     */
    private static int roundI(int i, int j, int k)
    {
        return j ^ (i | ~k);
    }

    // MD5 compression of the 16 buffered words into the state
    public final void finalizeBlock()
    {
        // Works on copies, so the state changes only once, after all 64 steps. Each step adds a
        // round function of the other three values, one buffered word and a fixed constant, then
        // rotates and adds its neighbour. The four groups of 16 use roundF, roundG, roundH and
        // roundI in turn, each with its own word order and rotations.
        int i = stateA;
        int j = stateB;
        int k = stateC;
        int l = stateD;
        i = rotateLeft(i + roundF(j, k, l) + blockWords[0] - 680876936, 7) + j;
        l = rotateLeft(l + roundF(i, j, k) + blockWords[1] - 389564586, 12) + i;
        k = rotateLeft(k + roundF(l, i, j) + blockWords[2] + 606105819, 17) + l;
        j = rotateLeft(j + roundF(k, l, i) + blockWords[3] - 1044525330, 22) + k;
        i = rotateLeft(i + roundF(j, k, l) + blockWords[4] - 176418897, 7) + j;
        l = rotateLeft(l + roundF(i, j, k) + blockWords[5] + 1200080426, 12) + i;
        k = rotateLeft(k + roundF(l, i, j) + blockWords[6] - 1473231341, 17) + l;
        j = rotateLeft(j + roundF(k, l, i) + blockWords[7] - 45705983, 22) + k;
        i = rotateLeft(i + roundF(j, k, l) + blockWords[8] + 1770035416, 7) + j;
        l = rotateLeft(l + roundF(i, j, k) + blockWords[9] - 1958414417, 12) + i;
        k = rotateLeft(k + roundF(l, i, j) + blockWords[10] - 42063, 17) + l;
        j = rotateLeft(j + roundF(k, l, i) + blockWords[11] - 1990404162, 22) + k;
        i = rotateLeft(i + roundF(j, k, l) + blockWords[12] + 1804603682, 7) + j;
        l = rotateLeft(l + roundF(i, j, k) + blockWords[13] - 40341101, 12) + i;
        k = rotateLeft(k + roundF(l, i, j) + blockWords[14] - 1502002290, 17) + l;
        j = rotateLeft(j + roundF(k, l, i) + blockWords[15] + 1236535329, 22) + k;
        i = rotateLeft(i + roundG(j, k, l) + blockWords[1] - 165796510, 5) + j;
        l = rotateLeft(l + roundG(i, j, k) + blockWords[6] - 1069501632, 9) + i;
        k = rotateLeft(k + roundG(l, i, j) + blockWords[11] + 643717713, 14) + l;
        j = rotateLeft(j + roundG(k, l, i) + blockWords[0] - 373897302, 20) + k;
        i = rotateLeft(i + roundG(j, k, l) + blockWords[5] - 701558691, 5) + j;
        l = rotateLeft(l + roundG(i, j, k) + blockWords[10] + 38016083, 9) + i;
        k = rotateLeft(k + roundG(l, i, j) + blockWords[15] - 660478335, 14) + l;
        j = rotateLeft(j + roundG(k, l, i) + blockWords[4] - 405537848, 20) + k;
        i = rotateLeft(i + roundG(j, k, l) + blockWords[9] + 568446438, 5) + j;
        l = rotateLeft(l + roundG(i, j, k) + blockWords[14] - 1019803690, 9) + i;
        k = rotateLeft(k + roundG(l, i, j) + blockWords[3] - 187363961, 14) + l;
        j = rotateLeft(j + roundG(k, l, i) + blockWords[8] + 1163531501, 20) + k;
        i = rotateLeft(i + roundG(j, k, l) + blockWords[13] - 1444681467, 5) + j;
        l = rotateLeft(l + roundG(i, j, k) + blockWords[2] - 51403784, 9) + i;
        k = rotateLeft(k + roundG(l, i, j) + blockWords[7] + 1735328473, 14) + l;
        j = rotateLeft(j + roundG(k, l, i) + blockWords[12] - 1926607734, 20) + k;
        i = rotateLeft(i + roundH(j, k, l) + blockWords[5] - 378558, 4) + j;
        l = rotateLeft(l + roundH(i, j, k) + blockWords[8] - 2022574463, 11) + i;
        k = rotateLeft(k + roundH(l, i, j) + blockWords[11] + 1839030562, 16) + l;
        j = rotateLeft(j + roundH(k, l, i) + blockWords[14] - 35309556, 23) + k;
        i = rotateLeft(i + roundH(j, k, l) + blockWords[1] - 1530992060, 4) + j;
        l = rotateLeft(l + roundH(i, j, k) + blockWords[4] + 1272893353, 11) + i;
        k = rotateLeft(k + roundH(l, i, j) + blockWords[7] - 155497632, 16) + l;
        j = rotateLeft(j + roundH(k, l, i) + blockWords[10] - 1094730640, 23) + k;
        i = rotateLeft(i + roundH(j, k, l) + blockWords[13] + 681279174, 4) + j;
        l = rotateLeft(l + roundH(i, j, k) + blockWords[0] - 358537222, 11) + i;
        k = rotateLeft(k + roundH(l, i, j) + blockWords[3] - 722521979, 16) + l;
        j = rotateLeft(j + roundH(k, l, i) + blockWords[6] + 76029189, 23) + k;
        i = rotateLeft(i + roundH(j, k, l) + blockWords[9] - 640364487, 4) + j;
        l = rotateLeft(l + roundH(i, j, k) + blockWords[12] - 421815835, 11) + i;
        k = rotateLeft(k + roundH(l, i, j) + blockWords[15] + 530742520, 16) + l;
        j = rotateLeft(j + roundH(k, l, i) + blockWords[2] - 995338651, 23) + k;
        i = rotateLeft(i + roundI(j, k, l) + blockWords[0] - 198630844, 6) + j;
        l = rotateLeft(l + roundI(i, j, k) + blockWords[7] + 1126891415, 10) + i;
        k = rotateLeft(k + roundI(l, i, j) + blockWords[14] - 1416354905, 15) + l;
        j = rotateLeft(j + roundI(k, l, i) + blockWords[5] - 57434055, 21) + k;
        i = rotateLeft(i + roundI(j, k, l) + blockWords[12] + 1700485571, 6) + j;
        l = rotateLeft(l + roundI(i, j, k) + blockWords[3] - 1894986606, 10) + i;
        k = rotateLeft(k + roundI(l, i, j) + blockWords[10] - 1051523, 15) + l;
        j = rotateLeft(j + roundI(k, l, i) + blockWords[1] - 2054922799, 21) + k;
        i = rotateLeft(i + roundI(j, k, l) + blockWords[8] + 1873313359, 6) + j;
        l = rotateLeft(l + roundI(i, j, k) + blockWords[15] - 30611744, 10) + i;
        k = rotateLeft(k + roundI(l, i, j) + blockWords[6] - 1560198380, 15) + l;
        j = rotateLeft(j + roundI(k, l, i) + blockWords[13] + 1309151649, 21) + k;
        i = rotateLeft(i + roundI(j, k, l) + blockWords[4] - 145523070, 6) + j;
        l = rotateLeft(l + roundI(i, j, k) + blockWords[11] - 1120210379, 10) + i;
        k = rotateLeft(k + roundI(l, i, j) + blockWords[2] + 718787259, 15) + l;
        j = rotateLeft(j + roundI(k, l, i) + blockWords[9] - 343485551, 21) + k;
        // The int additions wrap modulo 2^32, as the arithmetic expects.
        stateA += i;
        stateB += j;
        stateC += k;
        stateD += l;
        // Zeroing the buffer leaves every word not written for the next block at zero, including
        // any between the data and the length.
        wordCount = 0;
        for(int i1 = 0; i1 != blockWords.length; i1++)
            blockWords[i1] = 0;

    }

    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    /**
     * Words of the block being filled; words 14 and 15 also receive the length.
     */
    private int blockWords[];
    private int wordCount;
}
