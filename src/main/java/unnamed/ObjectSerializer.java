/*
 * Converts a fixed set of application objects, boxed primitives, dates, byte arrays and hashtables
 * to and from a tagged binary form built on DataOutputStream and DataInputStream. Every value
 * written through writeObject starts with a four-byte int type code chosen by tCode, and
 * readObject switches on that code to pick the matching reader. Map, list and record writers call
 * writeObject for nested values, so the format is recursive. Fixed records such as accounts and
 * mail headers use positional fields and fixed-width, space-padded strings. Each reader must
 * consume fields in exactly the order its writer emits them, and serialize and deserialize wrap
 * one top-level value in an in-memory byte array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ObjectSerializer {
	/**
	 * Shared logger used for the debug, warn and error messages from the writers and readers
	 * below.
	 */
	public static LogCanvas log = LogCanvas.getShared();

	/**
	 * Type codes for the stream; although declared as bytes, each is written and read as a
	 * four-byte int. Codes 1 and 23 are not assigned, so readObject throws SerializationException
	 * on them, while DATA_TEMPLATE and DATA_TEMPLATES are never produced by tCode and read back as
	 * null with no payload.
	 */
	private static final byte DATA_MAIL = 0;
	private static final byte DATA_FOLDER = 2;
	private static final byte DATA_FOLDERS = 3;
	private static final byte DATA_LABEL = 4;
	private static final byte DATA_ADDRESS = 5;
	private static final byte DATA_TEMPLATE = 6;
	private static final byte DATA_TEMPLATES = 7;
	private static final byte DATA_MAPACCOUNTS = 8;
	private static final byte DATA_MAPPROFILE = 9;
	private static final byte DATA_BLOB = 10;
	private static final byte DATA_BYTE = 11;
	private static final byte DATA_INT8 = 12;
	private static final byte DATA_STRING = 13;
	private static final byte DATA_BOOL = 14;
	private static final byte DATA_INT32 = 15;
	private static final byte DATA_INT16 = 16;
	private static final byte DATA_DATE = 17;
	private static final byte DATA_EMLHEAD = 18;
	private static final byte DATA_MSGLIST = 19;
	private static final byte DATA_FOLDERINFO = 20;
	private static final byte DATA_OBJECTS = 21;
	private static final byte DATA_ACCOUNT = 22;
	private static final byte DATA_ACCOUNTSETTINGS = 24;
	private static final byte DATA_KNOWNENDPOINT = 25;
	private static final byte DATA_NULL = 26;
	private static final byte DATA_MAILKEY = 27;
	private static final byte DATA_PROFILE = 28;
	private static final byte DATA_HASHTABLE = 29;
	private static final byte DATA_Z7RESOURCE = 30;

	/**
	 * Picks a type code by a chain of instanceof checks where the first match wins. SyncItem,
	 * Change, SyncItemData, MailAddress and FolderEntry are passed straight to writePropertyMap,
	 * which takes an IntObjectMap, so they are IntObjectMap subtypes and must be tested before
	 * IntObjectMap. If they were moved below it, they would get DATA_MAPPROFILE and come back as a
	 * plain IntObjectMap. Any unlisted class throws SerializationException before writeObject
	 * emits anything.
	 */
	private static int tCode(Object object) throws SerializationException {
		if (object == null) {
			return DATA_NULL;
		} else if (object instanceof MailItem) {
			return DATA_MAIL;
		} else if (object instanceof FolderIndex) {
			return DATA_FOLDERINFO;
		} else if (object instanceof FolderEntry) {
			return DATA_EMLHEAD;
		} else if (object instanceof SyncItem) {
			return DATA_FOLDER;
		} else if (object instanceof Change) {
			return DATA_FOLDERS;
		} else if (object instanceof SyncItemData) {
			return DATA_LABEL;
		} else if (object instanceof MailAddress) {
			return DATA_ADDRESS;
		} else if (object instanceof ObjectList) {
			return DATA_OBJECTS;
		} else if (object instanceof byte[]) {
			return DATA_BLOB;
		} else if (object instanceof ClientConfig) {
			return DATA_ACCOUNTSETTINGS;
		} else if (object instanceof Byte) {
			return DATA_BYTE;
		} else if (object instanceof Long) {
			return DATA_INT8;
		} else if (object instanceof String) {
			return DATA_STRING;
		} else if (object instanceof Boolean) {
			return DATA_BOOL;
		} else if (object instanceof Integer) {
			return DATA_INT32;
		} else if (object instanceof Short) {
			return DATA_INT16;
		} else if (object instanceof Date) {
			return DATA_DATE;
		} else if (object instanceof MailMessage) {
			return DATA_MSGLIST;
		} else if (object instanceof IntObjectMap) {
			return DATA_MAPPROFILE;
		} else if (object instanceof KeyValueList) {
			return DATA_MAPACCOUNTS;
		} else if (object instanceof Account) {
			return DATA_ACCOUNT;
		} else if (object instanceof ChangeRecord) {
			return DATA_KNOWNENDPOINT;
		} else if (object instanceof CompositeId) {
			return DATA_MAILKEY;
		} else if (object instanceof Profile) {
			return DATA_PROFILE;
		} else if (object instanceof Hashtable) {
			return DATA_HASHTABLE;
		} else if (object instanceof Z7Resource) {
			return DATA_Z7RESOURCE;
		} else {
			throw new SerializationException("Type:" + object.getClass().getName());
		}

	}

	/**
	 * Reads one int type code and dispatches to the matching reader, returning null for DATA_NULL
	 * and for the two template codes. The case-to-reader pairing must mirror writeObject exactly;
	 * for example, DATA_ADDRESS is read by readTemplate and DATA_MSGLIST by readMailHeader. An
	 * unknown code throws SerializationException after its four bytes have already been consumed.
	 */
	public static Object readObject(DataInputStream istr) throws SerializationException, IOException {
		int type = istr.readInt();
		Object result = null;
		switch (type) {
		case DATA_MAIL:
			result = readMail(istr);
			break;
		case DATA_FOLDER:
			result = readFolder(istr);
			break;
		case DATA_FOLDERS:
			result = readContainer(istr);
			break;
		case DATA_LABEL:
			result = readLabel(istr);
			break;
		case DATA_ADDRESS:
			result = readTemplate(istr);
			break;
		case DATA_TEMPLATE:
			break;
		case DATA_TEMPLATES:
			break;
		case DATA_MAPACCOUNTS:
			result = readArrayMap(istr);
			break;
		case DATA_MAPPROFILE:
			result = readPropertyMap(istr);
			break;
		case DATA_BLOB:
			result = readBytes(istr);
			break;
		case DATA_BYTE:
			result = readByte(istr);
			break;
		case DATA_INT8:
			result = readLong(istr);
			break;
		case DATA_STRING:
			result = readString(istr);
			break;
		case DATA_BOOL:
			result = readBoolean(istr);
			break;
		case DATA_INT32:
			result = readInteger(istr);
			break;
		case DATA_INT16:
			result = readShort(istr);
			break;
		case DATA_DATE:
			result = readDate(istr);
			break;
		case DATA_EMLHEAD:
			result = readMessage(istr);
			break;
		case DATA_MSGLIST:
			result = readMailHeader(istr);
			break;
		case DATA_FOLDERINFO:
			result = (FolderIndex) readFilterRule(istr);
			break;
		case DATA_OBJECTS:
			result = (ObjectList) readObjectList(istr);
			break;
		case DATA_ACCOUNT:
			result = readAccount(istr);
			break;
		case DATA_ACCOUNTSETTINGS:
			result = readAccountSettings(istr);
			break;
		case DATA_KNOWNENDPOINT:
			result = readEndpoint(istr);
			break;
		case DATA_NULL:
			result = null;
			break;
		case DATA_MAILKEY:
			// CompositeId is stored as its toBytes() blob and rebuilt here with a second
			// constructor argument of 0.
			result = new CompositeId(readBytes(istr), 0);
			break;
		case DATA_PROFILE:
			// A Profile travels as the IntObjectMap returned by toFlags() and is rebuilt by
			// wrapping the decoded map.
			result = new Profile(readPropertyMap(istr));
			break;
		case DATA_HASHTABLE:
			result = (Hashtable) readHashtable(istr);
			break;
		case DATA_Z7RESOURCE:
			result = (Z7Resource) readResource(istr);
			break;
		default:
			throw new SerializationException("[DeSerializing] Type:" + type);
		}
		return result;
	}

	/**
	 * Decodes exactly one value from the start of the array; any bytes after that value are
	 * ignored.
	 */
	public static Object deserialize(byte[] data) throws SerializationException, IOException {
		ByteArrayInputStream bIn = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bIn);
		Object object = readObject(din);
		din.close();
		bIn.close();
		return object;
	}

	/**
	 * Writes the type code first and then the payload. Because tCode throws before the code is
	 * written, an unsupported top-level value leaves the stream untouched, which the list and map
	 * writers rely on when they write DATA_NULL in its place.
	 */
	public static void writeObject(DataOutputStream ostr, Object value) throws IOException, SerializationException {
		int type = tCode(value);
		ostr.writeInt(type);
		switch (type) {
		case DATA_MAIL:
			writeMail(ostr, (MailItem) value);
			break;
		case DATA_FOLDER:
			writePropertyMap(ostr, (SyncItem) value);
			break;
		case DATA_FOLDERS:
			writePropertyMap(ostr, (Change) value);
			break;
		case DATA_LABEL:
			writePropertyMap(ostr, (SyncItemData) value);
			break;
		case DATA_ADDRESS:
			writePropertyMap(ostr, (MailAddress) value);
			break;
		case DATA_TEMPLATE:
			break;
		case DATA_TEMPLATES:
			break;
		case DATA_MAPACCOUNTS:
			writeArrayMap(ostr, (KeyValueList) value);
			break;
		case DATA_MAPPROFILE:
			writePropertyMap(ostr, (IntObjectMap) value);
			break;
		case DATA_BLOB:
			writeBytes(ostr, (byte[]) value);
			break;
		case DATA_BYTE:
			writeByte(ostr, (Byte) value);
			break;
		case DATA_INT8:
			writeLong(ostr, (Long) value);
			break;
		case DATA_STRING:
			writeString(ostr, (String) value);
			break;
		case DATA_BOOL:
			writeBoolean(ostr, (Boolean) value);
			break;
		case DATA_INT32:
			writeInteger(ostr, (Integer) value);
			break;
		case DATA_INT16:
			writeShort(ostr, (Short) value);
			break;
		case DATA_DATE:
			writeDate(ostr, (Date) value);
			break;
		case DATA_EMLHEAD:
			writePropertyMap(ostr, (FolderEntry) value);
			break;
		case DATA_MSGLIST:
			writeMailHeader(ostr, (MailMessage) value);
			break;
		case DATA_FOLDERINFO:
			writeFilterRule(ostr, (FolderIndex) value);
			break;
		case DATA_OBJECTS:
			writeObjectList(ostr, (ObjectList) value);
			break;
		case DATA_ACCOUNT:
			writeAccount(ostr, (Account) value);
			break;
		case DATA_ACCOUNTSETTINGS:
			writeAccountSettings(ostr, (ClientConfig) value);
			break;
		case DATA_KNOWNENDPOINT:
			writeEndpoint(ostr, (ChangeRecord) value);
			break;
		case DATA_NULL:
			// Null has no payload; the four-byte code alone carries it.
			break;
		case DATA_MAILKEY:
			writeBytes(ostr, ((CompositeId) value).toBytes());
			break;
		case DATA_PROFILE:
			writePropertyMap(ostr, ((Profile) value).toFlags());
			break;
		case DATA_HASHTABLE:
			writeHashtable(ostr, (Hashtable) value);
			break;
		case DATA_Z7RESOURCE:
			writeResource(ostr, (Z7Resource) value);
			break;
		default:
			throw new SerializationException("[Serializing] Type:" + type);
		}
	}

	/**
	 * Writes into an in-memory buffer and takes the bytes before closing. DataOutputStream passes
	 * each write straight through to the ByteArrayOutputStream, so nothing is left pending at that
	 * point.
	 */
	public static byte[] serialize(Object object) throws IOException, SerializationException {
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(byteout);
		writeObject(dout, object);
		byte[] bytes = byteout.toByteArray();
		dout.close();
		byteout.close();
		if (object instanceof MailMessage) {
			log.debug("z7Emailheader data length:" + bytes.length);
		}
		return bytes;
	}

	private static void writeInteger(DataOutputStream ostr, Integer value) throws IOException {
		ostr.writeInt(value.intValue());
	}

	private static Integer readInteger(DataInputStream istr) throws IOException {
		return new Integer(istr.readInt());
	}

	/**
	 * Writes a four-byte byte count followed by the UTF-8 bytes, so the prefix counts bytes, not
	 * characters: "é" is written with length 2. Null is written as the empty string and therefore
	 * reads back as "" rather than null.
	 */
	private static void writeString(DataOutputStream ostr, String value) throws IOException {
		if (value == null) {
			value = "";
		}
		byte[] data = value.getBytes("UTF-8");
		ostr.writeInt(data.length);
		ostr.write(data);
	}

	/**
	 * Mirror of writeString: a negative length is rejected by readLength, and a stream that ends
	 * early raises EOFException from readBlock.
	 */
	private static String readString(DataInputStream istr) throws IOException {
		int l = readLength(istr);
		byte[] d = readBlock(istr, l);
		return new String(d, "UTF-8");
	}

	/**
	 * Rejects negative lengths with IOException, so later allocations and loop counts never see a
	 * negative size.
	 */
	private static int readLength(DataInputStream istr) throws IOException {
		int len = istr.readInt();
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		return len;
	}

	/**
	 * Caps a collection's preallocated capacity at the bytes currently available. For example, a
	 * declared count of 1,000,000 with 40 bytes buffered gets capacity 40, not a million.
	 */
	private static int initialCapacity(DataInputStream istr, int len) throws IOException {
		return Math.min(len, istr.available());
	}

	/**
	 * Reads exactly len bytes. When available() already covers len, one array of that size is
	 * filled directly; otherwise bytes are gathered in chunks of at most 4096, so memory grows
	 * only with data actually received. For example, len 10,000 with 3,000 available needs at
	 * least three reads, and a stream that ends first raises EOFException.
	 */
	private static byte[] readBlock(DataInputStream istr, int len) throws IOException {
		if (len <= istr.available()) {
			byte[] d = new byte[len];
			istr.readFully(d);
			return d;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int remaining = len;
		while (remaining > 0) {
			int n = istr.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private static void writeByte(DataOutputStream ostr, Byte value) throws IOException {
		ostr.writeByte(value.byteValue());
	}

	private static Byte readByte(DataInputStream istr) throws IOException {
		return new Byte(istr.readByte());
	}

	/**
	 * Dates travel as eight-byte epoch milliseconds from getTime().
	 */
	private static void writeDate(DataOutputStream ostr, Date value) throws IOException {
		ostr.writeLong(value.getTime());
	}

	private static Date readDate(DataInputStream istr) throws IOException {
		long time = istr.readLong();
		return new Date(time);
	}

	private static void writeShort(DataOutputStream ostr, Short value) throws IOException {
		ostr.writeShort(value.shortValue());
	}

	private static Short readShort(DataInputStream istr) throws IOException {
		return new Short(istr.readShort());
	}

	private static void writeBoolean(DataOutputStream ostr, Boolean value) throws IOException {
		ostr.writeBoolean(value.booleanValue());
	}

	private static Boolean readBoolean(DataInputStream istr) throws IOException {
		return new Boolean(istr.readBoolean());
	}

	private static void writeLong(DataOutputStream ostr, Long value) throws IOException {
		ostr.writeLong(value.longValue());
	}

	private static Long readLong(DataInputStream istr) throws IOException {
		return new Long(istr.readLong());
	}

	/**
	 * Same layout as a string payload, a four-byte length followed by the raw bytes; readBytes
	 * reverses it.
	 */
	private static void writeBytes(DataOutputStream ostr, byte[] bytes) throws IOException {
		ostr.writeInt(bytes.length);
		ostr.write(bytes);
	}

	private static byte[] readBytes(DataInputStream istr) throws IOException {
		return readBlock(istr, readLength(istr));
	}

	/**
	 * Writes map.size as the count, then each key as an int followed by its value with a type
	 * code. When a key equals ResourceCodes.zetaCode1, only that key is written and the method
	 * returns, so its value and all later entries are omitted even though the full count was
	 * written; readPropertyMap stops at the same key. A value whose type tCode rejects is replaced
	 * by DATA_NULL, so the reader still finds a code in that position.
	 */
	private static void writePropertyMap(DataOutputStream ostr, IntObjectMap map) throws IOException {
		int[] keys = map.getKeys();
		int len2 = map.size;
		ostr.writeInt(len2);

		for (int i = 0; i < len2; i++) {
			try {
				ostr.writeInt(keys[i]);
				if (keys[i] == ResourceCodes.zetaCode1) {
					return;
				}
				writeObject(ostr, map.get(keys[i]));
			} catch (SerializationException wox) {
				ostr.writeInt(DATA_NULL);
			}
		}
	}

	/**
	 * Mirror of writePropertyMap: reads up to len key/value pairs and returns early on
	 * ResourceCodes.zetaCode1 without reading a value. A value that raises SerializationException
	 * is stored as null under its key.
	 */
	private static IntObjectMap readPropertyMap(DataInputStream istr) throws IOException {
		int len = readLength(istr);
		int key = 0;
		Object value = null;
		IntObjectMap result = new IntObjectMap(initialCapacity(istr, len));
		for (int i = 0; i < len; i++) {
			if ((key = istr.readInt()) == ResourceCodes.zetaCode1) {
				return result;
			}
			value = null;
			try {
				value = readObject(istr);
			} catch (SerializationException wox) {
			}
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Writes the mail as a bare property map with no extra fields; a NullPointerException during
	 * writing is logged and rethrown.
	 */
	private static void writeMail(DataOutputStream ostr, MailItem mail) throws IOException {
		try {
			writePropertyMap(ostr, (IntObjectMap) mail);
		} catch (NullPointerException e) {
			log.error("Mail not containing needed data for serialization");
			throw e;
		}
	}

	/**
	 * Fills a fresh MailItem with putAll from the decoded map, so on a later write tCode sees a
	 * MailItem again.
	 */
	private static MailItem readMail(DataInputStream istr) throws IOException {
		MailItem mail = new MailItem();
		mail.putAll(readPropertyMap(istr));
		return mail;
	}

	/**
	 * Layout: ownerId, folderId and flags as shorts, then the property map, the fresh and locked
	 * booleans, and pendingCount as a short. readFilterRule reads the same sequence, so no field
	 * may be reordered on only one side.
	 */
	private static void writeFilterRule(DataOutputStream ostr, FolderIndex rule) throws IOException {
		ostr.writeShort(rule.ownerId);
		ostr.writeShort(rule.folderId);
		ostr.writeShort(rule.flags);
		writePropertyMap(ostr, (IntObjectMap) rule);
		ostr.writeBoolean(rule.fresh);
		ostr.writeBoolean(rule.locked);
		ostr.writeShort(rule.pendingCount);
	}

	/**
	 * The first short, written from ownerId, is passed to the constructor as containerId.
	 * readLabel wraps the property map in a SyncItemData before the trailing fields are assigned.
	 */
	private static FolderIndex readFilterRule(DataInputStream istr) throws IOException {
		short containerId = istr.readShort();
		short folderId = istr.readShort();
		short flags = istr.readShort();
		FolderIndex rule = new FolderIndex(readLabel(istr), containerId, folderId, flags);
		rule.fresh = istr.readBoolean();
		rule.locked = istr.readBoolean();
		rule.pendingCount = istr.readShort();
		return rule;
	}

	/**
	 * FolderEntry shares the bare property-map payload and is rebuilt around a SyncItemData.
	 */
	private static FolderEntry readMessage(DataInputStream istr) throws IOException {
		return new FolderEntry(readLabel(istr));
	}

	private static SyncItemData readLabel(DataInputStream istr) throws IOException {
		return new SyncItemData(readPropertyMap(istr));
	}

	/**
	 * Writes the fields in a fixed order ending in a length-prefixed subject and a 320-byte
	 * space-padded sender. The to and cc lists are written without type codes, and only when
	 * isSelected is true, so the reader must test the same flag before expecting them. A missing
	 * value that causes a NullPointerException, such as a null sentDate, is logged and rethrown.
	 */
	private static void writeMailHeader(DataOutputStream ostr, MailMessage message) throws IOException {
		try {
			writeDate(ostr, message.sentDate);
			ostr.writeBoolean(message.unread);
			ostr.writeShort(message.importance);
			ostr.writeBoolean(message.isHidden);
			ostr.writeBoolean(message.isPinned);
			ostr.writeBoolean(message.hasAttachments);
			ostr.writeBoolean(message.isDraft);
			ostr.writeShort(message.type);
			ostr.writeShort(message.folderId);
			ostr.writeShort(message.accountId);
			ostr.writeShort(message.sourceFolderId);
			ostr.writeShort(message.sourceType);
			ostr.writeByte(message.flags);
			ostr.writeBoolean(message.isSelected);
			if (message.isSelected) {
				writeObjectList(ostr, message.toList);
				writeObjectList(ostr, message.ccList);
			}
			writeString(ostr, message.subject);
			writeFixedString(ostr, message.sender, 320);
		} catch (NullPointerException e) {
			log.error("MailHeader not containing needed data for serialization");
			throw e;
		}
	}

	/**
	 * Reads the fields into locals in writer order, passes most of them to the constructor, then
	 * sets isPinned, isHidden, isSelected and the lists afterwards. When isSelected is false, both
	 * lists stay null.
	 */
	private static MailMessage readMailHeader(DataInputStream istr) throws IOException {
		Date sentDate = readDate(istr);
		boolean unread = istr.readBoolean();
		short importance = istr.readShort();
		boolean isHidden = istr.readBoolean();
		boolean isPinned = istr.readBoolean();
		boolean hasAttachments = istr.readBoolean();
		boolean isDraft = istr.readBoolean();
		short type = istr.readShort();
		short folderId = istr.readShort();
		short accountId = istr.readShort();
		short sourceFolderId = istr.readShort();
		short sourceType = istr.readShort();
		byte flags = istr.readByte();
		boolean isSelected = istr.readBoolean();
		ObjectList toList = null;
		ObjectList ccList = null;
		if (isSelected) {
			toList = (ObjectList) readObjectList(istr);
			ccList = (ObjectList) readObjectList(istr);
		}
		String subject = readString(istr);
		String sender = readFixedString(istr, 320).trim();
		MailMessage header = new MailMessage(type, folderId, accountId, hasAttachments, sourceFolderId, sourceType, unread, importance, sender, subject, sentDate,
				isDraft, flags);
		header.isPinned = isPinned;
		header.isHidden = isHidden;
		header.isSelected = isSelected;
		if (isSelected) {
			header.toList = toList;
			header.ccList = ccList;
		}
		return header;
	}

	/**
	 * Writes the key count, then each key and its value, both with type codes, in keyList() order.
	 * A null list is written as an empty one with count 0. A SerializationException for a pair is
	 * printed, and the loop moves on to the next key.
	 */
	private static void writeArrayMap(DataOutputStream ostr, KeyValueList list) throws IOException {
		int len = 0;
		ObjectList keys = null;

		if (list == null) {
			list = new KeyValueList();
		}
		keys = list.keyList();
		len = keys.size();
		ostr.writeInt(len);

		log.debug("Serializing ArrayMap with size of: " + len);
		for (int i = 0; i < len; i++) {
			try {
				writeObject(ostr, keys.get(i));
				writeObject(ostr, list.get(keys.get(i)));
			} catch (SerializationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads len key/value pairs. If either read raises SerializationException, the pair is still
	 * put, with null for whatever was not read.
	 */
	private static KeyValueList readArrayMap(DataInputStream istr) throws IOException {
		int len = readLength(istr);
		Object key = null;
		Object value = null;

		log.debug("Deserializing ArrayMap with size of: " + len);
		KeyValueList list = new KeyValueList(initialCapacity(istr, len));
		for (int i = 0; i < len; i++) {
			key = null;
			value = null;
			try {
				key = readObject(istr);
				value = readObject(istr);
			} catch (SerializationException e) {
				e.printStackTrace();
			}
			list.put(key, value);
		}
		return list;
	}

	/**
	 * Always writes exactly len bytes: the value's UTF-8 bytes cut to fit, then ASCII spaces up to
	 * len, with null treated as empty. If the bytes fit, they are copied whole. If they overflow
	 * but the last byte inside the limit is ASCII, that byte is a complete character, so the cut
	 * is made right at the limit.
	 */
	private static void writeFixedString(DataOutputStream ostr, String value, int len) throws IOException {
		int i = 0;
		int j = len;
		if (value == null) {
			value = "";
		}
		byte[] data = value.getBytes("UTF-8");
		byte nd[] = null;
		if (data.length <= j) {
			len = data.length;
		} else {
			if ((data[j - 1] & 0x80) == 0) {
			} else {
				// walk UTF-8 sequences so a multi-byte character is not cut at the limit
				int i2 = 0;
				// i jumps by the sequence length that each lead byte's high bits give (two to six
				// bytes, otherwise one), and i2 remembers where the last sequence started. Example
				// with limit 4 and bytes 61 62 63 E2 82 AC: i goes 0, 1, 2, 3, then E2 starts a
				// three-byte sequence, so i becomes 6 while i2 stays 3.
				for (i = 0; i < j;) {
					i2 = i;
					if ((data[i] & 0xFF) >> 2 == 63) {
						i += 6;
						continue;
					}
					if ((data[i] & 0xFF) >> 3 == 31) {
						i += 5;
						continue;
					}
					if ((data[i] & 0xFF) >> 4 == 15) {
						i += 4;
						continue;
					}
					if ((data[i] & 0xFF) >> 5 == 7) {
						i += 3;
						continue;
					}
					if ((data[i] & 0xFF) >> 6 == 3) {
						i += 2;
						continue;
					}
					i += 1;
				}
				// Landing exactly on the limit means the last sequence ends there and all j bytes
				// are kept. Overshooting means that sequence would be split, so the cut moves back
				// to its start, which gives 3 in the example above.
				if (i == j) {
					len = j;
				} else {
					len = i2;
				}
			}
		}
		// Bytes from len up to the field width become spaces, which readFixedString later removes
		// with trim.
		nd = new byte[j];
		System.arraycopy(data, 0, nd, 0, len);
		for (int k = len; k < j; k++) {
			nd[k] = ' ';
		}
		ostr.write(nd, 0, j);
	}

	/**
	 * Reads the full fixed width and trims it. This strips the space padding, but also any leading
	 * or trailing whitespace the original value had.
	 */
	private static String readFixedString(DataInputStream istr, int len) throws IOException {
		byte[] d = new byte[len];
		istr.readFully(d, 0, len);
		return new String(d, "UTF-8").trim();
	}

	/**
	 * Writes the element count and each element with its type code. An element that tCode rejects
	 * is printed and replaced by DATA_NULL, so the count still matches what follows.
	 */
	private static void writeObjectList(DataOutputStream ostr, ObjectList list) throws IOException {
		ostr.writeInt(list.size());
		for (ElementIterator enum2 = list.iterator(); enum2.hasMore();) {
			try {
				writeObject(ostr, enum2.next());
			} catch (SerializationException e) {
				e.printStackTrace();
				ostr.writeInt(DATA_NULL);
			}
		}
	}

	/**
	 * Reads len tagged values. An element that raises SerializationException is skipped rather
	 * than added as null, so the list can come back shorter than len.
	 */
	private static ObjectList readObjectList(DataInputStream istr) throws IOException {
		int len = readLength(istr);
		ObjectList result = new ObjectList(initialCapacity(istr, len));

		for (int i = 0; i < len; i++) {
			try {
				result.add(readObject(istr));
			} catch (SerializationException wox) {
			}
		}
		return result;
	}

	/**
	 * Positional layout: fixed-width strings (255, 113 and 50 bytes), ints, a tagged pingSender,
	 * the nested AccountSettings block, then sync counters and flags. Strings longer than their
	 * width are truncated by writeFixedString, and readAccount consumes the identical sequence.
	 */
	private static void writeAccount(DataOutputStream ostr, Account account) throws IOException, SerializationException {
		writeFixedString(ostr, account.accountName, 255);
		ostr.writeInt(account.accountId);
		ostr.writeInt(account.sessionId);
		writeObject(ostr, account.pingSender);
		writeFixedString(ostr, account.statusText, 113);
		writeFixedString(ostr, account.errorText, 50);
		writeFixedString(ostr, account.detail, 255);
		writeFixedString(ostr, account.userName, 255);
		writeProtocolOptions(ostr, account.settings);
		writeFixedString(ostr, account.ispId, 255);
		writeFixedString(ostr, account.ispLabel, 255);
		ostr.writeInt(account.syncPeriod);
		ostr.writeLong(account.lastSyncTime);
		ostr.writeInt(account.lastEventId);
		ostr.writeInt(account.connectAttempts);
		ostr.writeBoolean(account.dirty);
		ostr.writeBoolean(account.offline);
	}

	/**
	 * The name field comes first because the constructor needs it, and it is then assigned to
	 * accountName as well. pingSender is cast to CompositeId, so it must have been written as one
	 * or as null.
	 */
	private static Account readAccount(DataInputStream istr) throws IOException, SerializationException {
		String name = readFixedString(istr, 255);
		Account account = new Account(name);
		account.accountName = name;
		account.accountId = istr.readInt();
		account.sessionId = istr.readInt();
		account.pingSender = (CompositeId) readObject(istr);
		account.statusText = readFixedString(istr, 113);
		account.errorText = readFixedString(istr, 50);
		account.detail = readFixedString(istr, 255);
		account.userName = readFixedString(istr, 255);
		account.settings = readProtocolOptions(istr);
		account.ispId = readFixedString(istr, 255);
		account.ispLabel = readFixedString(istr, 255);
		account.syncPeriod = istr.readInt();
		account.lastSyncTime = istr.readLong();
		account.lastEventId = istr.readInt();
		account.connectAttempts = istr.readInt();
		account.dirty = istr.readBoolean();
		account.offline = istr.readBoolean();
		return account;
	}

	/**
	 * Unlike the account's strings, the signature is length-prefixed rather than fixed width.
	 * signatureEnabled and flagBits are always written last.
	 */
	private static void writeProtocolOptions(DataOutputStream ostr, AccountSettings options) throws IOException {
		ostr.writeInt(options.maxRetries);
		writeString(ostr, options.signature);
		ostr.writeBoolean(options.notifications);
		ostr.writeBoolean(options.confirmDelete);
		ostr.writeBoolean(options.useSsl);
		ostr.writeBoolean(options.useSmtpAuth);
		ostr.writeBoolean(options.keepOnServer);
		ostr.writeBoolean(options.vibrate);
		ostr.writeInt(options.weekdayStartPush);
		ostr.writeInt(options.weekdayStopPush);
		ostr.writeInt(options.weekendStartPush);
		ostr.writeInt(options.weekendStopPush);
		ostr.writeByte(options.defaultPriority);
		ostr.writeByte(options.contentEncoding);
		ostr.writeByte(options.pollMode);
		ostr.writeByte(options.folderMode);
		ostr.writeBoolean(options.signatureEnabled);
		ostr.writeLong(options.flagBits);
	}

	private static AccountSettings readProtocolOptions(DataInputStream inp) throws IOException {
		AccountSettings options = new AccountSettings();
		options.maxRetries = inp.readInt();
		options.signature = readString(inp);
		options.notifications = inp.readBoolean();
		options.confirmDelete = inp.readBoolean();
		options.useSsl = inp.readBoolean();
		options.useSmtpAuth = inp.readBoolean();
		options.keepOnServer = inp.readBoolean();
		options.vibrate = inp.readBoolean();
		options.weekdayStartPush = inp.readInt();
		options.weekdayStopPush = inp.readInt();
		options.weekendStartPush = inp.readInt();
		options.weekendStopPush = inp.readInt();
		options.defaultPriority = inp.readByte();
		options.contentEncoding = inp.readByte();
		options.pollMode = inp.readByte();
		options.folderMode = inp.readByte();
		// The last boolean and long are read only when available() reports more than 532 bytes;
		// otherwise they keep the values that a new AccountSettings starts with.
		if (inp.available() > 532) {
			options.signatureEnabled = inp.readBoolean();
			options.flagBits = inp.readLong();
		}

		return options;
	}

	/**
	 * Writes the scalar fields and length-prefixed strings first. Then come six tagged values:
	 * settings, storedData as its toFlags() map or null, profile, counters, sessionKey and
	 * publicKey. The timestamp, three booleans, retryCount and lastPath follow. A null in any
	 * tagged slot costs only the four-byte DATA_NULL code.
	 */
	private static void writeAccountSettings(DataOutputStream ostr, ClientConfig config) throws IOException, SerializationException {
		ostr.writeBoolean(config.enabled);
		writeString(ostr, config.serverUrl);
		writeString(ostr, config.userName);
		writeString(ostr, config.password);
		ostr.writeInt(config.sequence);
		ostr.writeByte(config.protocolVersion);
		ostr.writeInt(config.flags);
		ostr.writeByte(config.mode);
		writeObject(ostr, config.settings);
		writeObject(ostr, config.storedData == null ? null : config.storedData.toFlags());
		writeObject(ostr, config.profile);
		log.debug("SERIALIZING knownendpoints:" + config.counters);
		writeObject(ostr, config.counters);
		writeObject(ostr, config.sessionKey);
		writeObject(ostr, config.publicKey);
		ostr.writeLong(config.timestamp);
		ostr.writeBoolean(config.connected);
		ostr.writeBoolean(config.debug);
		ostr.writeBoolean(config.dirty);
		ostr.writeInt(config.retryCount);
		writeString(ostr, config.lastPath);
	}

	/**
	 * Mirrors writeAccountSettings. storedData and profile are rebuilt only when the decoded value
	 * is non-null, wrapping the IntObjectMap in Profile or ClientInfo respectively; otherwise they
	 * keep the defaults of a new ClientConfig.
	 */
	private static ClientConfig readAccountSettings(DataInputStream inp) throws IOException, SerializationException {
		ClientConfig config = new ClientConfig();
		config.enabled = inp.readBoolean();
		config.serverUrl = readString(inp);
		config.userName = readString(inp);
		config.password = readString(inp);
		config.sequence = inp.readInt();
		config.protocolVersion = inp.readByte();
		config.flags = inp.readInt();
		config.mode = inp.readByte();
		config.settings = (CompositeId) readObject(inp);
		Object v = readObject(inp);
		if (v != null) {
			config.storedData = new Profile((IntObjectMap) v);
		}
		Object p = readObject(inp);
		if (p != null) {
			config.profile = new ClientInfo((IntObjectMap) p);
		}
		config.counters = (KeyValueList) readObject(inp);
		config.sessionKey = (byte[]) readObject(inp);
		config.publicKey = (byte[]) readObject(inp);
		config.timestamp = inp.readLong();
		config.connected = inp.readBoolean();
		config.debug = inp.readBoolean();
		// Each of the last three fields is read in its own try, so data that ends before dirty,
		// retryCount or lastPath still loads. The read failure is logged as a warning, and that
		// field keeps its default.
		try {
			config.dirty = inp.readBoolean();
		} catch (IOException e) {
			log.warn("Old settings with no exclusive bit: " + e);
		}
		try {
			config.retryCount = inp.readInt();
		} catch (IOException e) {
			log.warn("Old settings with no trigger port " + e);
		}
		try {
			config.lastPath = readString(inp);
		} catch (IOException e) {
			log.warn("Old settings with no last path " + e);
		}
		return config;
	}

	/**
	 * Two layouts share the trailing shorts lastChangeCount, remoteChangeCount, flags and itemId.
	 * For a NativeMailId kind, the nativeId, index, marker, localId, target and type are written;
	 * for any other kind, only kind.hashCode(), index and type.
	 */
	private static void writeEndpoint(DataOutputStream ostr, ChangeRecord endpoint) throws IOException {
		Versioned info = endpoint.kind;

		if (info instanceof NativeMailId) {
			ostr.writeInt(((NativeMailId) info).nativeId);
			ostr.writeInt(endpoint.index);
			// 0x100 marks the native form, which adds localId, a target int and the type after the
			// index. readEndpoint keys on 256, so a non-native type equal to 0x100 would be misread.
			ostr.writeShort(0x100);
			ostr.writeInt(((NativeMailId) info).localId);
			// A null target is written as 26, and readEndpoint turns 26 back into null, so a
			// target whose toInt() is 26 also reads back as null.
			if (endpoint.target == null) {
				ostr.writeInt(26);
			} else {
				ostr.writeInt(((BoolFlag) endpoint.target).toInt());
			}
			ostr.writeShort(endpoint.type);
		} else {
			ostr.writeInt(endpoint.kind.hashCode());
			ostr.writeInt(endpoint.index);
			ostr.writeShort(endpoint.type);
		}
		ostr.writeShort(endpoint.lastChangeCount);
		ostr.writeShort(endpoint.remoteChangeCount);
		ostr.writeShort(endpoint.flags);
		ostr.writeShort(endpoint.itemId);
	}

	/**
	 * Reads the first int, the index and a short; a short of 256 selects the native form, which
	 * then reads localId, the target int and the real type. itemId comes last on the stream but is
	 * a constructor argument of NativeMailId and ChangeRecord, so both objects are built only
	 * after every field is consumed. The non-native form rebuilds the kind as an ItemId from the
	 * stored hash code, and flags are applied with addFlag.
	 */
	private static ChangeRecord readEndpoint(DataInputStream istr) throws IOException {
		Versioned defaultInfo = null;
		int folderRef = istr.readInt();
		int volId = istr.readInt();
		short type = istr.readShort();
		int deviceNativeId = -1;
		BoolFlag remoteFolderData = null;
		if (type == 256) {
			deviceNativeId = istr.readInt();
			int volNativeId = istr.readInt();
			remoteFolderData = volNativeId == 26 ? null : new BoolFlag(volNativeId);
		}
		boolean nativeForm = type == 256;
		if (nativeForm) {
			type = istr.readShort();
		}
		short lastChangeCount = istr.readShort();
		short remoteChangeCount = istr.readShort();
		short flags = istr.readShort();
		short itemId = istr.readShort();
		defaultInfo = nativeForm ? (Versioned) new NativeMailId(folderRef, itemId, deviceNativeId) : (Versioned) new ItemId(folderRef);
		ChangeRecord endpoint = new ChangeRecord(itemId, volId, defaultInfo, remoteFolderData, type);
		endpoint.lastChangeCount = lastChangeCount;
		endpoint.remoteChangeCount = remoteChangeCount;
		endpoint.addFlag(flags);
		return endpoint;
	}

	/**
	 * Change, SyncItem and MailAddress payloads are bare property maps, each wrapped here in its
	 * own type.
	 */
	private static Change readContainer(DataInputStream istr) throws IOException {
		return new Change(readPropertyMap(istr));
	}

	private static SyncItem readFolder(DataInputStream istr) throws IOException {
		return new SyncItem(readPropertyMap(istr));
	}

	private static MailAddress readTemplate(DataInputStream istr) throws IOException {
		return new MailAddress(readPropertyMap(istr));
	}

	/**
	 * Makes two passes over the keys. The first counts the entries whose key and value both have a
	 * type code, and the second writes only those, so the count written up front equals the number
	 * of entries that follow. Calling tCode before each writeObject keeps a rejected entry from
	 * emitting a key without its value.
	 */
	private static void writeHashtable(DataOutputStream ostr, Hashtable params) throws IOException {
		int count = 0;
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			try {
				tCode(key);
				tCode(params.get(key));
				count++;
			} catch (SerializationException ex) {
			}
		}
		ostr.writeInt(count);
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			try {
				tCode(key);
				tCode(params.get(key));
				writeObject(ostr, key);
				writeObject(ostr, params.get(key));
			} catch (SerializationException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads len key/value pairs; Java evaluates the key's readObject before the value's. A pair
	 * that raises SerializationException is printed and dropped.
	 */
	private static Hashtable readHashtable(DataInputStream istr) throws IOException {
		Hashtable result = new Hashtable();
		int len = readLength(istr);
		for (int i = 0; i < len; i++) {
			try {
				result.put(readObject(istr), readObject(istr));
			} catch (SerializationException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Writes four length-prefixed strings, lastModified as epoch milliseconds, and the data as a
	 * length plus raw bytes, the same layout writeBytes uses.
	 */
	private static void writeResource(DataOutputStream ostr, Z7Resource rc) throws IOException {
		writeString(ostr, rc.resourceUid);
		writeString(ostr, rc.contentType);
		writeString(ostr, rc.provisioningId);
		writeString(ostr, rc.locale);
		ostr.writeLong(rc.lastModified.getTime());
		ostr.writeInt(rc.data.length);
		ostr.write(rc.data);

	}

	/**
	 * Mirror of writeResource. Failures while reading the data block are logged with the resource
	 * uid and rethrown unchanged.
	 */
	private static Z7Resource readResource(DataInputStream istr) throws IOException {
		Z7Resource result = new Z7Resource();
		result.resourceUid = readString(istr);
		result.contentType = readString(istr);
		result.provisioningId = readString(istr);
		result.locale = readString(istr);
		result.lastModified = new Date(istr.readLong());
		int len = readLength(istr);
		try {
			result.data = readBlock(istr, len);
		} catch (EOFException eofe) {
			log.debug("EOFException while deserializing resource '" + result.resourceUid + "' data");
			throw eofe;
		} catch (IOException ioe) {
			log.debug("IOException while deserializing resource '" + result.resourceUid + "' data");
			throw ioe;
		}
		return result;

	}

}
