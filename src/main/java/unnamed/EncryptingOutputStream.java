/*
 * Encrypts written bytes in 16-byte blocks with a CBC cipher keyed from the given bytes and writes
 * the ciphertext to the wrapped stream. Both write methods fill one shared buffer and call
 * encryptBlock whenever it is full. Before the first data block, an encrypted counter block is
 * written. execute pads and encrypts the last partial block, then flushes, so it must run before
 * close, which only closes the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream that uses CBC block cipher to encrypts the stream as it is sent
 * execute() should be called before the stream is closed
 */
public final class EncryptingOutputStream extends OutputStream implements IoTask {

    private OutputStream out = null;

    private BlockCipher cipher = null;

    private byte[] buffer = new byte[16];
    private int bufferCount = 0;

    private boolean firstBlock = true;

    public EncryptingOutputStream(byte[] key, OutputStream o) throws Exception {
        this.out = o;
        this.cipher = new CbcBlockCipher(new BlockCipherEngine());

        final PayloadBytes pb = new PayloadBytes(key);
        this.cipher.init(true, pb);
    }


    /**
     * Write a single byte
     */
    public final void write(int b) throws IOException {
        buffer[bufferCount++] = (byte) (0xff & b);
        if (bufferCount == buffer.length) {
            encryptBlock();
        }
    }


    public final void write(byte[] b, int offset, int length) throws IOException {
        int copyLen;

        while (length > 0) {
            // Copy no more than the space left in the block, so a long array is split over several
            // blocks; 20 bytes into an empty buffer encrypt 16 and leave 4 pending.
            copyLen = Math.min(length, buffer.length - bufferCount);

            System.arraycopy(b, offset, buffer, bufferCount, copyLen);
            bufferCount += copyLen;
            offset += copyLen;
            length -= copyLen;

            if (bufferCount == buffer.length) {
                encryptBlock();
            }
        }
    }

    public final void close() throws IOException {
        out.close();
    }

    public final void execute() throws IOException {
        // pad the remainder of the buffer
        final int pad = buffer.length - bufferCount;
        while (bufferCount < buffer.length) {
            buffer[bufferCount++] = (byte) pad;
        }
        encryptBlock();
        out.flush();

        if (out instanceof IoTask) {
            ((IoTask) out).execute();
        } //end if
    } //end execute



    private void encryptBlock() throws IOException {
        try {
            // This runs only once per stream, ahead of the first data block.
            if (firstBlock) {
				firstBlock = false;
                byte[] counterBytes = new byte[16];
                PayloadCipher.fillNextCounter(counterBytes, 0);
                cipher.processBlock(counterBytes, 0, counterBytes, 0);
                out.write(counterBytes);
            }
            cipher.processBlock(buffer, 0, buffer, 0);
            out.write(buffer);
            bufferCount = 0;

        } catch (Exception e) {
            throw new IOException("failed to encrypt: " + e.getMessage());
        }
    }

} //end class
