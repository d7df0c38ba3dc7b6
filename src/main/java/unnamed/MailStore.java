package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The mail store of one account, kept in record stores named Z7Mail&lt;account&gt;&lt;part&gt;:
 * F the folders (one FolderIndex each), H&lt;folder&gt; a folder's index (record 1) and its mail
 * headers (records 2 to 101, one per header id), D&lt;folder&gt; the mail data under the same
 * record ids, S the sync map (record 1 = data store change count and next sync id, then one
 * ChangeRecord each) and T the transaction log (record 1).
 *
 * It serves the sync engine as its sync map store and its native item store, and the screens as
 * their mail store. Folder keys are ItemIds and mail keys NativeMailIds (header id, folder id);
 * the well-known folders have the same sync id and folder id. A stored MailMessage has type =
 * its header id and folderId = accountId = its folder id.
 */
public final class MailStore {

    private static final LogCanvas log = LogCanvas.getInstance();

    private static final String TX_LOGS = "tx_logs";
    private static final int STORE_IDLE_TIME = 10000;
    /** Header ids run from 2 to 101, as FolderIndex.createEmptyIndex lays them out. */
    private static final int LAST_HEADER_ID = 101;
    /** Sync ids the client gives its own items start here, above the ids the server gives. */
    private static final int FIRST_LOCAL_SYNC_ID = 0x40000000;

    private static final short[] FOLDER_IDS = { 1, 2, 4, 5 };
    private static final String[] FOLDER_NAMES = { "Inbox", "Outbox", "Drafts", "Sent" };

    /** Folder position to FolderIndex. */
    public IntObjectMap entries = new IntObjectMap();
    /** The store the transaction log keeps "tx_logs" in. */
    public SimpleMap listeners = new SimpleMap();
    public Account account;
    public Vector selection = new Vector();
    /** Failed deliveries in a row; below 0 no resend is scheduled. */
    public int retryCount = 0;
    public boolean ready = false;

    private final String prefix;
    private Vector views = new Vector();
    private PersistentStore folderStore;
    private PersistentStore syncStore;
    private PersistentStore txStore;
    /** Folder id to its header and data stores. */
    private Hashtable headerStores = new Hashtable();
    private Hashtable dataStores = new Hashtable();

    /** Sync id to ChangeRecord, and sync id to its record id in the S store. */
    private Hashtable syncRecords = new Hashtable();
    private Hashtable syncRecordIds = new Hashtable();
    private int changeCount = 0;
    private int nextSyncId = FIRST_LOCAL_SYNC_ID;

    public MailStore(Account account) throws RecordStoreFullException {
        this.account = account;
        this.prefix = "Z7Mail" + account.accountId;
        txStore = new PersistentStore(prefix + "T", STORE_IDLE_TIME);
        IntObjectMap txLogs = null;
        try {
            byte[] data = txStore.getRecord(1);
            if (data != null) {
                txLogs = (IntObjectMap) ObjectSerializer.deserialize(data);
            }
        } catch (Exception e) {
            log.error("Cannot read the transaction log: " + e);
        }
        listeners.put(TX_LOGS, txLogs != null ? txLogs : new IntObjectMap());
        if (txStore.getNumRecords() == 0) {
            byte[] empty = serialize(listeners.get(TX_LOGS));
            txStore.addRecord(empty, 0, empty.length);
        }
    }

    // ------------------------------------------------------------------ persistence helpers

    private static byte[] serialize(Object o) {
        try {
            return ObjectSerializer.serialize(o);
        } catch (Exception e) {
            log.error("Cannot serialize " + o + ": " + e);
            return new byte[0];
        }
    }

