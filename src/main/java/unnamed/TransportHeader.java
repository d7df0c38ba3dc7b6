/*
 * Holds a transport packet header: version, opcode, total packet size, source and destination
 * addresses and a relay hint byte. It is built either from its fields or by parsing a byte array
 * at an offset, checks its fields once through a cached validate, and writes itself to a
 * DataOutputStream after a fixed two-byte marker.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class TransportHeader
{
    public TransportHeader()
    {
        source = new CompositeId();
        destination = new CompositeId();
    }

    public TransportHeader(byte data[], int offset)
    {
        parse(data, offset);
    }

    /**
     * Reads version at byte 0, opcode at 1, the int size at 2, source at 6, destination at 14 and
     * the relay hint at 22, all relative to i, then clears the cached validation so it is
     * recomputed.
     */
    private void parse(byte data[], int i)
    {
        if(source == null)
            source = new CompositeId(data, 6 + i);
        else
            source.readFromArray(data, 6 + i);
        if(destination == null)
            destination = new CompositeId(data, 6 + i + 8);
        else
            destination.readFromArray(data, 6 + i + 8);
        relayIdHint = data[22 + i];
        version = data[0 + i];
        opcode = data[1 + i];
        packetSize = ByteUtils.readInt(data, i + 2);
        validated = false;
        valid = false;
        validationError = 0;
    }

    public TransportHeader(byte version, byte opcode, int packetSize, CompositeId source, CompositeId destination, byte relayIdHint)
    {
        this.source = source;
        this.destination = destination;
        this.relayIdHint = relayIdHint;
        this.version = version;
        this.opcode = opcode;
        this.packetSize = packetSize;
        validated = false;
        valid = false;
        validationError = 0;
    }

    public final int getPayloadSize()
    {
        // Subtracts a fixed 25-byte header length, so a packetSize of 125 gives a payload of 100;
        // a packetSize below 25 yields a negative result.
        return packetSize - 25;
    }

    /**
     * The result is computed on the first call and cached. Checks run on version, opcode and size
     * in that order, and each failure overwrites validationError, so the last failing check wins:
     * opcode 9 with a 6 MiB packet reports 65. The size limit is 5,242,880 bytes.
     */
    public final boolean validate()
    {
        if(validated)
            return valid;
        validated = true;
        valid = true;
        validationError = 0;
        if(version < 1 || version > 1)
        {
            valid = false;
            validationError = 0;
        }
        if(opcode > 6)
        {
            valid = false;
            validationError = 1;
        }
        if(packetSize > 5 * 1024 * 1024)
        {
            valid = false;
            validationError = 65;
        }
        return valid;
    }

    public final byte getValidationError()
    {
        // Calls validate first so the code matches the current fields even when validate was never
        // called before.
        validate();
        return validationError;
    }

    /**
     * Writes the short marker 31287, then version, opcode, packetSize, source, destination and
     * relay hint; any exception is logged with both addresses and rethrown as an IOException
     * carrying only the message.
     */
    public final void writeTo(DataOutputStream out) throws IOException
    {
        try
        {
            out.writeShort(31287);
            out.write(version);
            out.write(opcode);
            out.writeInt(packetSize);
            source.writeToStream(out);
            destination.writeToStream(out);
            out.write(relayIdHint);
            return;
        }
        catch(Exception e)
        {
            log.error((new StringBuffer()).append("Error attempting to serialize the transport header[reason = ").append(e.getMessage()).append("]").
                    append(" buffer = ").append(out).append(" m_sourceAddress=").append(source).append(" m_destinationAddress=").append(destination).toString());
            throw new IOException(e.getMessage());
        }
    }

    public final String toString()
    {
        return (new StringBuffer()).append("Z7TransportPacketHeader : version = ").append(version).append(", opcode = ").append(opcode).append(", packetSize = ")
                .append(packetSize).append(", src = ").append(source).append(", dst = ").append(destination).append(", relayIdHint = ").append(relayIdHint).
                toString();
    }

    public final String getOpcodeName()
    {
        // Opcodes 0 to 6 have names; any other value, negatives included, gives unknown(n).
        switch(opcode)
        {
            case 0: // '\0'
                return "data";

            case 1: // '\001'
                return "ACK";

            case 2: // '\002'
                return "NACK";

            case 3: // '\003'
                return "ping";

            case 4: // '\004'
                return "PACK";

            case 5: // '\005'
                return "status";

            case 6: // '\006'
                return "resolve";
        }
        return (new StringBuffer()).append("unknown(").append(opcode).append(")").toString();
    }

    public CompositeId source;
    public CompositeId destination;
    public byte relayIdHint;
    private byte version;
    public byte opcode;
    public int packetSize;
    private boolean validated;
    private boolean valid;
    private byte validationError;
    private static final LogCanvas log = LogCanvas.getInstance();

}
