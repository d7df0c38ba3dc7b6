package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * One MIDP record store, opened on demand. It remembers whether the store already existed when it
 * was first opened in this run, and closes the store after it has been idle for a while.
 */
public final class PersistentStore {

    private static final LogCanvas log = LogCanvas.getShared();

    /** One timer thread closes every idle store. */
    private static Timer closeTimer;

    private final String name;
    private final int idleTime;
    private RecordStore recordStore;
    private boolean existed;
    private TimerTask closeTask;

    /**
     * Opens the store, creating it if needed.
     *
     * @param name the record store name
     * @param idleTime the time in ms after which an idle store is closed
     */
    public PersistentStore(String name, int idleTime) {
        this.name = name;
        this.idleTime = idleTime;
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equals(names[i])) {
                existed = true;
            }
        }
        open();
    }

    /** True if the store already existed before this run. */
    public boolean isOpen() {
        return existed;
    }

    private synchronized RecordStore open() {
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(name, true);
            } catch (RecordStoreException e) {
                log.error("Cannot open record store " + name + ": " + e);
            }
        }
        return recordStore;
    }

    public synchronized int getNumRecords() {
        try {
            return open().getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public synchronized int getSizeAvailable() {
        try {
            return open().getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    public synchronized int getNextRecordId() {
        try {
            return open().getNextRecordID();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Null if the record cannot be read. */
    public synchronized byte[] getRecord(int recordId) {
        try {
            return open().getRecord(recordId);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized int addRecord(byte[] data, int offset, int length) throws RecordStoreFullException {
        try {
            return open().addRecord(data, offset, length);
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (RecordStoreException e) {
            log.error("addRecord failed in " + name + ": " + e);
            return -1;
        }
    }

    public synchronized void setRecord(int recordId, byte[] data, int offset, int length) throws RecordStoreFullException {
        try {
            open().setRecord(recordId, data, offset, length);
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (RecordStoreException e) {
            log.error("setRecord failed in " + name + ": " + e);
        }
    }

    public synchronized void deleteRecord(int recordId) {
        try {
            open().deleteRecord(recordId);
        } catch (RecordStoreException e) {
            log.error("deleteRecord failed in " + name + ": " + e);
        }
    }

    public synchronized void deleteStore() {
        close();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            log.error("deleteRecordStore failed for " + name + ": " + e);
        }
    }

    /** All records, in no particular order. */
    public synchronized RecordEnumeration enumerateRecords() {
        try {
            return open().enumerateRecords(null, null, false);
        } catch (RecordStoreException e) {
            log.error("enumerateRecords failed in " + name + ": " + e);
            return new RecordEnumerator();
        }
    }

    /** (Re)starts the idle timer; the store is reopened on its next use. */
    public synchronized void rescheduleClose() {
        if (closeTask != null) {
            closeTask.cancel();
        }
        closeTask = new TimerTask() {
            public void run() {
                close();
            }
        };
        synchronized (PersistentStore.class) {
            if (closeTimer == null) {
                closeTimer = new Timer();
            }
            closeTimer.schedule(closeTask, idleTime);
        }
    }

    private synchronized void close() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                // already closed
            }
            recordStore = null;
        }
    }
}
