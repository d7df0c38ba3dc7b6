/*
 * Adds an object value and a short subtype to a sync setting and serializes them after the
 * parent's fields. writeTo and readFrom use the same order, parent data, then the value through
 * Marshaller, then subtype as a 16-bit short, so the two must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a setting value together with its subtype.
 */
public final class SettingValue extends SyncSetting
{
    public Object value;
    public short subtype;

    public SettingValue()
    {
        value = null;
        subtype = 0;
    }

    public SettingValue(short id, int itemFlags, int flags, Object value, short subtype)
    {
        super(id, itemFlags, flags);
        this.value = null;
        this.subtype = 0;
        this.value = value;
        this.subtype = subtype;
    }
    
    public final TagConstant writeTo(OutputStream target)
    {
        DataOutputStream dataout = new DataOutputStream(target);
        Marshaller tmpMarshall = new Marshaller(target);
        TagConstant status;
        try
        {
            status = super.writeTo(target);
            tmpMarshall.writeObject(value);
            dataout.writeShort(subtype);
        }
        catch (IOException ex)
        {
            super.log.infoWithCause("error serializing "
                + "Z7SettingValue", ex);
            status = TagConstant.category2Sub3;
        }
        return status;
    }
    
    public final TagConstant readFrom(InputStream stream)
    {
        DataInputStream datain = new DataInputStream(stream);
        Marshaller tmpMarshall = new Marshaller(stream);
        TagConstant status;
        try
        {
            status = super.readFrom(stream);
            value = tmpMarshall.readObject();
            subtype = datain.readShort();
        }
        catch (IOException ex)
        {
            super.log.infoWithCause("error deserializing "
                + "Z7SettingValue", ex);
            status = TagConstant.category2Sub4;
        }
        return status;
    }
}
