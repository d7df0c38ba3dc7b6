/*
 * Keeps a sync map of ChangeRecord entries, reached through store.errorCallback, that record local
 * and remote adds, updates, deletes and hides of items. The public add, update, delete and hide
 * methods pass their arguments to four private helpers with a local flag. Local calls increment a
 * record's local count, and remote calls store their flags in remoteChangeCount. With trackChanges
 * set, local changes, and in several helpers also changes to items that already have pending
 * changes, are appended to the item as pending ChangeRecords; otherwise the item record is changed
 * in place. Reserved or ready categories are resolved through store.callback, and results are
 * returned through one-element arrays filled at index 0.
 */
package unnamed;

public final
class SyncMap {
    private LogCanvas log = LogCanvas.getInstance();
    
    // Instance members
    public short type;
    /**
     * Provides both callbacks used here: errorCallback for sync map records and callback for
     * category lookups.
     */
    public RequestBase store;
    /**
     * When false, every change is written straight into the item record, and updateItemFlags and
     * markItemDeleted return zeroValue without any lookup.
     */
    public boolean trackChanges;
    public boolean debug;
    /**
     * Only beginPass changes it, and only when debug is set, so without debug it stays 0.
     */
    public int passCount;
    /**
     * Maps an item index to the pass number in which a helper last touched that item; it is
     * written only when debug is set and is read by isItemCurrent.
     */
    public SimpleMap syncMap;
    
    /**
     * Starts at pass 0 and calls onConnect on the store's errorCallback, so the store must already
     * have an errorCallback when this is built.
     */
    public
    SyncMap (short type, RequestBase s, boolean trackChanges, boolean debug) {
        this.type = type;
        this.store = s;
        this.passCount = 0;
        this.trackChanges = trackChanges;
        this.debug = debug;
        this.syncMap = new SimpleMap ();
        store.errorCallback.onConnect ();
    }
    
    public final TagConstant
    resetSync () {
        // addCommands runs for every type; a type equal to SharedState.value then skips the store
        // reset and returns zeroValue.
        store.errorCallback.addCommands ();
        if (type == SharedState.value)
            return TagConstant.zeroValue;
        else
            return store.errorCallback.reset ();
    }
    
    /**
     * The first int becomes the record's itemId and the second is the id used to find the record,
     * matching the argument order of addOrMarkItem; flags are 0 for this local add.
     */
    public final TagConstant
    addItem (int index, int itemId, Versioned kind, BoolFlag target, short TagID) {
        return addOrMarkItem (true, index, itemId, kind, target, TagID, (short)0);
    }
    
    /**
     * Remote add: flags is stored in the record's remoteChangeCount.
     */
    public final TagConstant
    addItemWithFlags (int index, int itemId, Versioned kind, BoolFlag target, short TagID, short flags) {
        return addOrMarkItem (false, index, itemId, kind, target, TagID, flags);
    }
    
    /**
     * Local update: unread forces the update even when nothing else differs, and it also clears
     * the 0x0010 flag.
     */
    public final TagConstant
    addItemWithFlag (int index, int itemId, Versioned kind, BoolFlag target, boolean unread) {
        return updateOrMarkItem (true, index, itemId, kind, target, unread, (short)0);
    }
    
    /**
     * Remote update: flags that differ from the stored remoteChangeCount count as a change.
     */
    public final TagConstant
    updateItem (int index, int itemId, Versioned kind, BoolFlag target, short flags) {
        return updateOrMarkItem (false, index, itemId, kind, target, false, flags);
    }
    
    public final TagConstant
    deleteItem (int index) {
        return deleteOrMarkItem (true, index, (short)0);
    }
    
    public final TagConstant
    deleteItemWithType (int index, short flags) {
        return deleteOrMarkItem (false, index, flags);
    }
    
    /**
     * Local hide with unread used as softDelete: if the item has no pending changes it is hidden
     * in place, otherwise a pending hide is queued.
     */
    public final TagConstant
    deleteItemWithFlag (int index, boolean unread) {
        return hideOrMarkItem (true, index, (short)0, unread);
    }
    
