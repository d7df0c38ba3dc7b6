package unnamed;

/**
 * base implementation of padded message digests.
 */
public abstract class PaddedDigest
{
    /**
     * Blocks are one 4-byte word. processBlock is called each time the buffer fills.
     */
    private byte[]  buffer    = new byte[4];
    private int     bufferPos = 0;
    private long    byteCount;
    //--------------------------------------------
    //public methods
    //--------------------------------------------

    /**
     * process a single byte, may need blocking
     */
    public final void writeByte( byte in )
    {
        buffer[bufferPos++] = in;
        if(bufferPos == buffer.length){
            processBlock(buffer,0);
            bufferPos = 0;
        }
        // byteCount counts every byte, including padding written by finish().
        byteCount++;
    } //writeByte(byte)



    /**
     * process array of bytes
     */
    public final void write( byte[] in, int off, int offEnd )
    {
        // fill the current word
        while(bufferPos != 0 && offEnd>0) {
            writeByte(in[off]);
            off++;
            offEnd--;
        }
        // process whole words
        while(offEnd>buffer.length) {
            processBlock(in,off);
            off += buffer.length;
            offEnd -= buffer.length;
            // Whole words skip the buffer, so byteCount is advanced here directly.
            byteCount += buffer.length;
        }
        // collect any bytes not making up a word
        while(offEnd>0) {
            writeByte(in[off]);
            off++;
            offEnd--;
        }
    } //write(byte[],int,int)



    public final void finish()
    {
        // The length is taken before padding, because writeByte also increments byteCount. For
        // example, 5 bytes gives a bitLength of 40. After 0x80, bufferPos is 2, so two zero bytes
        // complete the word.
        long bitLength = (byteCount << 3);

        //
        // add the pad bytes.
        //
        writeByte((byte)0x80);
        while (bufferPos != 0){
            writeByte((byte)0);
        }

        processLength(bitLength);
        finalizeBlock();
    } //finish()



    /**
     * reset the chaining variables
     */
    public void reset()
    {
        byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++){
            buffer[i] = 0;
        }
    } //reset()



    //--------------------------------------------
    //abstract methods
    //--------------------------------------------

    /**
     * process word block to alter chain
     */
    public abstract void    processBlock( byte[] in, int inOffset );

    /**
     * process the bit length of the message.
     */
    public abstract void    processLength( long bitLength );

    /**
     * finalize the digest
     */
    public abstract void    finalizeBlock();

    /**
     * writeDigest result into out array
     */
    public abstract int writeDigest( byte[] out, int outOffset );

    /**
     * bytesize of message digest
     */
    public abstract int getDigestLength();

} //PaddedDigest
