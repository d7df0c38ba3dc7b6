package unnamed;

/**
 * One sync item on the wire: a change of one item (add, update, delete, prune, item request or
 * response) with its ids, change counts and data. Each field is kept under one key; the getters
 * and setters with other names read and write the same key.
 */
public class Change extends IntObjectMap {

    /** Sync id of the item. */
    private static final int ITEM_ID = ResourceCodes.gammaCode1;
    /** Sync id of the parent folder. */
    private static final int FOLDER_ID = ResourceCodes.gammaCode2;
    /** Operation: 1 add, 2 update, 3 delete, 4 item request, 5 item response, 6 prune, 7 status. */
    private static final int OP = ResourceCodes.gammaCode3;
    /** Data type: 1 folder, 101 mail. */
    private static final int DATA_TYPE = ResourceCodes.gammaCode4;
    /** The item data (a MailItem or FolderEntry map). */
    private static final int DATA = ResourceCodes.gammaCode5;
    /** The sender's own change count. */
    private static final int OWN_COUNT = ResourceCodes.gammaCode8;
    /** The sender's last seen change count of the receiver. */
    private static final int PEER_COUNT = ResourceCodes.gammaCode16;
    /** Bit 1 search a duplicate, bit 2 merge, bit 4 merge direction. */
    private static final int FLAGS = ResourceCodes.gammaCode24;
    private static final int PRIORITY = ResourceCodes.gammaCode25;

    private static final LogCanvas log = LogCanvas.getInstance();

    public Change() {
        super();
    }

    public Change(IntObjectMap map) {
        super(map);
    }

    public Change(int folderId, int itemId, short ownCount, short peerCount, short dataType) {
        super();
        put(ITEM_ID, new Integer(itemId));
        put(FOLDER_ID, new Integer(folderId));
        put(OWN_COUNT, new Short(ownCount));
        put(PEER_COUNT, new Short(peerCount));
        put(DATA_TYPE, new Short(dataType));
    }

    /**
     * A copy of the change given as attributes, with its id, flags, sequence and data set from the
     * other arguments.
     */
    public Change(int id, int flags, int seq, SyncItemData data, Object attributes) {
        super(attributes instanceof IntObjectMap ? (IntObjectMap) attributes : null);
        put(ITEM_ID, new Integer(id));
        setFlags(flags);
        setSequence(seq);
        setData(data);
    }

    public final int getItemId() {
        return getInt(ITEM_ID, 0);
    }

    public final int getId() {
        return getItemId();
    }

    public final int getFolderId() {
        return getInt(FOLDER_ID, 0);
    }

    public final int getCategoryId() {
        return getFolderId();
    }

    public final short getChangeCount() {
        return getShort(OWN_COUNT, (short) 0);
    }

    public final short getLocalChangeCount() {
        return getChangeCount();
    }

    public final short getSequence() {
        return getChangeCount();
    }

    public final void setSequence(int seq) {
        put(OWN_COUNT, new Short((short) seq));
    }

    public final short getRemoteLocalCount() {
        return getShort(PEER_COUNT, (short) 0);
    }

    public final short getRemoteChangeCount() {
        return getRemoteLocalCount();
    }

    public final short getVersion() {
        return getRemoteLocalCount();
    }

    public final void setLocalCount(short count) {
        put(PEER_COUNT, new Short(count));
    }

    public final int getOperation() {
        return getShort(OP, (short) 0);
    }

    public final int getType() {
        return getOperation();
    }

    public final void setOperation(int op) {
        put(OP, new Short((short) op));
    }

    public final void setType(int op) {
        setOperation(op);
    }

    public final short getEntryType() {
        return getShort(DATA_TYPE, (short) 0);
    }

    public final short getDataType() {
        return getEntryType();
    }

    /**
     * A received data map is wrapped once as SyncItemData and kept, so later changes to it stay
     * in this change.
     */
    public final SyncItemData getData() {
        Object value = get(DATA);
        if (value == null || value instanceof SyncItemData) {
            return (SyncItemData) value;
        }
        if (!(value instanceof IntObjectMap)) {
            return null;
        }
        SyncItemData data = new SyncItemData((IntObjectMap) value);
        put(DATA, data);
        return data;
    }

    public final SyncItemData getItemData() {
        return getData();
    }

    public IntObjectMap getPayload() {
        return getData();
    }

    public final void setData(SyncItemData data) {
        if (data == null) {
            remove(DATA);
        } else {
            put(DATA, data);
        }
    }

    public final void setItemData(SyncItemData data) {
        setData(data);
    }

    public final int getFlags() {
        return getInt(FLAGS, 0);
    }

    public final void setFlags(int flags) {
        put(FLAGS, new Integer(flags));
    }

    public final int getPriority() {
        return getShort(PRIORITY, (short) 0);
    }

    public final void setPriority(int priority) {
        put(PRIORITY, new Short((short) priority));
    }

    /** The whole change, for the copy constructor. */
    public final Object getAttributes() {
        return this;
    }

    public final void mergeFrom(Change other) {
        putAll(other);
    }

    public final Object toMap() {
        return this;
    }

    /** Copies the ids, both counts, the data type and the flags, not the data. */
    public final void copyIds(Change c) {
        put(ITEM_ID, new Integer(c.getItemId()));
        put(FOLDER_ID, new Integer(c.getFolderId()));
        put(OWN_COUNT, new Short(c.getChangeCount()));
        put(PEER_COUNT, new Short(c.getRemoteLocalCount()));
        put(DATA_TYPE, new Short(c.getEntryType()));
        setFlags(c.getFlags());
    }

    /**
     * Type-checks the fields and the data: a mail (101) as MailItem, anything else as
     * SyncItemData.
     */
    public boolean validate(ReadStatus s) {
        if (!isType(ITEM_ID, Integer.class) || !isType(FOLDER_ID, Integer.class)
                || !isType(FLAGS, Integer.class) || !isType(OWN_COUNT, Short.class)
                || !isType(PEER_COUNT, Short.class) || !isType(OP, Short.class)
                || !isType(DATA_TYPE, Short.class) || !isType(PRIORITY, Short.class)
                || !isType(DATA, IntObjectMap.class)) {
            log.error("Change field of invalid type");
            return false;
        }
        SyncItemData data = getData();
        if (data == null) {
            return true;
        }
        return getEntryType() == 101 ? new MailItem(data).validate() : data.validate();
    }

    private boolean isType(int key, Class type) {
        Object value = get(key);
        return value == null || type.isInstance(value);
    }
}