    /**
     * Remote hide: flags goes to remoteChangeCount.
     */
    public final TagConstant
    hideItem (int index, short flags) {
        return hideOrMarkItem (false, index, flags, false);
    }

    public final TagConstant
    getItemByKey (Versioned key) {
        ChangeRecord[] ptr = new ChangeRecord[1];
        // A plain result means the record was found, and its index is passed to account.
        TagConstant rt2 = store.errorCallback.findByKey (key, ptr);
        if (TagConstant.isPlain (rt2))
            return store.errorCallback.account (ptr[0].index);
        else {
            if (LogCanvas.isDebugEnabled ())
                log.debug (
                    (new StringBuffer ()).append ("Unable to find item : ").append (key).toString ()
                    );
            // Any result that is not plain is reported as category1Sub5, so the caller does not
            // see the original error.
            return TagConstant.category1Sub5;
        }
    }

    public final TagConstant
    getItemByKeys (Versioned key, Versioned newKey) {
        if (newKey == null) {
            return getItemByKey (key);
        } else {
            ChangeRecord[] reg = new ChangeRecord[1];
            TagConstant rt1 = store.errorCallback.findByKey (key, reg);
            if (TagConstant.isPlain (rt1)) {
                // The record found under the old key gets newKey as its kind and is written back
                // through update, whose result is returned.
                reg[0].setKind (newKey);
                return store.errorCallback.update (reg[0]);
            }
            else {
                if (LogCanvas.isDebugEnabled ())
                    log.debug (
                        (new StringBuffer ()).append ("Unable to find item : ").append (key).toString ()
                        );
            }
            return TagConstant.category1Sub5;
        }
    }
    
    public final ChangeRecord
    getItem (int index) {
        ChangeRecord[] ptr = new ChangeRecord[1];
        TagConstant rt2 = store.errorCallback.findById (index, ptr);
        // Only a plain result yields the record; any other result gives null, which the private
        // helpers turn into category1Sub5.
        if (TagConstant.isPlain (rt2))
            return ptr[0];
        else
            return null;
    }

    public final TagConstant
    moveItem (int index, short clearFlags, short setFlags) {
        ChangeRecord[] ptr = new ChangeRecord[1];
        ptr[0] = null;
        TagConstant rt = store.errorCallback.findById (index, ptr);
        // A flagged lookup result is returned unchanged; the record is used only after a result
        // that is not flagged.
        if (TagConstant.isFlagged (rt))
            return rt;
        // complete applies clearFlags and setFlags to the record, and the record is saved through
        // update only if that step is not flagged.
        rt = ptr[0].complete (clearFlags, setFlags);
        if (TagConstant.isFlagged (rt))
            return rt;
        rt = store.errorCallback.update (ptr[0]);
        return rt;
    }
    
    public final TagConstant
    updateItemFlags (int index, short clearFlags, short setFlags) {
        if (!trackChanges)
            return TagConstant.zeroValue;
        ChangeRecord[] ptr = new ChangeRecord[1];
        ptr[0] = null;
        TagConstant rt2 = store.errorCallback.findById (index, ptr);
        if (TagConstant.isFlagged (rt2))
            return rt2;
        // The result of completeAndRemove is not checked, and zeroValue is returned after it.
        ptr[0].completeAndRemove (clearFlags, setFlags);
        return TagConstant.zeroValue;
    }
    
    public final TagConstant
    markItemDeleted (int index) {
        if (!trackChanges)
            return TagConstant.zeroValue;
        ChangeRecord[] ptr = new ChangeRecord[1];
        ptr[0] = null;
        TagConstant rt2 = store.errorCallback.findById (index, ptr);
        if (TagConstant.isFlagged (rt2))
            return rt2;
        // A flagged result from clear is returned; any other result becomes zeroValue.
        TagConstant rt = ptr[0].clear ();
        if (TagConstant.isFlagged (rt))
            return rt;
        else
            return TagConstant.zeroValue;
    }
    
    public final TagConstant
    getItemKey (int index, Versioned[] sync_dataPack) {
        ChangeRecord[] ptr1 = new ChangeRecord[1];
        ptr1[0] = null;
        TagConstant rt1 = store.errorCallback.findById (index, ptr1);
        if (TagConstant.isFlagged (rt1))
            return rt1;
        // The key goes into sync_dataPack[0], which is left untouched when the lookup is flagged.
        sync_dataPack[0] = ptr1[0].kind;
        return rt1;
    }

