/*
 * Reassembles transport packets from an input stream with a three-state machine. State 0 reads a
 * 2-byte magic value, state 1 fills the rest of a 25-byte header, and state 2 reads a body whose
 * size comes from that header. headerReadCount counts bytes in whichever buffer the current state
 * fills, so partial reads resume on the next pass. Each stage reports to the PacketProtocol
 * session, and after a body is delivered, reset returns the reader to state 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PacketReader
{
    private byte[] header;
    private byte[] body;
    private int headerReadCount;
    private int bodyLength;
    private TransportHeader packetHeader;
    private PacketProtocol session;
    /**
     * 0 expects magic bytes, 1 the rest of the header, 2 the body.
     */
    private int state;
    private int idle;

    public PacketReader(final PacketProtocol proto)
    {
        header = new byte[25];
        body = null;
        headerReadCount = 0;
        bodyLength = 0;
        packetHeader = null;
        session = proto;
        state = 0;
        idle = 0;
    }

    public final void readPackets(final InputStream in) throws IOException
    {
        while (hasMoreData(in))
        {
            switch (state)
            {
                case 0:
                {
                    // Reads no further than the 2 magic bytes, so no header bytes are consumed
                    // before the magic is checked.
                    final int read = in.read(header, headerReadCount, 2 - headerReadCount);
                    if (read < 0) throw new IOException("EOF return in InputStream.read");
                    headerReadCount += read;
                    if (headerReadCount >= 2) parseMagic();
                    else break;
                    break;
                }
                case 1:
                {
                    // headerReadCount is still 2 here, so the remaining header bytes land in
                    // header[2..24] after the magic.
                    final int read = in.read(header, headerReadCount, 25 - headerReadCount);
                    if (read < 0) throw new IOException("EOF return in InputStream.read");
                    headerReadCount += read;
                    if (headerReadCount >= 25) parseHeader();
                    else break;
                    break;
                }
                case 2:
                {
                    final int read = in.read(body, headerReadCount, bodyLength - headerReadCount);
                    if (read < 0) throw new IOException("EOF return in InputStream.read");
                    headerReadCount += read;
                    if (headerReadCount >= bodyLength) deliverBody();
                    break;
                }
            }
        }
    }

    public final void reset()
    {
        headerReadCount = 0;
        bodyLength = 0;
        body = null;
        packetHeader = null;
        state = 0;
    }

    private boolean hasMoreData(final InputStream in) throws IOException
    {
        // While idle is zero this returns true without asking the stream, so reads block until
        // data arrives and the loop ends only by an exception.
        if (idle == 0) return true;
        final int available = in.available();
        if (available > 0)
        {
            return true;
        }
        return false;
    }

    private void parseMagic() throws IOException
    {
        final DataInputStream din = new DataInputStream(new ByteArrayInputStream(header));
        final short magic = din.readShort();
        // Magic -9510 clears session activity and goes back to reading magic in state 0 with
        // nothing else following; 31287 starts a header; any other value throws IOException.
        if (magic == -9510)
        {
            session.clearActivity();
            headerReadCount = 0;
            return;
        }
        if (magic != 31287)
        {
            throw new IOException("unrecognized transport packet magic bytes");
        }
        session.onActivityReset();
        state = 1;
    }

    private void parseHeader()
    {
        // The header is parsed from offset 2, past the magic, and handed to the session before the
        // body size is taken from it.
        packetHeader = new TransportHeader(header, 2);
        session.handleHeader(packetHeader);
        bodyLength = packetHeader.getPayloadSize();
        if (bodyLength > 0)
        {
            body = new byte[bodyLength];
        }
        headerReadCount = 0;
        state = 2;
        // A packet with no body is delivered at once rather than on a later loop pass.
        if (bodyLength == 0) deliverBody();
    }

    private void deliverBody()
    {
        DataInputStream din = null;
        if (bodyLength > 0)
        {
            // An empty body reaches the session as a null stream.
            din = new DataInputStream(new ByteArrayInputStream(body));
        }
        session.processPayload(din);
        reset();
    }
}
