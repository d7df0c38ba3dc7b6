/*
 * Checks that ConnectionSession's codec streams undo each other. One test stacks a compressing
 * codec (32) under an AES one (64) and reads a marshalled payload back through the decoders in
 * reverse order. The other writes exactly two AES blocks and checks that the decoder then stops
 * cleanly. Each encoder chain is finished by IoTask.execute() on the outermost stream before the
 * sink's bytes are read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class PacketCodecChainTest {

    /**
     * A data payload through the codec list [32 zlib, 64 AES]: stacked from the last codec as
     * PacketProtocol.sendPacket does, then undone in descriptor order [64, 32] as decodeContent does.
     */
    @Test
    public void payloadRoundTripsThroughZlibThenAes() throws Exception {
        HostFixture.midlet();
        byte[] key = CryptoUtil.key;
        ConnectionSession codecs = new ConnectionSession(null, null, null);
        StringBuffer text = new StringBuffer();
        // 200 lines that repeat with i % 7, 25 characters each and so 5000 in all, give zlib much
        // to shrink.
        for (int i = 0; i < 200; i++) {
            text.append("Subject: status report ").append(i % 7).append('\n');
        }
        byte[] attachment = new byte[1000];
        for (int i = 0; i < attachment.length; i++) {
            attachment[i] = (byte) (i * 31 + 7);
        }
        IntObjectMap payload = new IntObjectMap();
        payload.put(1, text.toString());
        payload.put(2, attachment);

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = sink;
        short[] chain = { 32, 64 };
        // Wraps from the end: k = 1 puts the AES encoder on the sink, then k = 0 puts zlib on top,
        // so written bytes are compressed first and encrypted last.
        for (int k = chain.length - 1; k >= 0; k--) {
            out = codecs.createEncoder(chain[k], key, out);
        }
        DataOutputStream header = new DataOutputStream(out);
        header.writeShort(256);
        header.writeShort(3);
        header.flush();
        new Marshaller(out).writeObject(payload);
        out.flush();
        ((IoTask) out).execute();
        byte[] wire = sink.toByteArray();
        // Holds only if zlib ran: the 5000-character text alone is longer than the whole wire,
        // which also carries the 1000-byte attachment.
        assertTrue("compressed before encryption", wire.length < text.length());

        InputStream in = new ByteArrayInputStream(wire);
        in = codecs.createDecoder((short) 64, key, in);
        in = codecs.createDecoder((short) 32, key, in);
        DataInputStream data = new DataInputStream(in);
        assertEquals(256, data.readShort());
        assertEquals(3, data.readShort());
        IntObjectMap back = (IntObjectMap) Marshaller.deserialize(data);
        assertEquals(text.toString(), back.getString(1));
        assertArrayEquals(attachment, back.getBytes(2));
        // -1 shows that nothing follows the payload once both decoders are done.
        assertEquals(-1, data.read());
    }

    /** A plaintext of whole blocks ends in a block of padding only; read() then gives end of data. */
    @Test
    public void aesPayloadOfWholeBlocksEndsWithoutPadding() throws Exception {
        HostFixture.midlet();
        byte[] key = CryptoUtil.key;
        ConnectionSession codecs = new ConnectionSession(null, null, null);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = codecs.createEncoder((short) 64, key, sink);
        DataOutputStream header = new DataOutputStream(out);
        header.writeShort(256);
        header.writeShort(3);
        // 4 header bytes plus 28 zeros make 32 bytes, two whole 16-byte AES blocks.
        header.write(new byte[28]);
        header.flush();
        ((IoTask) out).execute();

        InputStream in = codecs.createDecoder((short) 64, key, new ByteArrayInputStream(sink.toByteArray()));
        new DataInputStream(in).readFully(new byte[32]);
        // After exactly 32 bytes the decoder gives end of data, so the padding block is dropped
        // rather than returned.
        assertEquals(-1, in.read());
    }
}