    public final TagConstant
    getItemId (Versioned key, int[] sync_dataPack) {
        // A key of type 1 is cast to BaseTask and resolved by getCategoryId instead of by a key
        // lookup.
        if (key.getType () == (short)(1))
            return getCategoryId ((BaseTask)(key), sync_dataPack);
        ChangeRecord[] ptr1 = new ChangeRecord[1];
        ptr1[0] = null;
        TagConstant rt1 = store.errorCallback.findByKey (key, ptr1);
        if (TagConstant.isFlagged (rt1))
            return rt1;
        sync_dataPack[0] = ptr1[0].index;
        return rt1;
    }
    
    public final TagConstant
    getCategoryKey (int id, BaseTask[] sync_dataPack) {
        // Reserved ids are looked up through store.callback and not in the sync map; a flagged
        // result there becomes category1Sub5.
        if (FolderEntry.isReserved(id)) {
            TagConstant rt1 = store.callback.findCategory (id, sync_dataPack);
            if (TagConstant.isFlagged (rt1)) {
                return TagConstant.category1Sub5;
            } else {
                return TagConstant.zeroValue;
            }
        } else {
            ChangeRecord[] ptr1 = new ChangeRecord[1];
            ptr1[0] = null;
            TagConstant rt1 = store.errorCallback.findById (id, ptr1);
            if (TagConstant.isFlagged (rt1)) {
                return rt1;
            } else {
                // The record's kind is cast to BaseTask, so a record found under a category id
                // must hold a BaseTask kind.
                sync_dataPack[0] = (BaseTask)(ptr1[0].kind);
                return rt1;
            }
        }
    }
    
    public final TagConstant
    getCategoryId (BaseTask key, int[] sync_dataPack) {
        // A null key or a ready category is resolved by store.callback; other categories are
        // looked up in the sync map by key, which gives the record index.
        if (key == null || key.isReady ()) {
            TagConstant rt1 = store.callback.findCategoryId (key, sync_dataPack);
            if (TagConstant.isFlagged (rt1))
                return TagConstant.category1Sub5;
            else
                return TagConstant.zeroValue;
        } else {
            ChangeRecord[] ptr1 = new ChangeRecord[1];
            ptr1[0] = null;
            TagConstant rt1 = store.errorCallback.findByKey (key, ptr1);
            if (TagConstant.isFlagged (rt1))
                return rt1;
            sync_dataPack[0] = ptr1[0].index;
            return rt1;
        }
    }
    
    public final TagConstant
    beginPass () {
        // Passes are counted only in debug mode, which is also the only mode in which syncMap is
        // written.
        if (debug) {
            passCount++;
            log.info (
                (new StringBuffer())
                    .append ("Beginning processing pass ")
                    .append (passCount)
                    .toString ()
            );
        }
        return TagConstant.zeroValue;
    }
    
    public final ElementIterator
    getSyncState () {
        return store.errorCallback.message ();
    }

    public final TagConstant
    getStoreId (int[] dataPack) {
        // The value of messageInfo goes into dataPack[0], and zeroValue is returned regardless.
        dataPack[0] = store.errorCallback.messageInfo ();
        return TagConstant.zeroValue;
    }
    
    public final TagConstant
    checkItem (int id) {
        return store.errorCallback.checkItem (id);
    }
    
    public final int
    getCount () {
        return store.errorCallback.getCount ();
    }
    
    /// True when debugging is on and the item was recorded during the current pass.
    public final boolean
    isItemCurrent (int id) {
        Integer passNum;
        // A missing entry, or an entry from an earlier pass, gives false; without debug the map is
        // never written.
        if (debug && (passNum = (Integer)(this.syncMap.get (new Integer (id))))!= null && passNum.intValue () == passCount)
            return true;
        return false;
    }
    
