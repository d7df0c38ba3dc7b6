package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class is in charge of maintaining the index of a mail folder
 * The index is defined in this way:
 *      MailIndex = [msgheaderID][timestamp_last_item]...[msgheaderID][timestamp_first_item]
 * The list is ordered by timestamp
 */
public final class FolderIndex extends FolderEntry {

    /**
     * Shared logger, used only to report an empty index in getLastId and an entry whose timestamp
     * does not match in removeEntry.
     */
    public LogCanvas log = LogCanvas.getShared();

    /**
     * Folder Id
     */
    public short folderId;

    /**
     * Owner Id
     */
    public short ownerId;

    /**
     * Vector containing the timestamps of the messages
     */
    public Vector timestamps;

    /**
     * Vector containing IDs of the headers stored in the headers store
     */
    public Vector headerIds;

    /**
     * Vector containing the IDs of headers store which are now empty
     * and free to be used
     */
    public Vector freeHeaderIds;

    /**
     * How many pending requests there are
     */
    public short pendingCount = 0;

    public boolean fresh = true;

    public short flags = 0;

    public boolean locked = false;

    /**
     * ctor
     */
    public FolderIndex(SyncItemData data, short ownerId, short folderId, short flags) {
		// Both constructors start with empty vectors. They set fresh to false even though the
		// field starts as true.
		super(data);
		this.flags = flags;

        this.ownerId = ownerId;
        this.folderId = folderId;

        timestamps = new Vector();
        headerIds = new Vector();
        freeHeaderIds = new Vector();
		
		fresh = false;
		pendingCount = 0;
    }


    /**
     * ctor
     */
    public FolderIndex(short ownerId, short folderId, short flags) {
		this.flags = flags;

        this.ownerId = ownerId;
        this.folderId = folderId;

        this.headerIds = new Vector();
        this.timestamps = new Vector();
        this.freeHeaderIds = new Vector();
        
		fresh = false;
		pendingCount = 0;
    }

