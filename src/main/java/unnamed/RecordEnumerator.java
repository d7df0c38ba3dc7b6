/*
 * Implements the RMS RecordEnumeration interface as a two-way cursor over records kept in an
 * IntObjectMap, which writeRecord fills. Next methods read at the current position and then
 * advance it, while previous methods step back first and then read, so a next followed by a
 * previous returns the same entry. Rebuilding and update tracking do nothing, and recordIds is
 * filled only through addRecordId and is never read by the cursor methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordEnumerator implements RecordEnumeration{
	/**
	 * Entries are reached by index, from 0 to size-1, through getKey and getValue rather than by
	 * record id.
	 */
	public IntObjectMap store=new IntObjectMap();
	
	public Vector recordIds=new Vector();
	
	/**
	 * Always stays within 0 to store.size, since each step is guarded first.
	 */
	private int position=0;
	
	/**
	 * Returns the number of records held in the store.
	 */
	public final int numRecords() {
		return store.size;
	}

	public final byte[] nextRecord() throws InvalidRecordIDException,
			RecordStoreNotOpenException, RecordStoreException {
		// With a size of 3, indices 0, 1 and 2 are returned, and the fourth call throws.
		if (position >= store.size)
		throw new InvalidRecordIDException();
		return (byte[])store.getValue(position++);
	}

	public final int nextRecordId() throws InvalidRecordIDException {
		if (position >= store.size)
		throw new InvalidRecordIDException();
		return store.getKey(position++);
	}

	public final byte[] previousRecord() throws InvalidRecordIDException,
			RecordStoreNotOpenException, RecordStoreException {
		if (position <= 0)
		throw new InvalidRecordIDException();
		return(byte[]) store.getValue(--position);
	}
	/**
	 * This method follows the same behavior as nextRecordId except
	 * that it traverses in the reverse order.
	 */
	public final int previousRecordId() throws InvalidRecordIDException {
		if (position <= 0)
			throw new InvalidRecordIDException();
			return store.getKey(--position);		
	}

	public final boolean hasNextElement() {
		if (position<store.size)
			return true;
		return false;
	}

	public final boolean hasPreviousElement() {
		if (position>0)
			return true;
		return false;
	}

	public final void reset() {
		position=0;
	}

	public final void rebuild() {
		
	}

	public final void keepUpdated(boolean keepUpdated) {
		
	}

	public final boolean isKeptUpdated() {
		return false;
	}

	public final void destroy() {
		// Any later call that reads store.size throws a NullPointerException.
		store=null;
	}
	public final void writeRecord(int recordId,byte[] data) {
		store.put(recordId, data);
	}
	public final void addRecordId(int recordId){
		recordIds.addElement(new Integer(recordId));
	}
}