    /**
     * Add or mark an item as added to the sync database.
     */
    private TagConstant
    addOrMarkItem (boolean local, int itemId, int id, Versioned key, BoolFlag target, short TagID, short flags) {
        // hasExistingItem decides at the end between downloadState for a new record and update for
        // an existing one.
        boolean  hasExistingItem = false;
        ChangeRecord existingItem = null;
        if ((existingItem = getItem (id)) != null) {
            hasExistingItem = true;
            // A found record that is already marked deleted only triggers a warning and is reused
            // below.
            if (existingItem.isDeleted ()) {
                log.warn (
                    (new StringBuffer ())
                        .append ("Warning, calling _itemAdded for an item(")
                        .append(id)
                        .append(") already in the sync map")
                        .toString ()
                );
            }
        }
        if (existingItem == null) {
            // A new record starts with a null target; when the add is tracked locally, only the
            // pending change carries the target.
            existingItem = new ChangeRecord (itemId, id, key, null, TagID);
        } else {
            if (local) {
                // Only a local re-add of a known item increments its local count; a new record is
                // not counted.
                existingItem.incrementLocalCount ();
            }
        }
        // Example: addItem(5, 42, k, t, tag) with trackChanges set and no record for 42 builds a
        // base record (itemId 5, id 42, null target) plus a change with target t and flag 0x0001,
        // then calls downloadState.
        if (local && trackChanges) { /// add a new pending change
            ChangeRecord change = new ChangeRecord (itemId, id, key, target, TagID);
            change.addFlag ((short)(0x0001));
            existingItem.append (change);
        }
        else {
            if (existingItem.hasNext ()) {  // should not ever happen ...
                log.warn (
                    "WARNING: Processing a sync map item add for something that shouldn't have had local pending changes but did.  This could result in a duplicate item and shouldn't ever really happen."
                );
            }
            // Remote adds, and local adds when trackChanges is off, overwrite the record's fields;
            // remoteChangeCount gets flags, which is 0 for addItem.
            existingItem.itemId = itemId;
            existingItem.setKind (key);
            existingItem.target = target;
            existingItem.remoteChangeCount = flags;
            existingItem.addFlag ((short)(0x0001));
        }
        if (debug) {
            // The pass is recorded under the record's index, which is the key isItemCurrent looks
            // up.
            this.syncMap.put (new Integer (existingItem.index), new Integer (this.passCount));
        }
        if (!hasExistingItem) { /// add new item to the store
            return store.errorCallback.downloadState (existingItem);
        } else { /// update existing one
            return store.errorCallback.update (existingItem);
        }
    }
    
    private TagConstant
    updateOrMarkItem (boolean local, int itemId, int id, Versioned key, BoolFlag target, boolean unread, short flags) {
        // An unknown id returns category1Sub5 before anything is changed.
        ChangeRecord wr = getItem (id);
        if (wr == null) {
            return TagConstant.category1Sub5;
        }
        /// changes detection mechanism: take snapshot of the record, update it and compare for changes
        ChangeRecord updated = (ChangeRecord)(wr.copy ());
        /// check whether item really needs to be updated
        if (itemId != wr.itemId || (target != null && !target.sameAs (wr.getTarget ())) || (!local && flags != wr.remoteChangeCount) || unread) {
            // Reached when the item id differs, target is given and differs, flags differ on a
            // remote call, or unread is set.
            if (local) {
                // The counter is changed before the choice between a pending change and an
                // in-place update.
                wr.incrementLocalCount ();
            } else {
                wr.remoteChangeCount = flags;
            }
            // Remote updates also queue a change when the item already has pending changes; with
            // trackChanges off the record is always changed in place.
            if ((local || wr.hasNext ()) && trackChanges) { /// create new pending change
                // A null key or target is taken from the record, so the pending change is
                // complete.
                if (key == null)
                    key = wr.kind;
                if (target == null)
                    target = wr.target;
                ChangeRecord change = new ChangeRecord (itemId, id, key, target, wr.type);
                change.lastChangeCount = wr.lastChangeCount;
                change.remoteChangeCount = wr.remoteChangeCount;
                // The change gets the tail's flags ORed with 2, e.g. a tail with 0x0001 gives
                // 0x0003, so earlier pending flags stay on the newest change.
                change.addFlag ((short)(wr.getTail ().flags | 2));
                // Remote and unread updates remove the 0x0010 flag that hideOrMarkItem sets.
                if (!local || unread) {
                    change.removeFlag ((short)(0x0010));
                }
                wr.append (change);
            }
            else { /// record not "dirty", update ourselves
                // itemId is always overwritten; key and target are overwritten only when they are
                // given.
                wr.itemId = itemId;
                if (key != null)
                    wr.setKind (key);
                if (target != null)
                    wr.target = target;
                wr.addFlag ((short)(2));
                if (!local || unread) {
                    wr.removeFlag ((short)(0x0010));
                }
            }
        }
        if (debug) {
            // The pass is recorded even when the record ends up unchanged.
            this.syncMap.put (new Integer (wr.index), new Integer (this.passCount));
        }
        // The record is compared with the snapshot taken before any edit, and the store write is
        // skipped when matches finds them equal.
        if (wr.matches (updated)) {
            if (LogCanvas.isTraceEnabled ())
                log.trace ((new StringBuffer ()).append ("skipping update for syncItem ").append (wr.index).toString ());
            return TagConstant.zeroValue;
        } else {
            return store.errorCallback.update (wr);
        }
    }
    
