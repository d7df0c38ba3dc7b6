package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Methode: Eine bestimmte Kennung für ein Objekt in der Objekt-Sammlung
 */
public final class CompositeId {

	// Obere Bits = Typ, unterste 8 Bit = Code
	private int packed;
	public int serial;
	/**
	 * Textdarstellung: Typ-Serial-Code (hex)
	 */
	private String text;
	
	
	public CompositeId() 
	{
		reset();
	}

	/**
	 * Creates a new Composite Id from type, code and serial.
	 */
	public CompositeId(int type, int serial, byte code) 
	{
		// The type sits above the low byte. The mask stops a negative code from sign-extending
		// over it, e.g. type 0x12 and code 0x34 give 0x1234.
		this.packed = (type << 8) | (0xFF & code);
		this.serial = serial;
		this.text = formatString();
	}
	
	public CompositeId(byte[] a, int off)
	{
		readFromArray(a, off);
		this.text = formatString();
	}

	/**
	 * Creates a CompositeId from another one
	 */
	public CompositeId(CompositeId thatId)
	{
		this.packed = thatId.packed;
		this.serial = thatId.serial;
		this.text = formatString();
	}
	
	/**
	 * Creates a CompositeId from another one but with a new reason code
	 */
	public CompositeId(CompositeId thatId, byte code)
	{
		// Keeps the type bits and replaces only the low byte.
		this.packed = (thatId.packed & 0xFFFFFF00) | (0xFF & code);
		this.serial = thatId.serial;
		this.text = formatString();
	}

	private void reset()
	{
		this.packed = 0;
		this.serial = 0;
		this.text = null;
	}

	/**
	 * Writes to stream
	 */
	public final void writeToStream(DataOutputStream ds)
	{
		try 
		{
			// Writes eight bytes, packed then serial, the same layout as writeToArray and toBytes.
			// An IOException is printed, not thrown.
			ds.writeInt(packed);
			ds.writeInt(serial);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes to byte array.
	 */
	public final void writeToArray(byte[] a, int off)
	{
		ByteUtils.writeInt(packed, a, off);
		ByteUtils.writeInt(serial, a, off + 4);
	}

	public final byte[] toBytes()
	{
		byte a[] = new byte[8];
		ByteUtils.writeInt(packed, a, 0);
		ByteUtils.writeInt(serial, a, 4);
		return a;
	}

	/**
	 * Read from a byte array that has been written with writeToArray()
	 */
	public final void readFromArray(byte[] a, int off)
	{
		// Expects eight bytes starting at off.
		packed = ByteUtils.readInt(a, off);
		serial = ByteUtils.readInt(a, off + 4);
		text = null;
	}        
        
    public final void readFrom(byte[] a)
	{
		readFromArray(a, 0);
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof CompositeId))
			return false;
		CompositeId pid = (CompositeId) obj;
		return this.packed == pid.packed && this.serial == pid.serial;
	}

	public final void copyFrom(CompositeId thatId)
	{
		this.packed = thatId.packed;
		this.serial = thatId.serial;
		this.text = formatString();
	}

	public final int getType()
	{
		// Arithmetic shift, so a negative type comes back negative.
		return packed >> 8;
	}

    public final void setCode(byte code)
	{
		this.packed = (this.packed & 0xFFFFFF00) | (0xFF & code);
		this.text = null;
	}

    public final byte getCode()
	{
		return (byte) (packed & 0xFF);
	}

	public final int hashCode()
	{
		// The code is left out of the hash, so ids that differ only in code collide. Equal ids
		// still hash alike.
		int h = (packed >> 8) + serial;
		h += ~(h << 9);
		h ^= (h >> 14);
		h += (h << 4);
		h ^= (h >> 10);
		return h;
	}

	/**
	 * Compares type and serial, ignoring the code
	 */
	public final boolean matchesIgnoringCode(CompositeId other) 
	{
		return (this.packed & 0xFFFFFF00) == (other.packed & 0xFFFFFF00)
				&& this.serial == other.serial;
	}

	public final String toString()
	{
		// The no-arg constructor leaves text null, so it is built on first use.
		if (text == null)
			text = formatString();
		return text;
	}
        
    private String formatString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toHexString(getType()));
		sb.append("-");
		sb.append(Integer.toHexString(serial));
		sb.append("-");
		// getCode is signed, so a code of 0x80 or above prints sign-extended, e.g. ffffff80.
		sb.append(Integer.toHexString(getCode()));
		return sb.toString();

	}
}
