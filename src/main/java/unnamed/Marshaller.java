/*
 * Converts a fixed set of value types to and from a tagged big-endian binary form. Each value
 * starts with a one-byte tag from the constants at the end, followed by a payload whose layout
 * depends on the tag. The static helpers wrap a stream in a Marshaller and call writeObject or
 * readObject, which dispatch on type or tag and recurse into lists, maps and errors. An instance
 * built from an OutputStream can only write, and one built from an InputStream can only read,
 * because the other stream field stays null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This class does the serialization and deserialization of objects used in the ZC protocol.
 */

public final class Marshaller {

	/**
	 * Collects the encoding of a single value in memory and returns it as a byte array.
	 */
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(obj, bos);
		return bos.toByteArray();
	}

	public static void serialize(Object obj, OutputStream out) throws IOException {
		Marshaller writer = new Marshaller(out);
		writer.writeObject(obj);
		// Flushing passes any bytes buffered below the DataOutputStream on to the caller's stream
		// before the method returns.
		writer.flush();
	}

	public static Object deserialize(byte[] bytes) throws IOException {
		return deserialize(new ByteArrayInputStream(bytes));
	}

	public static Object deserialize(InputStream in) throws IOException {
		Marshaller reader = new Marshaller(in);
		// Reads exactly one top-level value; any bytes after it are left in the stream unread.
		return reader.readObject();
	}

	private DataOutputStream out;

	public Marshaller(OutputStream _out) {
		// A stream that is already a DataOutputStream is used as it is rather than wrapped a
		// second time.
		out = (_out instanceof DataOutputStream) ? (DataOutputStream) _out : new DataOutputStream(_out);
	}

	private void flush() throws IOException {
		out.flush();

	}

	/**
	 * The checks run in order and the first match wins; a type not listed here is rejected with an
	 * IOException and nothing is written for it.
	 */
	public final void writeObject(Object obj) throws IOException {
		if (obj == null) {
			writeNull();
		} else if (obj instanceof KeyValueList) {
			writeMap((KeyValueList) obj);
		} else if (obj instanceof IntObjectMap) {
			writeFieldMap((IntObjectMap) obj);
		} else if (obj instanceof String) {
			writeString((String) obj);
		} else if (obj instanceof Boolean) {
			writeBoolean((Boolean) obj);
		} else if (obj instanceof Short) {
			writeShort((Short) obj);
		} else if (obj instanceof Integer) {
			writeInteger((Integer) obj);
		} else if (obj instanceof Long) {
			writeLong((Long) obj);
		} else if (obj instanceof Date) {
			writeDate((Date) obj);
		} else if (obj instanceof ObjectList) {
			writeArray((ObjectList) obj);
		} else if (obj instanceof byte[]) {
			writeBytes((byte[]) obj);
		} else if (obj instanceof ClientException) {
			writeError((ClientException) obj);
		} else if (obj instanceof ShortTuple) {
			writeShortTuple((ShortTuple) obj);
		} else if (obj instanceof CompositeId) {
			writeTaggedValue((CompositeId) obj);
		} else {
			throw new IOException("Cannot marshal object: " + obj +
					" of type:" + obj.getClass().getName());
		}
	}

	private void writeNull() throws IOException {
		out.writeByte(TAG_NULL);
	}

	/**
	 * The entry count is written first, and then each key and each value is written with its own
	 * tag, so keys may be of any supported type.
	 */
	private void writeMap(KeyValueList map) throws IOException {
		int size = map.size;
		out.writeByte(TAG_MAP);
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			writeObject(map.getKey(i));
			writeObject(map.getValue(i));
		}
	}

	private void writeFieldMap(IntObjectMap map) throws IOException {
		int size = map.size;
		out.writeByte(TAG_FIELDMAP);
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
            // Field-map keys are raw 4-byte ints with no tag, unlike the tagged keys of writeMap;
            // readFieldMap reads them the same way.
            out.writeInt(map.getKey(i));
			writeObject(map.getValue(i));
		}
	}

	private void writeArray(ObjectList array) throws IOException {
		out.writeByte(TAG_ARRAY);
		int size = array.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			writeObject(array.get(i));
		}
	}

	private void writeBytes(byte[] bytes) throws IOException {
		out.writeByte(TAG_BYTES);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private void writeString(String string) throws IOException {
		out.writeByte(TAG_STRING);
		out.writeByte(ENCODING_UTF8);
		// The count that follows is in bytes, not characters: for example, "héllo" is 5 characters
		// but 6 UTF-8 bytes.
		byte[] bytes = string.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private void writeError(ClientException error) throws IOException {
		out.writeByte(TAG_ERROR);
		out.writeInt(error.code.code);
		out.writeInt(error.result.value);
		// The reader takes the description through readString and the cause through readError, so
		// on the wire they must be a string or null and an error or null.
		writeObject(error.description);
		writeObject(error.cause);
	}

	private void writeShortTuple(ShortTuple tuple) throws IOException {
		// All twelve shorts are always written, giving 24 payload bytes after the tag.
		out.writeByte(TAG_SHORT_TUPLE);
		out.writeShort(tuple.value1);
		out.writeShort(tuple.value2);
		out.writeShort(tuple.value3);
		out.writeShort(tuple.value4);
		out.writeShort(tuple.value5);
		out.writeShort(tuple.value6);
        out.writeShort(tuple.value7);
        out.writeShort(tuple.value8);
        out.writeShort(tuple.value9);
        out.writeShort(tuple.value10);
        out.writeShort(tuple.value11);
        out.writeShort(tuple.value12);
    }

	private void writeTaggedValue(CompositeId tag) throws IOException {
		out.writeByte(TAG_TAGGED_VALUE);
		out.writeInt(tag.getType());
		out.writeInt(tag.serial);
		out.writeByte(tag.getCode());
	}

	private void writeDate(Date date) throws IOException {
		out.writeByte(TAG_DATE);
		// The date is sent as milliseconds since the epoch in 8 bytes.
		out.writeLong(date.getTime());
	}

	private void writeBoolean(Boolean bool) throws IOException {
		// The tag alone carries the value; no payload byte follows.
		out.writeByte(bool.booleanValue() ? TAG_BOOLEAN_TRUE : TAG_BOOLEAN_FALSE);
	}

	private void writeShort(Short value) throws IOException {
		out.writeByte(TAG_16BIT_INTEGER);
		out.writeShort(value.shortValue());
	}

	private void writeInteger(Integer value) throws IOException {
		out.writeByte(TAG_32BIT_INTEGER);
		out.writeInt(value.intValue());
	}

	private void writeLong(Long value) throws IOException {
		out.writeByte(TAG_64BIT_INTEGER);
		out.writeLong(value.longValue());
	}

  	private DataInputStream in;

	/**
	 * Byte payloads longer than this are read in pieces of this size.
	 */
	private static final int READ_CHUNK = 4096;

	/**
	 * Cap on the capacity given to a list or map before its elements are read, so a large declared
	 * count does not cause a large up-front allocation.
	 */
	private static final int INITIAL_CAPACITY = 64;

	public Marshaller(InputStream _in) {
		in = (_in instanceof DataInputStream) ? (DataInputStream) _in : new DataInputStream(_in);
	}
	
	/**
	 * Read an object from the data stream.
	 * @return the object read, possibly null
	 * @throws IOException at end of stream or on an unknown tag
	 */
	public final Object readObject() throws IOException {
		// The tag is read as a signed byte. At end of stream readByte throws EOFException, which
		// is an IOException.
		int tag = in.readByte();
		return readTagged(tag);
	}

	private Object readTagged(int tag) throws IOException {
		switch (tag) {
			case TAG_NULL:
				return null;
			case TAG_BOOLEAN_TRUE:
				return new Boolean(true);
			case TAG_BOOLEAN_FALSE:
				return new Boolean(false);
			case TAG_16BIT_INTEGER:
				return new Short(in.readShort());
			case TAG_32BIT_INTEGER:
				return new Integer(in.readInt());
			case TAG_64BIT_INTEGER:
				return new Long(in.readLong());
			case TAG_STRING:
				return readStringBody();
			case TAG_DATE:
				return new Date(in.readLong());
			case TAG_BYTES:
				return readBytes();
			case TAG_ARRAY:
				return readArray();
			case TAG_MAP:
				return readMap();
			case TAG_FIELDMAP:
				return readFieldMap();
			case TAG_ERROR:
				return readErrorBody();
			case TAG_SHORT_TUPLE:
				return readShortTuple();
			case TAG_TAGGED_VALUE:
				return readTaggedValue();
			default:
				// Bytes that do not start with a known tag cannot be skipped, because the payload
				// length depends on the tag, so decoding stops here.
				throw new IOException("Bad marshal tag = " + tag);
		}
	}

	private String readString() throws IOException {
		int tag = in.readByte();
		if (tag == TAG_NULL) {
			return null;
		} else if (tag == TAG_STRING) {
			return readStringBody();
		} else {
			// The unexpected value is decoded first so that it can appear in the message, which
			// consumes it from the stream.
			throw new IOException("not a string: " + readTagged(tag));
		}
	}
	
	private ClientException readError() throws IOException {
		int tag = in.readByte();
		if (tag == TAG_NULL) {
			return null;
		} else if (tag == TAG_ERROR) {
			return readErrorBody();
		} else {
			throw new IOException("not an error: " + readTagged(tag));
		}
	}

	private String readStringBody() throws IOException {
 		// Only UTF-8 is ever written, but all three listed encodings are accepted when reading.
 		int encoding = in.readByte();
		String charset;
		if (encoding == ENCODING_UTF8) {
			charset = "UTF-8";
		} else if (encoding == ENCODING_UTF16BE) {
			charset = "UTF-16BE";
		} else if (encoding == ENCODING_UTF16LE) {
			charset = "UTF-16LE";
		} else {
			throw new IOException("unsupported encoding " + encoding);
		}

		int size = readLength();
		byte[] bytes = readSized(size);

		return new String(bytes, charset);
	}

	private int readLength() throws IOException {
		int size = in.readInt();
		// A negative count is rejected before any allocation or loop uses it.
		if (size < 0) {
			throw new IOException("Bad marshal length = " + size);
		}
		return size;
	}

	private static int initialCapacity(int size) {
		// For example, a declared count of 1,000,000 starts the collection at 64 slots, and it
		// grows as elements actually arrive.
		return Math.min(size, INITIAL_CAPACITY);
	}

	private byte[] readSized(int size) throws IOException {
		if (size <= READ_CHUNK) {
			byte[] bytes = new byte[size];
			in.readFully(bytes);
			return bytes;
		}
		// For example, a size of 10000 is read as 4096 + 4096 + 1808. If the stream ends early,
		// readFully throws before the whole declared size has been allocated.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(READ_CHUNK);
		byte[] chunk = new byte[READ_CHUNK];
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	private ObjectList readArray() throws IOException {
		int size = readLength();
		ObjectList array = new ObjectList(initialCapacity(size));
		for (int i = 0; i < size; i++) {
			array.add(readObject());
		}
		return array;
	}

	private byte[] readBytes() throws IOException {
		int size = readLength();
		return readSized(size);
	}

	private KeyValueList readMap() throws IOException {
		int size = readLength();
		KeyValueList map = new KeyValueList(initialCapacity(size));
		for (int i = 0; i < size; i ++) {
			// Java evaluates arguments from left to right, so the key is read before its value,
			// matching the order used by writeMap.
			map.put(readObject(), readObject());
		}
		return map;
	}

	private IntObjectMap readFieldMap() throws IOException {
		int size = readLength();
		IntObjectMap map = new IntObjectMap(initialCapacity(size));
		for (int i = 0; i < size; i ++) {
			map.put(in.readInt(),  readObject());
		}
		return map;
	}

	private ClientException readErrorBody() throws IOException {
		int code = in.readInt();
		int tag = in.readInt();
		String desc = readString();
		// A cause is itself a full error, so a chain of causes is read recursively until a null
		// tag is reached.
		ClientException cause = readError();

		return new ClientException(new StatusCode(code), new TagConstant(tag), desc, cause);
	}

	private ShortTuple readShortTuple() throws IOException {
        short value1 = in.readShort();
        short value2 = in.readShort();
        short value3 = in.readShort();
        short value4 = in.readShort();
        short value5 = in.readShort();
        short value6 = in.readShort();
        short value7 = in.readShort();
        short value8 = in.readShort();
        short value9 = in.readShort();
        short value10 = in.readShort();
        short value11 = in.readShort();
        short value12 = in.readShort();
		// All twelve shorts are always consumed, so the stream stays aligned. When value2 or
		// value8 is zero, only value1 is kept.
		if (value2 == 0 || value8 == 0) {
			return new ShortTuple(value1);
		} else {
            return new ShortTuple(value1, value2, value3, value4, value5, value6, value7, value8, value9,
                    value10, value11, value12);
		}
	}

	private CompositeId readTaggedValue() throws IOException {
		int type = in.readInt();
		int serial = in.readInt();
		byte code = in.readByte();
		return new CompositeId(type, serial, code);
	}

	/**
	 * Each tag is cast to byte and then widened back to int. The values 0 to 14 stay unchanged,
	 * and each tag takes one byte on the wire.
	 */
	public static final int
	  TAG_NULL            = (byte)0,  
	  TAG_BOOLEAN_TRUE    = (byte)1,
	  TAG_BOOLEAN_FALSE   = (byte)2,
	  TAG_16BIT_INTEGER   = (byte)3,
	  TAG_32BIT_INTEGER   = (byte)4,
	  TAG_64BIT_INTEGER   = (byte)5,
	  TAG_STRING          = (byte)6,
	  TAG_DATE            = (byte)7,
	  TAG_BYTES           = (byte)8,
	  TAG_ARRAY           = (byte)9,
	  TAG_MAP             = (byte)10,
	  TAG_FIELDMAP        = (byte)11,
	  TAG_ERROR           = (byte)12,
      TAG_SHORT_TUPLE     = (byte)13,
      TAG_TAGGED_VALUE    = (byte)14;

	/** UTF-8, using a 32-bit count to prefix each string. */
	public static final int ENCODING_UTF8 = (byte)1;

	/** UTF-16BE, using a 32-bit count to prefix each string. */
	public static final int ENCODING_UTF16BE = (byte)3;

	/** UTF-16LE, using a 32-bit count to prefix each string. */
	public static final int ENCODING_UTF16LE = (byte)2;
}