    private TagConstant
    deleteOrMarkItem (boolean local, int id, short dummy) {
        ChangeRecord wr = null;
        // An unknown id returns category1Sub5.
        if ((wr = getItem (id)) == null) {
            return TagConstant.category1Sub5;
        }
        TagConstant rt2 = null;
        if (local) {
            wr.incrementLocalCount ();
        } else {
            // On a remote delete, the dummy parameter is stored as the remote change count.
            wr.remoteChangeCount = dummy;
        }
        if ((local || wr.hasNext ()) && trackChanges ) { /// record is "dirty", create new pending change
            ChangeRecord change = new ChangeRecord (wr.itemId, id, wr.kind, null, wr.type);
            change.lastChangeCount = wr.lastChangeCount;
            change.remoteChangeCount = wr.remoteChangeCount;
            // The pending delete has a null target and the tail's flags ORed with 4, e.g. 0x0003
            // becomes 0x0007.
            change.addFlag ((short)(wr.getTail ().flags | 4));
            wr.append (change);
        }
        else { /// record not "dirty", update ourselves
            // In place, the target is cleared, flag 4 is added and the record is written; a
            // flagged write returns at this point.
            wr.target = null;
            wr.addFlag ((short)4);
            rt2 = store.errorCallback.update (wr);
            if (TagConstant.isFlagged (rt2))
                return rt2;
        }
        if (debug) {
            this.syncMap.put (new Integer (wr.index), new Integer (this.passCount));
        }
        // Both branches end with this write, so the in-place branch writes the record twice.
        return store.errorCallback.update (wr);
    }
    
    private TagConstant
    hideOrMarkItem (boolean local, int id, short flags, boolean softDelete) {
        ChangeRecord change = null;
        ChangeRecord wr = null;
        if ((wr = getItem (id)) == null) {
            return TagConstant.category1Sub5;
        }
        if (local) {
            wr.incrementLocalCount ();
        } else {
            wr.remoteChangeCount = flags;
        }
        // This evaluates as ((!local || softDelete) && !hasNext) || !trackChanges. For example,
        // deleteItemWithFlag(7, true) on a record with no pending changes hides it in place, while
        // a local hide without softDelete and with trackChanges set always queues a change.
        if ((!local || softDelete) && !wr.hasNext () || (!trackChanges)) { /// update ourselves
            wr.target = null;
            wr.addFlag ((short)(0x0010));
        }
        else { /// create new pending change
            change = new ChangeRecord (wr.itemId, id, wr.kind, null, wr.type);
            change.lastChangeCount = wr.lastChangeCount;
            change.remoteChangeCount = wr.remoteChangeCount;
            // The pending hide keeps the tail's flags and adds 0x0010.
            change.addFlag ((short)(wr.getTail ().flags | 0x0010));
            wr.append (change);
        }
        if (debug) {
            this.syncMap.put (new Integer (wr.index), new Integer (this.passCount));
        }
        // The record is written whichever branch ran, and the result of that write is returned.
        return store.errorCallback.update (wr);
    }
}
