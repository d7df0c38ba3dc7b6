/*
 * Keeps, for each short operation type, an ordered list of entries, each a map holding a Change
 * and its sync state, all inside one map stored in a SimpleMap under a fixed key. addChange merges
 * a new change into a matching pending or error entry through the ChangeMerger, or else appends
 * it, and marks the result pending. The other methods find entries by state or by exact id,
 * version and sequence, and then change, remove or count them. save only puts the same map back
 * into the store, and most methods edit the lists in place.
 */
package unnamed;

/*
 * Per item and operation transaction log
 *
 * Each operation type maps to a list of entries, each holding a change and
 * its sync state: 0 = none, 1 = pending, 2 = send pending, 3 = error.
 */
public class TransactionLog {

	private static final LogCanvas LOG = LogCanvas.getInstance();

    // transaction store key; holds a map of operation type -> list of {state, change} entries
    private final static String Z7_TX_STORE = "tx_logs"; //$NON-NLS-1$
    private SimpleMap m_txStore;
    /**
     * Maps operation type to an ObjectList of entries; this is the same map object that is put
     * into m_txStore.
     */
    private IntObjectMap m_txLogs;
    private ChangeMerger m_merger;

    //--------------------------------------------
    //public methods
    //--------------------------------------------

    public TransactionLog( SimpleMap txStore, ChangeMerger merger )
    {
        m_merger = merger;
        m_txStore = txStore != null ? txStore : new SimpleMap();

        // An existing logs map in the store is reused, so logs built on the same store share it;
        // otherwise a new map is created and registered.
        if(null == (m_txLogs=(IntObjectMap)m_txStore.get(Z7_TX_STORE)))
        {
            m_txLogs = new IntObjectMap();
            m_txStore.put(Z7_TX_STORE,m_txLogs);
        }
    } //TransactionLog(SimpleMap,ChangeMerger)


