/*
 * Holds a three-part setting key and serializes it as a 2-byte short followed by two 4-byte ints,
 * 10 bytes in DataOutputStream's big-endian order. writeTo and readFrom report I/O failure as a
 * TagConstant instead of throwing. equals and hashCode both use all three fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SyncSetting
{
    public LogCanvas log;
    public short content;
    public int context;
    public int property;

    public SyncSetting()
    {
        log = LogCanvas.findBestCommand();
        content = 0;
        context = 0;
        property = 0;
    }

    public SyncSetting(final short content, final int context, final int property)
    {
        log = LogCanvas.findBestCommand();
        this.content = content;
        this.context = context;
        this.property = property;
    }

    public TagConstant writeTo(final OutputStream os)
    {
        final DataOutputStream out = new DataOutputStream(os);
        TagConstant resultCode = TagConstant.zeroValue;
        try
        {
            out.writeShort(content);
            out.writeInt(context);
            out.writeInt(property);
        }
        catch (IOException ioe)
        {
            log.infoWithCause("error serializing Z7Setting", ioe);
            // A write failure is logged and reported as category2Sub3; success returns zeroValue.
            resultCode = TagConstant.category2Sub3;
        }
        return resultCode;
    }

    public TagConstant readFrom(final InputStream is)
    {
        final DataInputStream in = new DataInputStream(is);
        TagConstant resultCode = TagConstant.zeroValue;
        try
        {
            content = in.readShort();
            context = in.readInt();
            property = in.readInt();
        }
        catch (IOException ioe)
        {
            // Fields read before the failure keep their new values, so a failed read can leave the
            // object partly updated.
            log.infoWithCause("error deserializing Z7Setting", ioe);
            resultCode = TagConstant.category2Sub4;
        }
        return resultCode;
    }

    @Override
    public int hashCode()
    {
        // For content 1, context 2 and property 3 this gives 3 + 26 + 69 = 98; int overflow wraps,
        // and equal objects hash equally because the same fields are used.
        return content * 3 + context * 13 + property * 23;
    }

    @Override
    public boolean equals(final Object obj)
    {
        final SyncSetting other = (SyncSetting)obj;
        return content == other.content && context == other.context && property == other.property;
    }

    @Override
    public String toString()
    {
        return "Z7Setting[content=" + content + ",context=" + context + ",property=" + property + "]";
    }
}