    private static Object deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return ObjectSerializer.deserialize(data);
        } catch (Exception e) {
            log.error("Cannot deserialize a record: " + e);
            return null;
        }
    }

    private PersistentStore headerStore(short folderId) {
        return folderStore(headerStores, "H", folderId);
    }

    private PersistentStore dataStore(short folderId) {
        return folderStore(dataStores, "D", folderId);
    }

    private PersistentStore folderStore(Hashtable opened, String part, short folderId) {
        PersistentStore s = (PersistentStore) opened.get(new Short(folderId));
        if (s == null) {
            s = new PersistentStore(prefix + part + folderId, STORE_IDLE_TIME);
            opened.put(new Short(folderId), s);
        }
        return s;
    }

    /** Fills a new header or data store with record 1 and empty records for every header id. */
    private static void prepare(PersistentStore s, byte[] first) throws RecordStoreFullException {
        if (s.getNumRecords() == 0) {
            s.addRecord(first, 0, first.length);
            for (int id = 2; id <= LAST_HEADER_ID; id++) {
                s.addRecord(new byte[0], 0, 0);
            }
        }
    }

    // ------------------------------------------------------------------ UI and account API

    public void open() {
        folderStore = new PersistentStore(prefix + "F", STORE_IDLE_TIME);
        onConnect();
        if (folderStore.getNumRecords() == 0) {
            for (int i = 0; i < FOLDER_IDS.length; i++) {
                FolderIndex folder = new FolderIndex((short) account.accountId, FOLDER_IDS[i], (short) 0);
                folder.put(FolderEntry.NAME, FOLDER_NAMES[i]);
                byte[] data = serialize(folder);
                try {
                    folderStore.addRecord(data, 0, data.length);
                    prepare(headerStore(FOLDER_IDS[i]), FolderIndex.createEmptyIndex());
                    prepare(dataStore(FOLDER_IDS[i]), new byte[0]);
                } catch (RecordStoreFullException e) {
                    log.error("No room for the mail folders");
                }
            }
        }
    }

    /** Loads the folders and their indexes. */
    public synchronized void load() {
        IntObjectMap loaded = new IntObjectMap();
        for (int recordId = 1, n = folderStore.getNumRecords(); recordId <= n; recordId++) {
            FolderIndex folder = (FolderIndex) deserialize(folderStore.getRecord(recordId));
            if (folder == null) {
                continue;
            }
            readIndex(folder);
            loaded.put(loaded.size, folder);
        }
        entries = loaded;
        ready = true;
    }

    private void readIndex(FolderIndex folder) {
        byte[] index = headerStore(folder.folderId).getRecord(1);
        folder.headerIds.removeAllElements();
        folder.timestamps.removeAllElements();
        folder.freeHeaderIds.removeAllElements();
        for (int i = 0; index != null && i + 10 <= index.length; i += 10) {
            short id = (short) (((index[i] & 0xff) << 8) | (index[i + 1] & 0xff));
            long ts = 0;
            for (int b = 2; b < 10; b++) {
                ts = (ts << 8) | (index[i + b] & 0xff);
            }
            if (ts == -1) {
                folder.freeHeaderIds.addElement(new Short(id));
            } else {
                folder.headerIds.addElement(new Short(id));
                folder.timestamps.addElement(new Long(ts));
            }
        }
    }

    private void writeIndex(FolderIndex folder, byte[] index) throws RecordStoreFullException {
        if (index != null) {
            headerStore(folder.folderId).setRecord(1, index, 0, index.length);
        }
    }

    public void refresh() {
        load();
    }

    public void refreshFolders() {
        load();
    }

    public void addView(MessageListScreen view) {
        if (!views.contains(view)) {
            views.addElement(view);
        }
    }

    public void addListener(MessageListScreen view) {
        addView(view);
    }

    private void notifyViews(ChangeRecord record, int status) {
        for (int i = 0; i < views.size(); i++) {
            ((MessageListScreen) views.elementAt(i)).onDataChanged(account.accountId, record, status);
        }
    }

    /** The folder with this folder id, or null. */
    public FolderIndex findById(short folderId) {
        for (int i = 0; i < entries.size; i++) {
            FolderIndex folder = (FolderIndex) entries.getValue(i);
            if (folder.folderId == folderId) {
                return folder;
            }
        }
        return null;
    }

    public MailStore getFolders(boolean reload) {
        if (reload) {
            load();
        }
        return this;
    }

    public FolderIndex getFolder(int folderIndex) {
        return (FolderIndex) entries.getValue(folderIndex);
    }

    public short getIdentifier(int folderIndex) {
        return getFolder(folderIndex).folderId;
    }

    /** The headers of the given folder position from offset on, newest first. */
    public MailMessage[] fetchMessages(MailMessage[] rows, int offset, int folderIndex, boolean reload) {
        FolderIndex folder = getFolder(folderIndex);
        short[] ids = folder.getActiveIds();
        if (rows == null) {
            rows = new MailMessage[Math.max(1, ids.length - offset)];
        }
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (offset + i < ids.length && offset + i >= 0) ? loadMessage(ids[offset + i], folder.folderId) : null;
        }
        return rows;
    }

    public MailMessage loadMessage(int headerId, short folderId) {
        return (MailMessage) deserialize(headerStore(folderId).getRecord(headerId));
    }

    /** The header with this header id in this folder, or null. */
    public MailMessage getMessage(short folderId, short headerId) {
        FolderIndex folder = findById(folderId);
        if (folder == null || !folder.headerIds.contains(new Short(headerId))) {
            return null;
        }
        return loadMessage(headerId, folderId);
    }

    /** The header at this position of the folder at this folder position, or null. */
    public MailMessage getMessage(int position, int folderIndex) {
        FolderIndex folder = getFolder(folderIndex);
        short headerId = folder.getHeaderId(position);
        return headerId < 0 ? null : loadMessage(headerId, folder.folderId);
    }

    public Object lookup(short folderId, short headerId) {
        return getMessage(folderId, headerId);
    }

    public MailItem getMessageData(short folderId, short headerId) {
        Object data = deserialize(dataStore(folderId).getRecord(headerId));
        return data == null ? null : new MailItem((IntObjectMap) data);
    }

    public ChangeRecord getChange(MailMessage message) {
        ChangeRecord[] out = new ChangeRecord[1];
        return TagConstant.isPlain(findByKey(message.getKey(), out)) ? out[0] : null;
    }

    public void saveFolder(FolderIndex folder) {
        for (int i = 0; i < entries.size; i++) {
            if (entries.getValue(i) == folder) {
                byte[] data = serialize(folder);
                try {
                    folderStore.setRecord(i + 1, data, 0, data.length);
                } catch (RecordStoreFullException e) {
                    log.error("No room to save the folder " + folder.folderId);
                }
            }
        }
    }

    /**
     * Rewrites a header. When its unread flag changed, the mail data follows, and for a mail the
     * server knows the change is logged for it.
     */
    public void saveMessage(MailMessage message) {
        MailMessage old = loadMessage(message.type, message.folderId);
        writeHeader(message);
        if (old != null && old.unread != message.unread) {
            MailItem item = getMessageData(message.folderId, message.type);
            if (item != null) {
                item.setUnread(message.unread);
                writeData(message, item);
            }
            MailItem change = new MailItem();
            change.setUnread(message.unread);
            if (account.connection != null && getChange(message) != null) {
                // flag 1: logged as an update although the item's key and target stay the same
                account.connection.applyChange(new ItemId(message.folderId), message.getKey(), new BoolFlag(true), null, change, 1);
            }
        }
    }

    public void updateMessage(MailMessage message) {
        saveMessage(message);
    }

    private void writeHeader(MailMessage message) {
        byte[] data = serialize(message);
        try {
            headerStore(message.folderId).setRecord(message.type, data, 0, data.length);
        } catch (RecordStoreFullException e) {
            log.error("No room to save a mail header");
        }
    }

    private void writeData(MailMessage message, MailItem item) {
        byte[] data = serialize(item);
        try {
            dataStore(message.folderId).setRecord(message.type, data, 0, data.length);
        } catch (RecordStoreFullException e) {
            log.error("No room to save a mail");
        }
    }

    /**
     * Stores a new mail in a folder: takes a free header id (dropping the oldest mail of a full
     * folder), writes header and data and enters it in the folder index.
     */
    private synchronized MailMessage storeMessage(short folderId, MailMessage message, MailItem item) throws RecordStoreFullException {
        FolderIndex folder = findById(folderId);
        if (folder == null) {
            return null;
        }
        if (folder.freeHeaderIds.isEmpty()) {
            removeMessage(folder, folder.getLastId());
        }
        short headerId = ((Short) folder.freeHeaderIds.elementAt(0)).shortValue();
        folder.freeHeaderIds.removeElementAt(0);
        message.type = headerId;
        message.folderId = folderId;
        message.accountId = folderId;
        if (message.sentDate == null) {
            message.sentDate = item.getDeliveryTime() != null ? item.getDeliveryTime() : new Date();
        }
        byte[] header = serialize(message);
        byte[] data = serialize(item);
        headerStore(folderId).setRecord(headerId, header, 0, header.length);
        dataStore(folderId).setRecord(headerId, data, 0, data.length);
        long ts = Math.max(1, message.sentDate.getTime());
        writeIndex(folder, folder.insertEntry(ts, headerId));
        if (message.unread) {
            // the folder tab counts the unread mail
            folder.incrementPending();
            saveFolder(folder);
        }
        return message;
    }

    /** Removes a mail from its folder and frees its header id. */
    private synchronized void removeMessage(FolderIndex folder, short headerId) {
        int at = folder.headerIds.indexOf(new Short(headerId));
        if (at < 0) {
            return;
        }
        long ts = ((Long) folder.timestamps.elementAt(at)).longValue();
        MailMessage removed = loadMessage(headerId, folder.folderId);
        if (removed != null && removed.unread) {
            folder.decrementPending();
            saveFolder(folder);
        }
        try {
            writeIndex(folder, folder.removeEntry(ts, headerId));
            headerStore(folder.folderId).setRecord(headerId, new byte[0], 0, 0);
            dataStore(folder.folderId).setRecord(headerId, new byte[0], 0, 0);
        } catch (RecordStoreFullException e) {
            log.error("No room to update the folder index");
        }
    }

    /**
     * Stores a mail written on the phone. Its type names the folder: 2 the outbox, where it is
     * logged as an add and so sent, 4 the drafts.
     */
    public void saveMessageData(MailMessage message, MailItem item) throws RecordStoreFullException {
        short folderId = message.type;
        if (folderId == 2) {
            item.setSyncDataFlags(1);
        }
        if (storeMessage(folderId, message, item) != null && folderId == 2 && account.connection != null) {
            account.connection.applyChange(new ItemId(folderId), message.getKey(), new BoolFlag(true), null, item, 0);
        }
        notifyViews(null, 1);
    }

    /** Re-saves an edited draft. */
    public void saveChange(ChangeRecord record, MailMessage message, MailItem item) throws RecordStoreFullException {
        byte[] header = serialize(message);
        byte[] data = serialize(item);
        headerStore(message.folderId).setRecord(message.type, header, 0, header.length);
        dataStore(message.folderId).setRecord(message.type, data, 0, data.length);
    }

    /** Moves a mail to another folder: logged as a delete there and an add here. */
    public void moveMessage(MailMessage message, short folderId) throws RecordStoreFullException {
        MailItem item = getMessageData(message.folderId, message.type);
        if (item == null) {
            return;
        }
        deleteMessage(message);
        MailMessage moved = new MailMessage(item, folderId, folderId);
        moved.unread = message.unread;
        if (storeMessage(folderId, moved, item) != null && account.connection != null) {
            item.setSyncDataFlags(1);
            account.connection.applyChange(new ItemId(folderId), moved.getKey(), new BoolFlag(true), null, item, 0);
        }
    }

    /** Deletes a mail here and logs the delete for the server. */
    public void deleteMessage(MailMessage message) {
        FolderIndex folder = findById(message.folderId);
        if (folder == null) {
            return;
        }
        if (account.connection != null) {
            account.connection.removeItem(new ItemId(message.folderId), message.getKey());
        }
        removeMessage(folder, message.type);
        notifyViews(null, 3);
    }

    /** Frees room: drops the oldest mail of the fullest folder. */
    public void compact() {
        FolderIndex fullest = null;
        for (int i = 0; i < entries.size; i++) {
            FolderIndex folder = (FolderIndex) entries.getValue(i);
            if (fullest == null || folder.headerIds.size() > fullest.headerIds.size()) {
                fullest = folder;
            }
        }
        if (fullest != null && !fullest.headerIds.isEmpty()) {
            removeMessage(fullest, fullest.getLastId());
        }
    }

    public void syncMailStore() {
        if (account.connection != null) {
            account.connection.startSync();
            account.connection.requestSync(true);
        }
    }

    public void flush() {
        try {
            afterSave();
        } catch (Exception e) {
            log.error("Cannot save the transaction log: " + e);
        }
    }

    public void deleteAll() {
        for (int i = 0; i < FOLDER_IDS.length; i++) {
            headerStore(FOLDER_IDS[i]).deleteStore();
            dataStore(FOLDER_IDS[i]).deleteStore();
        }
        new PersistentStore(prefix + "F", STORE_IDLE_TIME).deleteStore();
        new PersistentStore(prefix + "S", STORE_IDLE_TIME).deleteStore();
        txStore.deleteStore();
        ready = false;
    }

    // ------------------------------------------------------------------ sync map persistence

    private void writeSyncHeader() {
        IntObjectMap header = new IntObjectMap();
        header.put(0, new Integer(changeCount));
        header.put(1, new Integer(nextSyncId));
        byte[] data = serialize(header);
        try {
            if (syncStore.getNumRecords() == 0) {
                syncStore.addRecord(data, 0, data.length);
            } else {
                syncStore.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
            log.error("No room for the sync map");
        }
    }

    /** Loads the sync map records. */
    public synchronized void onConnect() {
        if (syncStore != null) {
            return;
        }
        syncStore = new PersistentStore(prefix + "S", STORE_IDLE_TIME);
        if (syncStore.getNumRecords() == 0) {
            writeSyncHeader();
            return;
        }
        RecordEnumeration e = syncStore.enumerateRecords();
        try {
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                Object o = deserialize(syncStore.getRecord(recordId));
                if (recordId == 1 && o instanceof IntObjectMap) {
                    changeCount = ((IntObjectMap) o).getInt(0, 0);
                    nextSyncId = ((IntObjectMap) o).getInt(1, FIRST_LOCAL_SYNC_ID);
                } else if (o instanceof ChangeRecord) {
                    Integer index = new Integer(((ChangeRecord) o).index);
                    syncRecords.put(index, o);
                    syncRecordIds.put(index, new Integer(recordId));
                }
            }
        } catch (Exception ex) {
            log.error("Cannot read the sync map: " + ex);
        } finally {
            e.destroy();
        }
    }

    public void addCommands() {
    }

    /** Drops every sync map record. */
    public synchronized TagConstant reset() {
        for (Enumeration e = syncRecordIds.elements(); e.hasMoreElements();) {
            syncStore.deleteRecord(((Integer) e.nextElement()).intValue());
        }
        syncRecords.clear();
        syncRecordIds.clear();
        return TagConstant.zeroValue;
    }

    public synchronized TagConstant findById(int syncId, ChangeRecord[] out) {
        out[0] = (ChangeRecord) syncRecords.get(new Integer(syncId));
        return out[0] != null ? TagConstant.zeroValue : TagConstant.category1Sub5;
    }

    private static boolean sameKey(Versioned a, Versioned b) {
        if (a instanceof ItemId && b instanceof ItemId) {
            return ((ItemId) a).value == ((ItemId) b).value;
        }
        return a != null && a.equals(b);
    }

    public synchronized TagConstant findByKey(Versioned key, ChangeRecord[] out) {
        out[0] = null;
        for (Enumeration e = syncRecords.elements(); e.hasMoreElements();) {
            ChangeRecord record = (ChangeRecord) e.nextElement();
            // a deleted mail's record may still hold the key of a new mail that reuses its
            // header id: the live record wins
            if (sameKey(key, record.kind) && (out[0] == null || out[0].isDeleted())) {
                out[0] = record;
            }
        }
        return out[0] != null ? TagConstant.zeroValue : TagConstant.category1Sub5;
    }

    public synchronized TagConstant update(ChangeRecord record) {
        Integer recordId = (Integer) syncRecordIds.get(new Integer(record.index));
        if (recordId == null) {
            return downloadState(record);
        }
        byte[] data = serialize(record);
        try {
            syncStore.setRecord(recordId.intValue(), data, 0, data.length);
        } catch (RecordStoreFullException e) {
            return TagConstant.category1Sub1;
        }
        syncRecords.put(new Integer(record.index), record);
        return TagConstant.zeroValue;
    }

    public synchronized TagConstant downloadState(ChangeRecord record) {
        byte[] data = serialize(record);
        try {
            int recordId = syncStore.addRecord(data, 0, data.length);
            syncRecords.put(new Integer(record.index), record);
            syncRecordIds.put(new Integer(record.index), new Integer(recordId));
        } catch (RecordStoreFullException e) {
            return TagConstant.category1Sub1;
        }
        return TagConstant.zeroValue;
    }

    /** Removes the record with this sync id. */
    public synchronized TagConstant account(int syncId) {
        Integer recordId = (Integer) syncRecordIds.remove(new Integer(syncId));
        syncRecords.remove(new Integer(syncId));
        if (recordId == null) {
            return TagConstant.category1Sub5;
        }
        syncStore.deleteRecord(recordId.intValue());
        return TagConstant.zeroValue;
    }

    public TagConstant findCategory(int syncId, BaseTask[] out) {
        out[0] = new ItemId(syncId);
        return TagConstant.zeroValue;
    }

    public TagConstant findCategoryId(BaseTask key, int[] out) {
        out[0] = key == null ? 0 : ((ItemId) key).value;
        return TagConstant.zeroValue;
    }

    public synchronized ElementIterator message() {
        Vector copy = new Vector();
        for (Enumeration e = syncRecords.elements(); e.hasMoreElements();) {
            copy.addElement(e.nextElement());
        }
        return new EnumIterator(copy.elements());
    }

    public synchronized int messageInfo() {
        int id = nextSyncId++;
        writeSyncHeader();
        return id;
    }

    public synchronized TagConstant checkItem(int count) {
        changeCount = count;
        writeSyncHeader();
        return TagConstant.zeroValue;
    }

    public int getCount() {
        return changeCount;
    }

    // ------------------------------------------------------------------ native item store

    public TagConstant checkPendingStatus() {
        return TagConstant.zeroValue;
    }

    public boolean supportsLocalChanges() {
        return true;
    }

    private static short folderId(BaseTask folder) {
        return folder instanceof ItemId ? (short) ((ItemId) folder).value : (short) 0;
    }

    private MailMessage header(Versioned key) {
        if (!(key instanceof NativeMailId)) {
            return null;
        }
        NativeMailId id = (NativeMailId) key;
        for (int i = 0; i < entries.size; i++) {
            FolderIndex folder = (FolderIndex) entries.getValue(i);
            MailMessage message = getMessage(folder.folderId, (short) id.nativeId);
            if (message != null && message.getKey().equals(key)) {
                return message;
            }
        }
        return null;
    }

    /** The mail data to send; it carries the full data, so the sync flag is set. */
    public TagConstant fetchItem(BaseTask folder, Versioned key, SyncItemData[] out) {
        MailMessage message = header(key);
        MailItem item = message == null ? null : getMessageData(message.folderId, message.type);
        if (item == null) {
            out[0] = null;
            return TagConstant.category1Sub5;
        }
        item.setSyncDataFlags(1);
        out[0] = item;
        return TagConstant.zeroValue;
    }

    /** Applies a change from the server (such as the unread flag) to a stored mail. */
    public TagConstant updateItem(BaseTask folder, Versioned key, SyncItemData data, Versioned[] newKey, BoolFlag[] target) {
        MailMessage message = header(key);
        MailItem item = message == null ? null : getMessageData(message.folderId, message.type);
        if (item == null) {
            return TagConstant.category1Sub5;
        }
        if (data != null) {
            item.putAll(data);
        }
        if (message.unread != item.isUnread()) {
            FolderIndex index = findById(message.folderId);
            if (item.isUnread()) {
                index.incrementPending();
            } else {
                index.decrementPending();
            }
            saveFolder(index);
        }
        message.unread = item.isUnread();
        writeHeader(message);
        writeData(message, item);
        newKey[0] = key;
        target[0] = new BoolFlag(true);
        notifyViews(new ChangeRecord(message.folderId, message.type, key, target[0], (short) 101), 2);
        return TagConstant.zeroValue;
    }

    public TagConstant storeItem(BaseTask folder, Versioned key, SyncItemData data, Versioned[] newKey, BoolFlag[] target) {
        return updateItem(folder, key, data, newKey, target);
    }

    /** Stores a new mail from the server. */
    public TagConstant addItem(BaseTask folder, SyncItemData data, Versioned[] outKey, BoolFlag[] outTarget) {
        short id = folderId(folder);
        MailItem item = new MailItem(data);
        item.clearSyncFlag();
        MailMessage message;
        try {
            message = storeMessage(id, new MailMessage(item, id, id), item);
        } catch (RecordStoreFullException e) {
            return TagConstant.category1Sub1;
        }
        if (message == null) {
            return TagConstant.category1Sub5;
        }
        outKey[0] = message.getKey();
        outTarget[0] = new BoolFlag(true);
        notifyViews(new ChangeRecord(id, message.type, outKey[0], outTarget[0], (short) 101), 0);
        return TagConstant.zeroValue;
    }

    public TagConstant deleteItem(BaseTask folder, Versioned key) {
        MailMessage message = header(key);
        if (message == null) {
            return TagConstant.category1Sub5;
        }
        removeMessage(findById(message.folderId), message.type);
        notifyViews(new ChangeRecord(message.folderId, message.type, key, null, (short) 101), 3);
        return TagConstant.zeroValue;
    }

    /** The local folders are fixed: a folder the server deletes only loses its mail. */
    public TagConstant deleteFolder(BaseTask key) {
        FolderIndex folder = findById(folderId(key));
        if (folder == null) {
            return TagConstant.category1Sub5;
        }
        while (!folder.headerIds.isEmpty()) {
            removeMessage(folder, folder.getLastId());
        }
        return TagConstant.zeroValue;
    }

    public TagConstant updateFolder(BaseTask key, FolderEntry data, BaseTask[] out) {
        out[0] = key;
        return findById(folderId(key)) != null ? TagConstant.zeroValue : TagConstant.category1Sub5;
    }

    /** Only the fixed folders are kept; a folder added by the server gets no local key. */
    public TagConstant addFolder(BaseTask parent, FolderEntry data, BaseTask[] out) {
        out[0] = null;
        return TagConstant.zeroValue;
    }

    public TagConstant loadFolder(Versioned key, FolderEntry[] out) {
        out[0] = key instanceof ItemId ? findById((short) ((ItemId) key).value) : null;
        return out[0] != null ? TagConstant.zeroValue : TagConstant.category1Sub5;
    }

    public TagConstant fetchData(BaseTask folder, Versioned key, SyncItemData[] out, SyncItemData incoming) {
        return fetchItem(folder, key, out);
    }

    /**
     * A mail of the folder that no sync record maps any more (the sync state was reset) with the
     * incoming mail's subject and delivery time: the server's mail is this copy.
     */
    public TagConstant searchDuplicate(BaseTask parent, SyncItemData data, Versioned[] outKey) {
        outKey[0] = null;
        MailItem incoming = new MailItem(data);
        FolderIndex folder = findById(folderId(parent));
        for (int i = 0; folder != null && outKey[0] == null && i < folder.headerIds.size(); i++) {
            MailMessage message = loadMessage(((Short) folder.headerIds.elementAt(i)).shortValue(), folder.folderId);
            MailItem local = getChange(message) == null ? getMessageData(message.folderId, message.type) : null;
            if (local != null && String.valueOf(local.getSubject()).equals(String.valueOf(incoming.getSubject()))
                    && String.valueOf(local.getDeliveryTime()).equals(String.valueOf(incoming.getDeliveryTime()))) {
                outKey[0] = message.getKey();
            }
        }
        return TagConstant.zeroValue;
    }

    /** The first data with the second merged over it. */
    public TagConstant mergeData(SyncItemData first, SyncItemData second, SyncItemData[] out) {
        out[0] = new SyncItemData(first);
        out[0].putAll(second);
        return TagConstant.zeroValue;
    }

    public void prepareSync() {
    }

    public TagConstant flushChanges() {
        return TagConstant.zeroValue;
    }

    public void remove(Integer token) {
    }

    /** Counts failed deliveries in a row for the resend backoff. */
    public void reportFailure(short packageType, Object token, TagConstant reason) {
        if (TagConstant.isPlain(reason)) {
            retryCount = 0;
        } else if (retryCount >= 0) {
            retryCount++;
        }
    }

    /** A mail that failed to leave the outbox stays queued; anything else is settled. */
    public boolean handleDeliveryFailure(BaseTask folder, Versioned key, Change change, TagConstant reason) {
        if (TagConstant.isPlain(reason)) {
            return true;
        }
        return !(folderId(folder) == 2 && change.getOperation() == 1);
    }

    /** The server's store changed: the local mail and sync map go. */
    public void resetStore() {
        for (int i = 0; i < entries.size; i++) {
            FolderIndex folder = (FolderIndex) entries.getValue(i);
            while (!folder.headerIds.isEmpty()) {
                removeMessage(folder, folder.getLastId());
            }
        }
        reset();
        notifyViews(null, 3);
    }

    public void afterSave() throws Exception {
        byte[] data = ObjectSerializer.serialize(listeners.get(TX_LOGS));
        txStore.setRecord(1, data, 0, data.length);
    }

    public void beforeClear() throws Exception {
        byte[] data = ObjectSerializer.serialize(new IntObjectMap());
        txStore.setRecord(1, data, 0, data.length);
    }
}