    public TagConstant addChange( short type, Change change )
    {
        // One-slot out-parameter for the merger's result; a null result removes the matched entry,
        // and nothing is stored.
        Change[] merged = new Change[1];
        merged[0] = change;

        ObjectList oplog = getLog(type);

        boolean replaced = false;
        int[]   index    = new int[1]; index[0] = -1;
        // hasDuplicate is false only when exactly one pending entry has this id, and index then
        // points to it; with none or several, the change is merged into the first error-state
        // entry with the same id, if there is one. Example: a log holding one pending change with
        // id 5 sends a new change with id 5 to the else branch.
        if( hasDuplicate(oplog,change,index) || index[0] == -1) {
            // find the first matching change in error state and merge into it
            for( int i = 0, isize = oplog.size(); i < isize; ++i ) {
                IntObjectMap entry = (IntObjectMap)oplog.get(i);
                int state = entry.getInt(ResourceCodes.thetaCode3,0);
                if( 3 == state )
                {
                    Change prevChange = (Change)entry.get(ResourceCodes.thetaCode2);
                    if(change.getId() == prevChange.getId())
                    {
                        m_merger.merge(prevChange, change, merged, true);
                        index[0] = i;
                        if(merged[0]==null) oplog.removeAt(index[0]);
                        replaced = true;
                        break;
                    }
                }
            }
        }
        else
        {
            // if message already exists overwrite
            IntObjectMap entry = (IntObjectMap)oplog.get(index[0]);
            Change fromlog  = (Change)entry.get(ResourceCodes.thetaCode2);

            // When merge returns false, replaced stays false and merged[0] is appended as a new
            // entry.
            if( m_merger.merge(fromlog, change, merged, false) ) {
                if(merged[0]==null) oplog.removeAt(index[0]);
                replaced = true;
            }
        }

        // Whatever is stored, whether it replaces an entry or is appended, gets state 1, pending.
        if(merged[0]!=null){
            IntObjectMap props = new IntObjectMap();
            props.put(ResourceCodes.thetaCode3, new Integer(1));
            props.put(ResourceCodes.thetaCode2, merged[0]);
            if(replaced){
                oplog.set(index[0],props);
            }else{
                oplog.add(props);
            }
        }
        else
        {
            LOG.error("Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
        }

        // bubble up to the state object
        m_txLogs.put(type, oplog);
        return save();
    } //addChange(short,Change)



    public final TagConstant removeChange( short type, Change change, int start )
    {
        int[] index = new int[1]; index[0] = -1;

        ObjectList oplog = getLog(type);
        // The first entry from start on with the same id, version and sequence is removed; if
        // there is none, category1Sub1 is returned and nothing is saved.
        if (findMatch(oplog, change, index, start)) {
            oplog.removeAt(index[0]);
            return save();
        }
        return TagConstant.category1Sub1;
    } //removeChange(short,Change,int)



    public final TagConstant setChangeSyncState( short type, Change change, int state, int start )
    {
        int[] index = new int[1]; index[0] = -1;

        ObjectList oplog = getLog(type);
        // Uses the same exact match as removeChange; only the first match from start gets the new
        // state.
        if (findMatch(oplog, change, index,start)) {
            IntObjectMap props = (IntObjectMap)oplog.get(index[0]);
            props.put(ResourceCodes.thetaCode3, new Integer(state));
            return save();
        }

        return TagConstant.category1Sub1;
    } //setChangeSyncState(short,Change,int,int)



    public final Change findChange( short type, int state, int[] from_index )
    {
        ObjectList oplog = getLog(type);
        // from_index is an in/out cursor left on the returned entry, so the caller must step past
        // it to find the next. Example: states 1, 3, 1 searched for 1 from index 1 return the
        // third entry, with from_index at 2; with no match it ends at the list size.
        if ( from_index[0] < oplog.size() )
        {
            for(int i=from_index[0],size=oplog.size(); i<size; ++i)
            {
                // Reads at from_index[0], which advances in step with i.
                IntObjectMap props = (IntObjectMap)oplog.get(from_index[0]);
                int ps = props.getInt(ResourceCodes.thetaCode3, 0);
                if ( state == ps )
                {
                    Change chg = (Change)props.get(ResourceCodes.thetaCode2);
                    return chg;
                }
                from_index[0]++;
            }
        }
        return null;
    } //findChange(short,int,int[])



    public final boolean hasChangeWithState( short type, int state )
    {
        boolean ret = false;
        ObjectList oplog = getLog(type);
        for(int i=0,size=oplog.size(); i<size; ++i)
        {
            IntObjectMap props = (IntObjectMap)oplog.get(i);
            if (state == props.getInt(ResourceCodes.thetaCode3, 0))
            {
                ret = true;
                break;
            }
        }
        return ret;
    } //hasChangeWithState(short,int)



    public final int countChanges( short type, int state )
    {
        int ret = 0;

        ObjectList oplog = getLog(type);
        for(int i=0,isize=oplog.size(); i<isize; ++i)
        {
            IntObjectMap props = (IntObjectMap)oplog.get(i);
            if (state == props.getInt(ResourceCodes.thetaCode3, 0))
                ret++;
        }
        return ret;
    } //countChanges(short,int)



    /**
     * Drops the lists of every type before saving.
     */
    public TagConstant clear()
    {
        m_txLogs.clear();
        return save();
    } //clear()



    public final boolean resetSendPending( short type )
    {
        boolean changed = false;
        ObjectList oplog = getLog(type);

        for(int i=0,isize=oplog.size(); i<isize; ++i)
        {
            IntObjectMap props = (IntObjectMap)oplog.get(i);
            int state = props.getInt(ResourceCodes.thetaCode3, 0);
            // Send-pending entries go back to pending in place; save is not called, and the result
            // tells whether any entry changed.
            if (2 == state) {
                props.put(ResourceCodes.thetaCode3, new Integer(1));
                changed = true;
            }
        }
        return changed;
    } //resetSendPending(short)



    /**
     * update both state and the peer count (the remote change count) of the changes in oplog
     */
    public final void setChangeFlags( short type, int id, short flags )
    {
        ObjectList oplog = getLog(type);
        for(int i=0,isize=oplog.size(); i<isize; ++i)
        {
        	IntObjectMap props = (IntObjectMap)oplog.get(i);
            Change change = (Change)props.get(ResourceCodes.thetaCode2);
            // Every entry with this id, not just the first, becomes pending and gets flags as its
            // change's local count.
            if (id == change.getId())
            {
                props.put(ResourceCodes.thetaCode3, new Integer(1));
                change.setLocalCount(flags);
            }
        }
    } //setChangeFlags(short,int,short)



    //--------------------------------------------
    //private methods
    //--------------------------------------------

    private static boolean hasDuplicate( ObjectList list, Change change, int[] index )
    {
        boolean ret = true;
        index[0] = -1;

        int matchCount = 0;
        // Stops once a second pending entry with this id is found; index keeps the first, and the
        // result is true only for two or more matches.
        for(int i=0, size = list.size(); i<size && matchCount <= 1; i++)
        {
            IntObjectMap props = (IntObjectMap)list.get(i);
            int state          = props.getInt(ResourceCodes.thetaCode3, 0);

            if( state == 1 )
            {
                Change prevChange = (Change)props.get(ResourceCodes.thetaCode2);
                if(change.getId() == prevChange.getId()){
                    index[0] = index[0]==-1?i:index[0];
                    matchCount++;
                }
            }
        }
        if(matchCount<=1){
            ret = false;
        }
        return ret;
    } //hasDuplicate(ObjectList,Change,int[])



    private static boolean findMatch( ObjectList oplog, Change change, int[] index, int start )
    {
        boolean found = false;
        index[0] = -1;

        // A start at or past the end finds nothing and leaves index at -1.
        if (start < oplog.size())
        {
            for(int i=start,size=oplog.size(); i<size; ++i)
            {
                IntObjectMap props = (IntObjectMap)oplog.get(i);

                Change prevChange = (Change)props.get(ResourceCodes.thetaCode2);
                if ((change.getId() == prevChange.getId()) && (change.getVersion() == prevChange
                        .getVersion()) && (change.getSequence() == prevChange.getSequence()) )
                {
                    found = true;
                    index[0] = i;
                    break;
                }
            }
        }
        return found;
    } //findMatch(ObjectList,Change,int[],int)



    public final ObjectList getLog( short type )
    {
        ObjectList ret = null;
        ret = (ObjectList)m_txLogs.get(type);
        // A missing type gets a new empty list that is not added to m_txLogs, so removals or state
        // changes on it are not kept.
        if(ret==null){
            ret = new ObjectList();
        }
        return ret;
    } //getLog(short)



    public TagConstant save()
    {
        // Puts the same map back under the store key and always reports zeroValue.
        m_txStore.put(Z7_TX_STORE,m_txLogs);
        return TagConstant.zeroValue;
    } //save()


    public String toString()
    {
        StringBuffer buf  = new StringBuffer();
        // Summarizes only type 0: the sizes and a count for each state from 0 to 3.
        ObjectList   list = getLog((short)0);

        buf.append("<txlog ");
        buf.append("m_txStore.size="); buf.append(m_txStore.size());
        buf.append(" m_txLogs.size="); buf.append(m_txLogs.size);
        buf.append(" getLog(0).size="); buf.append(list!=null?list.size():0);
        buf.append(" getChangeCount(0, SYNC_STATE_NONE)="); buf.append(countChanges((short)0, 0));
        buf.append(" getChangeCount(0, SYNC_STATE_PENDING)="); buf.append(countChanges((short)0, 1));
        buf.append(" getChangeCount(0, SYNC_STATE_SEND_PENDING)="); buf.append(countChanges((short)0, 2));
        buf.append(" getChangeCount(0, SYNC_STATE_ERROR)="); buf.append(countChanges((short)0, 3));
        buf.append("/>");

        return buf.toString();
    } //toString()

} //TransactionLog