    //Creates an empty index with 100 entries
    public static byte[] createEmptyIndex() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {

            // Writes 100 free slots with header IDs 2 to 101. Each slot has timestamp -1 and takes
            // 10 bytes (a short plus a long), so the result is 1000 bytes.
            for(int i=0; i<100; i++) {
                out.writeShort(i+2);
                out.writeLong(-1);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return buf.toByteArray();
    }

    /**
     * Insert an entry into the folder index
     * @return new byte[] index
     */
    public final synchronized byte[] insertEntry(long timestamp, short headerId) {

        // Zero or negative values return null instead of an index. Callers must handle null.
        if (timestamp <= 0 || headerId <= 0) {
            return null;
        }

        // First locate the position in the timestamps vector
        // and write in its corresponding headerID on the other

        boolean done=false;
        // Vectors are kept in descending timestamp order, parallel by position. The new entry goes
        // before the first strictly older one, so it lands after any entries with an equal
        // timestamp.
        for (int i=0; i<timestamps.size(); i++) {
            if (((Long) timestamps.elementAt(i)).longValue() < timestamp) {
                timestamps.insertElementAt(new Long(timestamp), i);
                headerIds.insertElementAt(new Short(headerId), i);
                done=true;
                break;
            }
        }

        // No older entry was found, either because the index is empty or this entry is the oldest,
        // so it is appended at the end.
        if (!done) {
            timestamps.addElement(new Long(timestamp));
            headerIds.addElement(new Short(headerId));
        }

        return toBytes();
    }


    public final short[] getActiveIds() {
        // First we filter the vector and
        // copy the elements to a new one
        Vector fhids = new Vector();

        for (int i=0; i< headerIds.size(); i++) {
            // A -1 timestamp ends the active part. Entries after it are not returned.
            if (((Long) timestamps.elementAt(i)).longValue() == -1) {
                break;
            }

            fhids.addElement(headerIds.elementAt(i));

        }

        short[] ids = new short[fhids.size()];

        // Then we populate the array
        for (int i=0; i<ids.length; i++) {
            // fhids holds a prefix of headerIds, so reading headerIds at the same position gives
            // the same values.
            ids[i]=((Short) headerIds.elementAt(i)).shortValue();
        }

        return ids;
    }


    public final short getLastId() {
        try {
            // An empty index logs both vector sizes and rethrows NoSuchElementException.
            return ((Short) headerIds.lastElement()).shortValue();
        } catch (NoSuchElementException noe) {
            log.error("m_headerIds.length;"+headerIds.size()+" m_freeHeaderIds:"+ freeHeaderIds.size());
            throw noe;
        }
    }

    /**
     * Based on the result of that query we can decide whether
     * to purge the folder or not
     * @param timestamp timestamp of the on-the-fly request
     * @return true if there will be one item less on the next request, otherwise false
     */
    public final boolean shouldPurge(long timestamp) {

        // Check if the array is full and whether it is going to
        // be modified with the on-the-fly request
        if ( (!timestamps.isEmpty()) && (timestamps.size() >= 100)) {
            // True only when 100 or more entries are held and the timestamp is older than the
            // oldest entry, which is the last element.
            if (timestamp < ((Long) timestamps.lastElement()).longValue()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final synchronized byte[] removeEntry(long timestamp, short msgh) {

        Short headerID      = new Short(msgh);

        // An ID that is not present gives -1, and elementAt then throws.
        int index = headerIds.indexOf(headerID);

        // The ID is recycled only when the stored timestamp matches. On a mismatch it is logged,
        // and the entry is still removed but its ID is not reused.
        if ( ((Long) timestamps.elementAt(index)).longValue() == timestamp) {
            // Freed IDs go to the front, so the most recently freed ID is serialized first.
            freeHeaderIds.insertElementAt(new Short(headerID), 0);

        } else {
            log.error("EEERRRRRROOOORRR");
            log.error("Trying to remove entry from id "+headerID+" with timestamp "+timestamp+" while the timestamp should be "+ ((Long) timestamps.elementAt(index)).longValue());
        }

        headerIds.removeElementAt(index);
        timestamps.removeElementAt(index);

        return toBytes();
    }

    /**
     * A request is finished
     */
    public final void decrementPending() {
        // The count never drops below zero, however many extra decrements arrive.
        if (pendingCount > 0) {
            pendingCount--;
        } else {
            pendingCount = 0;
        }

    }

    /**
     * A new request is started
     */
    public final void incrementPending() {
        pendingCount++;
    }

    /**
     * Reset the pending counter
     */
    public final void resetPending() {
        pendingCount = 0;
    }

    public final synchronized short getHeaderId(int index) {
        short headerId;

        // An index equal to the size, or a negative one, passes this check. elementAt then throws,
        // and the catch also returns -1.
        if (headerIds.size() < index) {
            return -1;
        } else {
			try {
	            headerId = ((Short) headerIds.elementAt(index)).shortValue();
			} catch (Exception e) {
				return -1;
			}
            return headerId;
        }
    }

    public final boolean equals(Object c) {
        if (c instanceof FolderIndex) {
            // Identity is folderId alone. ownerId, flags and entries are ignored.
            return (((FolderIndex) c).folderId == this.folderId) ? true : false;
        } else {
            return false;
        }
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[Z7EmailFolder"+super.getInfo() +" INDEXING:\n");

        // entry by entry
        for (int i=0; i<headerIds.size() + freeHeaderIds.size(); i++) {
            // Only positions past the active entries append text, one "FID<id>-1" line per free
            // ID.
            if ((i>= timestamps.size())) {
                buf.append("FID"+((Short) freeHeaderIds.elementAt(i-timestamps.size())).shortValue());
                buf.append("-1\n");
            }
        }
        return buf.toString();
    }

    // This is not synchronized
    private byte[] toBytes() {
        // Layout is active entries newest first as [short id][long timestamp], then each free ID
        // with timestamp -1. For example, 3 active and 2 free IDs give 50 bytes. Callers hold the
        // object lock, which makes the two vectors consistent while they are read.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);

        try {
            for (int i=0; i< timestamps.size(); i++) {
                out.writeShort(((Short) headerIds.elementAt(i)).shortValue());
                out.writeLong( ((Long) timestamps.elementAt(i)).longValue());
            }

            for (int i=0; i<freeHeaderIds.size(); i++) {
                out.writeShort(((Short) freeHeaderIds.elementAt(i)).shortValue());
                out.writeLong(-1);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return buf.toByteArray();
    }
}
