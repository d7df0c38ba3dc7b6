/*
 * Decrypts a block-cipher stream in CBC mode, 16 bytes at a time, and serves plaintext from a
 * single block buffer. fillBuffer reads and decrypts until at least one unread plaintext byte
 * exists, and it skips the first 16 plaintext bytes of the stream. When the source reports no more
 * bytes available, fillBuffer finishes the cipher, strips the padding and marks the stream done.
 * The read methods and available serve bytes between pos and plaintextValid and call fillBuffer
 * only when that range is empty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends InputStream
{
    private DataInputStream in;
    private CipherEngine decrypter;
    private byte[] rawBlock;
    private byte[] plainBlock;
    private boolean firstBlock;
    private int pos;
    private int plaintextValid;
    private boolean done;
    /**
     * Counts ciphertext bytes consumed; the bulk read prints it when it reaches the end.
     */
    public int totalBytesRead;

    public DecryptingInputStream(final byte[] key, final InputStream in) throws Exception
    {
        rawBlock = new byte[16];
        plainBlock = new byte[16];
        firstBlock = true;
        pos = 0;
        plaintextValid = 0;
        done = false;
        totalBytesRead = 0;
        if (in instanceof DataInputStream)
        {
            this.in = (DataInputStream)in;
        }
        else
        {
            this.in = new DataInputStream(in);
        }
        final PayloadBytes params = new PayloadBytes(key);
        decrypter = new CipherEngine(new CbcBlockCipher(new BlockCipherEngine()));
        // The false argument sets the engine up for decryption with the given key.
        decrypter.init(false, params);
    }

    public final int available() throws IOException
    {
        final int avail = plaintextValid - pos;
        // Reports one byte when the block is used up but the end is not reached, so callers
        // polling available keep reading even though no plaintext is buffered yet.
        if (avail == 0 && !done) return 1;
        return avail;
    }

    public final int read() throws IOException
    {
        if (pos == plaintextValid)
        {
            if (done)
            {
                return -1;
            }
            fillBuffer();
            // fillBuffer can leave nothing unread, for example when padding filled the whole final
            // block, so this case also ends the stream.
            if (pos == plaintextValid)
            {
                return -1;
            }
        }
        return plainBlock[pos++] & 0xFF;
    }

    public final int read(final byte[] dst, final int offset, final int len) throws IOException
    {
        if (pos == plaintextValid)
        {
            if (done)
            {
                System.out.println("Total bytes read = " + totalBytesRead);
                return -1;
            }
            fillBuffer();
        }
        // Copies at most what remains in the current block, so one call never returns more than 16
        // bytes even when len is larger.
        final int actual = Math.min(len, plaintextValid - pos);
        System.arraycopy(plainBlock, pos, dst, offset, actual);
        pos += actual;
        return actual;
    }

    public final void close() throws IOException
    {
        in.close();
    }

    private void fillBuffer() throws IOException
    {
        pos = 0;
        plaintextValid = 0;
        // The first decrypted block of the stream is discarded
        if (firstBlock)
        {
            firstBlock = false;
            // Starting pos at 16 marks the whole first plaintext block as already consumed.
            pos = 16;
        }
        boolean hitEOF = false;
        while (plaintextValid == 0)
        {
            try
            {
                in.readFully(rawBlock);
                totalBytesRead += rawBlock.length;
            }
            catch (EOFException eof)
            {
                throw new IOException("missing padding");
            }
            // End of ciphertext is taken to be reached when the source reports zero available
            // bytes after a block; that block is then followed by doFinal.
            hitEOF = (in.available() == 0);
            try
            {
                plaintextValid += decrypter.processBlock(rawBlock, 0, 16, plainBlock, plaintextValid);
                if (hitEOF)
                {
                    plaintextValid += decrypter.doFinal(plainBlock, plaintextValid);
                }
            }
            catch (Exception ex)
            {
                throw new IOException("failed to decrypt: " + ex.getMessage());
            }
            // When every byte decrypted so far lies before pos, as with the skipped first block,
            // the buffer is reset and the loop reads another block.
            if (pos > 0 && plaintextValid - pos == 0)
            {
                plaintextValid = 0;
                pos = 0;
            }
        }
        if (hitEOF)
        {
            // The last plaintext byte gives the pad length, which must lie in 0 to 16; the loop
            // compares the bytes from index plaintextValid-padLen+1 through the last against it,
            // so with padLen 3 and 16 valid bytes it checks indexes 14 and 15, then trims
            // plaintextValid to 13.
            final int padLen = plainBlock[plaintextValid - 1];
            if (padLen < 0 || padLen > 16)
            {
                throw new IOException("bad padlen");
            }
            for (int i = plaintextValid - padLen + 1; i < plaintextValid; ++i)
            {
                if (plainBlock[i] != padLen)
                {
                    throw new IOException("bad padding ERRR");
                }
            }
            plaintextValid -= padLen;
            done = true;
        }
    }
}
