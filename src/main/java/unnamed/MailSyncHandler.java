/*
 * Keeps a local mail store and a remote endpoint in step. Incoming packages are decoded in
 * receiveData, and each change is routed by operation code to handlers that change the store
 * through MailStore and record the mapping and change counts in SyncMap. Local edits enter through
 * applyChange, removeItem and pruneItem, which log them in the TransactionLog. Outgoing changes
 * collect in a single pending SyncPackage that sendNextPackage serializes and hands to the
 * transport engine; request-style packages are tracked in sentPackages by hash code until
 * processAck, onDeliveryFailed or the ResponseCallback methods settle them. Nested begin/commit
 * transaction calls defer flushing until the outermost commit.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MailSyncHandler implements ResponseCallback {

    /**
     * Single shared logger. Where an isTraceEnabled, isDebugEnabled or isInfoEnabled check comes
     * before a log call, the StringBuffer message is not built while that level is off.
     */
    private static final LogCanvas log  = LogCanvas.getInstance();

    /**
     * Copied from the constructor's transportType. When it equals SharedState.value,
     * resolveConflict refuses conflicting remote updates instead of forking them, and startSync
     * also calls syncMap.checkItem(0).
     */
    public int syncType;
    /**
     * Obtained from transport.createJob() in the constructor. Every map lookup and update in this
     * class goes through this one instance, including the per-item ChangeRecord counts.
     */
    private SyncMap syncMap;
    private MailStore  dataStore;
    private RequestBase transport;
    private TransactionLog  changeLog;
    /**
     * The one outgoing package being filled. Every creator builds a new package only when this is
     * null, so a package left pending is reused. sendNextPackage sets it back to null once it is
     * sent, dropped or fails to prepare.
     */
    private SyncPackage pendingPackage;

    /**
     * Sum of the counts passed to beginSyncTransaction since the outermost transaction opened; it
     * is reset to 0 when a new outermost transaction starts.
     */
    private int batchSize;
    /**
     * Read by getPendingBatch and lowered by reduceBatch, never below 0. In this class only
     * beginSyncTransaction assigns it directly, always to 0.
     */
    private int remainingBatch;

    /**
     * Nesting depth of open sync transactions. beginSyncTransaction increments it;
     * commitTransaction decrements it only while it is above 0, so commits cannot push it
     * negative.
     */
    public int pendingTransactions;
    /**
     * Set together with dirty when a change is logged while a transaction is open. The commit that
     * closes the outermost transaction flushes if either flag is set, then clears both.
     */
    private boolean needsFlush;
    /**
     * When true, changes that fail or are rejected stay in the change log, marked for retry. When
     * false, those entries are removed, and processAck clears the whole log after an ack that
     * resolved no conflict.
     */
    private boolean keepChangeLog;
    private boolean dirty;
    /**
     * Starts false and is only read here. When true inside a transaction, applyChange and
     * removeItem return zeroValue early for items the map reports as current.
     */
    private boolean skipPending;
    /**
     * Packages awaiting an ack, keyed by new Integer(package.hashCode()). The same Integer is
     * handed to the transport as the token, so onResult, onResultWithCode and onError get it back
     * as their context.
     */
    private SimpleMap sentPackages;

    private ObjectSet responseQueue;

    /**
     * The SettingsHost argument is not stored. The transport must already be able to create the
     * job, because the sync map comes from it before any other call.
     */
    public MailSyncHandler(short transportType, SettingsHost unused, MailStore dataStore, RequestBase transport, TransactionLog changeLog, boolean keepLog) {
        this.syncType = transportType;

        this.dataStore = dataStore;
        this.transport = transport;
        this.changeLog = changeLog;

        this.pendingPackage = null;

        this.batchSize      = 0;
        this.remainingBatch = 0;

        this.pendingTransactions = 0;
        this.needsFlush     = false;
        this.keepChangeLog  = keepLog;

        this.dirty      = false;
        this.skipPending  = false;

        this.sentPackages   = new SimpleMap();
        this.responseQueue    = new ObjectSet();

        this.syncMap = this.transport.createJob();

        // (short) 0 selects the change log slot that every changeLog call in this class uses. When
        // resetSendPending reports true, a recovery warning is the only action taken here.
        if ( this.changeLog.resetSendPending((short) 0) ) {
            log.warn( "Recovering items that were in delivery during last shutdown" );
        }
    }

    /**
     * Acts only for channel 2 with a non-null list. queueDeliveryItems returns false on every
     * path, so the do-while body runs once. Clearing output[0] afterwards means a later call with
     * the same array finds null and does nothing.
     */
    public final synchronized TagConstant drainItems( Object context, int channelId, ObjectList[] output ) {
        if ( channelId == 2 && output[0] != null ) {
            do {

            } while ( this.queueDeliveryItems(context, output) );

            output[0] = null;
        }

        return TagConstant.zeroValue;
    }

    /**
     * Decodes one incoming package and feeds its entries back to this handler through
     * SyncPackage.receive. The returned code is the deserialize result, replaced by the last
     * flagged code that any receive step reported. Plain codes from receive steps do not overwrite
     * it.
     */
    public final synchronized TagConstant receiveData( Object context, InputStream input, int channelId ) {
        if ( LogCanvas.isTraceEnabled() ) {
            try {
                log.trace( new StringBuffer().append(input.available()).append(" bytes data received").toString() );
            } catch (IOException ioexception) {
                // the byte count is only logged
            }
        }

        int responseConstant;
        // The transport maps the channel to a level. That level is both the token of the decoding
        // package and the channel id handed to drainItems, so received items are queued for
        // sending only when it resolves to 2.
        int packageToken = responseConstant = (transport.resolveLevel( channelId ));

        SyncPackage syncPackage;
        TagConstant result;
        (syncPackage = new SyncPackage(this, (short) 0, packageToken, syncMap.getCount())).context = context;

        // If deserialization does not return a plain code, nothing is processed and that code is
        // returned unchanged.
        if ( TagConstant.isPlain(result = syncPackage.deserialize(input)) ) {
            TagConstant[] results;
            (results = new TagConstant[1])[0] = TagConstant.zeroValue;
            ObjectList[] itemBatch = new ObjectList[1];

            // receive is called until it returns false. Each step writes its status into
            // results[0] and may place items into itemBatch.
            while ( syncPackage.receive(this, results, itemBatch) ) {
                TagConstant r = results[0];

                if ( TagConstant.isFlagged(r) ) {
                    result = r;
                }
            }

            // Runs even when a receive step was flagged, so any items already gathered in
            // itemBatch are still queued.
            drainItems( context, responseConstant, itemBatch );
        }

        return result;
    }

    /**
     * Entry point for one received change. A flagged checkPendingStatus from the store rejects the
     * change before the map or store is touched. Operation 4 goes to processMovedItem and 5 to
     * processReceivedItemResponse. Every other code, including adds, updates, deletes and prunes,
     * goes to processReceivedItemChange.
     */
    public final synchronized SyncItemResult processReceivedItem( Object context, Change change ) {
        TagConstant result;
        if ( TagConstant.isFlagged(result = dataStore.checkPendingStatus()) ) {
            return new SyncItemResult( result );
        }

        switch ( change.getOperation() ) {
            case 4:
                return processMovedItem( context, change );

            case 5:
                return processReceivedItemResponse( change );
        }

        return processReceivedItemChange( context, change );
    }

    /**
     * Answers with an item's current data. It looks up the mapped record, reads the item from the
     * store and queues an operation-5 Change that carries that data and the record's counts, then
     * force-sends it. An item id unknown to the map yields zeroValue with nothing sent. A record
     * without a kind yields category1Sub5.
     */
    public final synchronized SyncItemResult processMovedItem( Object context, Change change ) {
        TagConstant result = TagConstant.zeroValue;

        ChangeRecord record;
        if ( (record = this.syncMap.getItem( change.getItemId() )) != null ) {
            if ( record.kind == null ) {
                return new SyncItemResult( TagConstant.category1Sub5 );
            }

            BaseTask[] storeCategory = new BaseTask[1];
            if ( TagConstant.isFlagged(result = this.syncMap.getCategoryKey( change.getFolderId(), storeCategory )) ) {
                return new SyncItemResult( result );
            }

            SyncItemData[] itemData = new SyncItemData[1];
            if ( TagConstant.isFlagged(result = this.dataStore.fetchItem( storeCategory[0], record.kind, itemData )) ) {
                return new SyncItemResult( result );
            }

            Change syncAction;
            (syncAction = new Change( change.getFolderId(), record.index, record.lastChangeCount, record.remoteChangeCount, record.type )).setOperation( 5 );
            syncAction.setData( itemData[0] );

            // Flags 6 force out any pending package unless it was created with number 7, so this
            // reply does not join an unrelated package. A flagged send result stops here before
            // the reply is queued.
            result = this.sendChanges( 6, 7 );
            if ( TagConstant.isFlagged(result) ) {
                return new SyncItemResult( result );
            }

            // An already pending 7 package is reused, and this change is appended to it. The
            // context is only set on a newly created package.
            if ( this.pendingPackage == null ) {
                this.pendingPackage = new SyncPackage( this, (short) 7, 3, this.syncMap.getCount() );
                this.pendingPackage.context = context;
            }

            this.pendingPackage.addItem( syncAction );
            // sendPending(2) forces the package out even if it has not reached its threshold size.
            result = this.sendPending( 2 );
        }

        return new SyncItemResult( result );
    }

    /**
     * Stores item data that arrived as an operation-5 change. The store copy is updated first,
     * then the map records the returned key, data-changed flag and the change's remote count. Any
     * failure before the map step aborts with its code. A map failure is logged but is still
     * returned as the result.
     */
    public final synchronized SyncItemResult processReceivedItemResponse( Change response ) {
        ChangeRecord record;
        if ( (record = this.syncMap.getItem( response.getItemId() )) == null ) {
            return new SyncItemResult( TagConstant.category1Sub5 );
        }

        if ( record.kind == null ) {
            return new SyncItemResult( TagConstant.category1Sub5 );
        }

        BaseTask [] storeCategory = new BaseTask [1];
        TagConstant operationResult;
        if ( TagConstant.isFlagged(operationResult = this.syncMap.getCategoryKey( response.getFolderId(), storeCategory)) ) {
            return new SyncItemResult( operationResult );
        }

        Versioned[] key = new Versioned[1];
        BoolFlag[] dataChanged = new BoolFlag[1];

        if ( TagConstant.isFlagged(operationResult = dataStore.updateItem(storeCategory[0], record.kind, response.getData(), key, dataChanged)) ) {
            return new SyncItemResult(operationResult);
        }

        if ( TagConstant.isFlagged(operationResult = syncMap.updateItem( response.getFolderId(), response.getItemId(), key[0], dataChanged[0], response.getChangeCount( )  )) ) {
        	log.warn(new StringBuffer().append("itemRemotelyChanged failed in processReceivedItemResponse, result: ")
                .append(operationResult)
                .toString());
        }

        return new SyncItemResult( operationResult);
    }

    /**
     * Decides how a remote change that crosses an unsent local edit is applied, and fills
     * conflict[0] and hasForkedConflict[0] for the caller. There are three outcomes. When syncType
     * equals SharedState.value, an update to a live record is refused with category6Sub4.
     * Otherwise an update to a live record proceeds as a forked conflict, whose local version the
     * caller re-logs afterwards. A delete or prune, or any change to a moved or copied record,
     * proceeds as a plain conflict.
     */
    public final synchronized SyncItemResult resolveConflict( Change change, ChangeRecord record, boolean[] conflict, boolean[] hasForkedConflict ) {
        conflict[0] = false;
        hasForkedConflict[0] = false;

        // Ops 3 and 6 are the delete and prune codes, as the log texts below show. Any other op on
        // a record that is neither moved nor copied counts as a content conflict.
        if ( !record.isMovedOrCopied() && change.getOperation() != 3 && change.getOperation() != 6 ) {
            if ( syncType == SharedState.value ) {
                log.info( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], detected conflict.  Ignoring change so that it can be resolved on the server first.").toString() );

                // The returned Change puts the record's lastChangeCount in the local-count slot
                // and keeps the remote change count. processAck's category6Sub4 branch reads a
                // payload's change count to move the map's remote count forward.
                change = new Change( change.getFolderId(), change.getItemId(), record.lastChangeCount, change.getChangeCount(), change.getEntryType() );

                return new SyncItemResult( TagConstant.category6Sub4, change );
            }

            conflict[0] = true;
            hasForkedConflict[0] = true;
            return new SyncItemResult( TagConstant.zeroValue );
        }

        if ( record.isMovedOrCopied() ) {
            log.info( "Received conflict for item that was locally removed, ignoring change." );
        } else if ( change.getOperation() == 3 || change.getOperation() == 6 ) {
            log.info( "Received conflict of delete or prune for item that was not locally removed, allowing change to go through." );
        }

        // Before the change is applied, it is rewritten to carry the record's lastChangeCount as
        // its local count. Only conflict[0] is set, so the caller does not re-log a local version.
        change.setLocalCount( record.lastChangeCount );
        conflict[0] = true;

        return new SyncItemResult( TagConstant.zeroValue );
    }

    /**
     * Applies a remote change to an item already in the map, in a fixed order. Obsolete and
     * unusable changes are rejected first. Next, local and remote counts are compared to detect a
     * conflict, and both folder ids are resolved. Then the operation is applied to the store and
     * the map. Only after that is a forked conflict's local version logged again. Any conflict
     * that reaches the end is reported as resolvedRemotely.
     */
    public final synchronized SyncItemResult processReceivedItemChangeForExistingItem( Change change, ChangeRecord record ) {
        log.trace( new StringBuffer().append( "Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id " ).append( change.getItemId() ).toString() );

        // Stale-update check: a change count not above the recorded remote count is dropped.
        // Example: rc=5 with lrc=5 returns category6Sub2 for a live record, or plainCategory1Sub4
        // if the record is moved or copied.
        while (true) {
            if (change.getChangeCount() > record.remoteChangeCount) {
                break;
            }

            if ( LogCanvas.isDebugEnabled() ) {
                log.debug( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], rc <= lrc, received obsolete update, ignoring").toString() );
            }

            return new SyncItemResult( record.isMovedOrCopied() ? TagConstant.plainCategory1Sub4 : TagConstant.category6Sub2 );
        }

        // A record without a kind has no store object to change, so the change is answered with
        // plainCategory1Sub4.
        if ( record.kind == null ) {
            return new SyncItemResult( TagConstant.plainCategory1Sub4 );
        }

        boolean[] conflict = new boolean[1]; conflict[0] = false;
        boolean[] hasForkedConflict = new boolean[1]; hasForkedConflict[0] = false;

        BaseTask [] storeCategory = new BaseTask [1];
        TagConstant operationResult;

        // record.itemId is resolved as a folder id here, the same way removeItemsOfType treats it
        // as the parent of record.index.
        if ( TagConstant.isFlagged(operationResult = this.syncMap.getCategoryKey( record.itemId, storeCategory )) ) {
            log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], failed to get native folder id from sync folder id, result: ").append(operationResult).toString() );
            return new SyncItemResult( operationResult );
        }

        BaseTask originalStoreCategory = storeCategory[0];

        boolean localChangesSupported = this.dataStore.supportsLocalChanges();

        // rlc is the local count the remote last saw, and lc is the record's own count. When they
        // are equal and local changes are supported, the change goes straight on, e.g. rlc=4,
        // lc=4. rlc=5 with lc=4 is rejected as invalid. rlc=3 with lc=4, or a store without
        // local-change support, goes to resolveConflict, but only when the change carries data. A
        // change without data proceeds with no conflict recorded.
        if ( change.getRemoteLocalCount() >= record.lastChangeCount && localChangesSupported ) {
            if ( change.getRemoteLocalCount() > record.lastChangeCount ) {
                log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.").toString() );

                return new SyncItemResult( record.isMovedOrCopied() ? TagConstant.plainCategory1Sub4 : TagConstant.category6Sub1 );
            }
        } else {
            SyncItemResult conflictResult;
            if ( change.getData() != null && TagConstant.isFlagged((conflictResult = this.resolveConflict( change, record, conflict, hasForkedConflict )).getResultCode()) ) {
                return conflictResult;
            }
        }

        BaseTask [] secondaryStoreCategory = new BaseTask [1];
        if ( TagConstant.isFlagged(operationResult = this.syncMap.getCategoryKey( change.getFolderId(), secondaryStoreCategory )) ) {
            log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], failed to get native updated folder id from updated sync folder id, result: ").append(operationResult).toString() );
            return new SyncItemResult( operationResult );
        }

        BaseTask updatedStoreCategory = secondaryStoreCategory[0];

        // The record's current folder is preferred. The change's folder is used only when the
        // record's folder resolved to null. This category is the one used when a forked conflict
        // is applied again.
        BaseTask selectedCategory = originalStoreCategory != null ? originalStoreCategory : updatedStoreCategory;

        if ( change.getOperation() != 1 && change.getOperation() != 2 ) {
            if ( change.getOperation() == 3 ) {
                if ( !record.isDeleted() ) {
                    // Kind type 1 marks a folder. Its child records are removed from the map
                    // first, then the folder itself is deleted from the store.
                    if ( record.kind.getType() == 1 ) {
                        this.removeItemsOfType( change.getItemId() );
                        if ( TagConstant.isFlagged(operationResult = this.dataStore.deleteFolder( (BaseTask) record.kind )) ) {
                            log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], deleteFolder failed, result: ").append(operationResult).toString() );
                            return new SyncItemResult( operationResult );
                        }
                    } else if ( TagConstant.isFlagged(operationResult = this.dataStore.deleteItem( originalStoreCategory, record.kind )) ) {
                        log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], deleteItem failed, result: ").append(operationResult).toString());
                        return new SyncItemResult(operationResult);
                    }

                    TagConstant mapResult;
                    // Whether the store removed a folder or an item, the map entry is then removed
                    // together with the remote change count.
                    if ( TagConstant.isFlagged(mapResult = this.syncMap.deleteItemWithType( change.getItemId(), change.getChangeCount() )) ) {
                        log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], itemRemotelyDeleted failed, result: ").append(mapResult).toString() );
                        return new SyncItemResult( mapResult );
                    }
                } else {
                    log.info( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], received delete for item that has already been deleted, ignoring").toString() );

                    operationResult = TagConstant.zeroValue;
                }
            } else {
                // Any op other than 1, 2, 3 or 6 that reaches here is rejected as invalid, without
                // touching the store or the map.
                if ( change.getOperation() != 6 ) {
                    log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], item received with unknown operation type ").append(change.getOperation()).append(", ignoring").toString() );
                    return new SyncItemResult( TagConstant.category6Sub1 );
                }

                // Only a copied record is hidden for a prune. A record that is not copied counts
                // as already pruned, and the prune succeeds with zeroValue.
                if ( record.isCopied() ) {
                    if ( TagConstant.isFlagged(operationResult = this.syncMap.hideItem( change.getItemId(), change.getChangeCount() )) ) {
                        log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], itemRemotelyPruned failed, result: ").append(operationResult).toString());
                        return new SyncItemResult(operationResult);
                    }
                } else {
                    log.info( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], received prune for item that has already been pruned, ignoring").toString() );

                    operationResult = TagConstant.zeroValue;
                }
            }
        } else if ( !record.isMovedOrCopied() ) {
            Versioned[] storedItemKey = new Versioned[1];
            BaseTask[] copiedSourceFolder = new BaseTask[1];
            BoolFlag[] dataChanged = new BoolFlag[1];

            // Folders go through updateFolder, whose output folder becomes the stored key.
            // dataChanged stays null for folders, so the map update below receives a null flag.
            if ( record.kind.getType() == 1 ) {
                if ( TagConstant.isFlagged(operationResult = this.dataStore.updateFolder( (BaseTask) record.kind, new FolderEntry( change.getData() ), copiedSourceFolder )) ) {
                    log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], updateFolder call failed, result: ").append(operationResult).toString());
                    return new SyncItemResult( operationResult );
                }

                storedItemKey[0] = copiedSourceFolder[0];
            } else if ( TagConstant.isFlagged(operationResult = this.dataStore.updateItem( originalStoreCategory, record.kind, change.getData(), storedItemKey, dataChanged )) ) {
                log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], updateItem call failed, result: ").append(operationResult).toString() );
                return new SyncItemResult( operationResult );
            }

            BoolFlag itemXml = dataChanged[0];

            TagConstant mapResult;
            if ( TagConstant.isFlagged(mapResult = this.syncMap.updateItem(change.getFolderId(), change.getItemId(), storedItemKey[0], itemXml, change.getChangeCount() ) ) ) {
                log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], itemRemotelyChanged failed, result: ").append(mapResult).toString() );
                return new SyncItemResult( mapResult );
            }

            // A store result of plainCategory1Sub4 still counts as success here, but the map entry
            // is then removed with flag true right after being updated.
            if ( operationResult == TagConstant.plainCategory1Sub4 ) {
                this.syncMap.deleteItemWithFlag( record.index, true );
            }
        } else {
            // An add or update for a record that is moved or copied is ignored and answered with
            // plainCategory1Sub4.
            log.info( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" lrc=").append(record.remoteChangeCount).append(" rlc=").append(change.getRemoteLocalCount()).append(" lc=").append(record.lastChangeCount).append("], received update or add for item that has already been removed, ignoring").toString() );

            operationResult = TagConstant.plainCategory1Sub4;
        }

        // For a forked conflict the remote version has just been stored. The local version is
        // rebuilt with fetchData, which is also given the remote data, then fed back through
        // applyChange with flag bit 1 so it is logged as a fresh local change for the next send.
        // Every conflict, forked or not, overrides the result with resolvedRemotely.
        if ( conflict[0] ) {
            if ( hasForkedConflict[0] ) {
                this.changeLog.setChangeFlags( (short) 0, record.index, change.getChangeCount() );

                SyncItemData[] preparedChange = new SyncItemData[1];
                this.dataStore.fetchData(selectedCategory, record.kind, preparedChange, change.getData());

                if ( TagConstant.isFlagged(this.applyChange( selectedCategory, record.kind, record.target, (Versioned) null, preparedChange[0], 1 )) ) {
                    log.error( "Error trying to notify of local change for conflict resolution.  Change shouldn't be lost but a problem has been encountered." );
                }
            }

            operationResult = TagConstant.resolvedRemotely;
        }

        return new SyncItemResult( operationResult );
    }

    /**
     * Adds an item the map does not know yet; only an add (op 1) that carries data is accepted. If
     * flag bit 1 asks for duplicate detection and the store finds a match, the local duplicate is
     * taken over. It is unmapped, merged with or replaced by the remote data, mapped under the
     * remote sync id, and then logged as a local change. Otherwise a new folder or item is created
     * in the parent folder and mapped.
     */
    public final synchronized SyncItemResult processReceivedItemChangeForNewItem( Change change ) {
        log.trace(new StringBuffer().append("Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id ").append(change.getItemId()).toString());

        if ( change.getData() == null ) {
            log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], item data was null, update invalid").toString() );
            return new SyncItemResult( TagConstant.category6Sub1 );
        }

        if ( change.getOperation() != 1 ) {
            log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], update type: ").append(change.getOperation()).append(" not an add in the add case, update invalid").toString());
            return new SyncItemResult(TagConstant.category6Sub1);
        }

        if ( LogCanvas.isDebugEnabled() && change.getEntryType() == 1 ) {
            FolderEntry liveFolder;
            String folderName = (liveFolder = new FolderEntry( change.getData() )).getName();
            log.debug(new StringBuffer().append("About to try adding folder name=").append(folderName).append(" id=").append(change.getItemId()).append(" parent_id=").append(change.getFolderId()).toString() );
        }

        BaseTask [] storeCategory = new BaseTask [1];
        TagConstant operationResult;
        if ( TagConstant.isFlagged(operationResult = this.syncMap.getCategoryKey( change.getFolderId(), storeCategory )) ) {
            log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], failed to get native folder id from sync folder id, result: ").append(operationResult).toString());
            return new SyncItemResult(operationResult);
        }

        BaseTask parentStoreCategory = storeCategory[0];
        Versioned[] key = new Versioned[1];
        int data;

        // Flag bits of the change: 1 asks for a duplicate search, 2 asks to merge instead of
        // choosing one copy, and 4 gives the local copy precedence. With bit 1 clear, key[0] stays
        // null and the plain add below runs.
        if ( ((data = change.getFlags()) & 1) != 0 ) {
            if ( TagConstant.isFlagged(operationResult = dataStore.searchDuplicate( parentStoreCategory, change.getData(), key )) ) {
                log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], failed to search for a duplicate item, result: ").append(operationResult).toString() );
                return new SyncItemResult( operationResult);
            }
        }

        Versioned localKey;
        if ( (localKey = key[0]) != null ) {
            TagConstant removeResult;
            // category1Sub5 from removeItem means the duplicate had no map entry, which is
            // accepted here. Otherwise removeItem deletes the old mapping and logs an op-3 delete
            // for it.
            if ( TagConstant.isFlagged(removeResult = this.removeItem( parentStoreCategory, localKey )) && removeResult != TagConstant.category1Sub5 ) {
                log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], failed to mark the duplicate item as deleted in the client side, result: ").append(removeResult).toString() );
                return new SyncItemResult( removeResult );
            }

            SyncItemData[] localItem = new SyncItemData[1];
            if ( TagConstant.isFlagged(operationResult = this.dataStore.fetchItem( parentStoreCategory, localKey, localItem )) ) {
                log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], failed to retrieve the data of local duplicate item, result: ").append(operationResult).toString() );
                return new SyncItemResult(operationResult);
            }

            SyncItemData localItemData = localItem[0];

            SyncItemData[] formattedItemData = new SyncItemData[1];

            // Example: flags 1|2|4 merge with the local data as the first argument, and 1|2 merge
            // with the remote data first. Flags 1|4 keep the local data unchanged, and 1 alone
            // takes the remote data.
            if ( (data & 2) != 0 ) {
                if ( (data & 4) != 0 ) {
                    this.dataStore.mergeData( localItemData, change.getData(), formattedItemData );
                } else {
                    this.dataStore.mergeData( change.getData(), localItemData, formattedItemData );
                }
            } else {
                formattedItemData[0] = (data & 4) != 0 ? localItemData : change.getData();
            }

            Versioned[] formattedKey = new Versioned[1];
            BoolFlag[] formattedFlag = new BoolFlag[1];

            Versioned[] genericItemKey = new Versioned[1];
            BoolFlag[] genericItemFlag = new BoolFlag[1];

            TagConstant storeResult;
            // The chosen data is written under the duplicate's key, so the store item keeps its
            // identity while its mapping moves to the remote id.
            if ( TagConstant.isFlagged(storeResult = this.dataStore.storeItem( parentStoreCategory, localKey, formattedItemData[0], formattedKey, formattedFlag )) ) {
                log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], failed to update item, result: ").append(storeResult).toString() );
                return new SyncItemResult( storeResult );
            }

            Versioned formattedItemKey = formattedKey[0];
            BoolFlag formattedItemFlag = formattedFlag[0];

            Versioned genericKey = genericItemKey[0];
            BoolFlag genericFlag = genericItemFlag[0];

            if ( TagConstant.isFlagged(operationResult = this.syncMap.getItemByKeys( localKey, genericKey )) && operationResult != TagConstant.category1Sub5) {
                log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], Failed to re-associate duplicate item, result: ").append(operationResult).toString() );
                return new SyncItemResult(operationResult);
            }

            // The remote folder and item ids are mapped to the key returned by storeItem, with the
            // change's entry type and change count.
            if ( TagConstant.isFlagged(operationResult = this.syncMap.addItemWithFlags( change.getFolderId(), change.getItemId(), formattedItemKey, genericFlag != null ? genericFlag : formattedItemFlag, change.getEntryType(), change.getChangeCount() )) ) {
                log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], failed to update item in the sync map, result: ").append(operationResult).toString() );
                return new SyncItemResult(operationResult);
            }

            // As in the existing-item path, a store result of plainCategory1Sub4 removes the new
            // mapping again with flag true.
            if ( storeResult == TagConstant.plainCategory1Sub4 ) {
                this.syncMap.deleteItemWithFlag( change.getItemId(), true );
            }

            // The stored data is read back after formatting, so applyChange logs exactly what the
            // store now holds. Flags 1 let the update through even if the record is copied.
            SyncItemData[] reformattedData = new SyncItemData[1];
            if ( TagConstant.isFlagged(operationResult = this.dataStore.fetchItem( parentStoreCategory, formattedItemKey, reformattedData )) ) {
                log.warn( new StringBuffer().append("Failed to retrieve the reformatted data from data store, result: ").append(operationResult).toString() );
                return new SyncItemResult( operationResult );
            }

            operationResult = this.applyChange( parentStoreCategory, localKey, formattedItemFlag, (Versioned) null, reformattedData[0], 1 );
        } else {
            Versioned[] storedKey = new Versioned[1];
            BaseTask[] storedCategory = new BaseTask[1];

            BoolFlag[] storedFlag = new BoolFlag[1];

            // Entry type 1 marks a folder. addFolder returns the new folder, which also serves as
            // its key.
            if ( change.getEntryType() == 1 ) {
                if ( TagConstant.isFlagged(operationResult = this.dataStore.addFolder( parentStoreCategory, new FolderEntry(change.getData()), storedCategory )) ) {
                    log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], addFolder failed").toString());
                    return new SyncItemResult(operationResult);
                }

                storedKey[0] = storedCategory[0];
            } else if ( TagConstant.isFlagged(operationResult = this.dataStore.addItem( parentStoreCategory, change.getData(), storedKey, storedFlag )) ) {
                log.warn( new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], addItem failed").toString() );
                return new SyncItemResult( operationResult );
            }

            Versioned storedFolder = storedKey[0];
            BoolFlag storedFolderFlag;

            // A mapping is added only when the store returned a change flag. Without one, the item
            // exists in the store but not in the map, and only a warning is logged.
            if ( (storedFolderFlag = storedFlag[0]) != null ) {
                // Exceptions from the map calls are caught. The store's add result is returned,
                // because the store already holds the item.
                try {
                    TagConstant storeResult;
                    if ( TagConstant.isFlagged(storeResult = this.syncMap.addItemWithFlags( change.getFolderId(), change.getItemId(), storedFolder, storedFolderFlag, storedFolder.getType(), change.getChangeCount() )) ) {
                        log.warn(new StringBuffer().append("[itm=").append(change.getItemId()).append(" rc=").append(change.getChangeCount()).append(" rlc=").append(change.getRemoteLocalCount()).append("], itemRemotelyAdded failed, result: ").append(storeResult).toString());
                        return new SyncItemResult(storeResult);
                    }

                    if ( operationResult == TagConstant.plainCategory1Sub4 ) {
                        this.syncMap.deleteItemWithFlag( change.getItemId(), true );
                    }
                } catch (Exception ex) {
                    log.warn( new StringBuffer().append("Adding a new item to syncMap failed, although mail was send successfully.  exception is caught: ").append(ex).toString() );
                    return new SyncItemResult(operationResult);
                }
            } else {
                log.warn( "Adding a new item did not yield a change key - could not add mapping for the item" );
            }
        }

        return new SyncItemResult(operationResult);
    }

    /**
     * Routes by whether the item id is already mapped. Known ids go to the existing-item path
     * together with their record; unknown ids go to the new-item path. A null change is rejected
     * with category6Sub1 before any lookup.
     */
    public final synchronized SyncItemResult processReceivedItemChange( Object context, Change itemToChange ) {
        if ( itemToChange == null ) {
            log.warn("Warning, received invalid (null) change item, ignoring.");
            return new SyncItemResult( TagConstant.category6Sub1 );
        }

        if ( LogCanvas.isTraceEnabled() ) {
            log.trace( new StringBuffer().append("Z7SyncContentHandler::processReceivedItemChange called with item id ").append(itemToChange.getItemId()).toString() );
        }

        ChangeRecord existingItem;
        if ( (existingItem = syncMap.getItem(itemToChange.getItemId())) != null ) {
            log.info( new StringBuffer().append("[itm=").append(itemToChange.getItemId()).append(" rc=").append(itemToChange.getChangeCount()).append(" lrc=").append(existingItem.remoteChangeCount).append(" rlc=").append(itemToChange.getRemoteLocalCount()).append(" lc=").append(existingItem.lastChangeCount).append("], processing received change").toString() );

            return processReceivedItemChangeForExistingItem( itemToChange, existingItem );
        }

        log.info( new StringBuffer().append("[itm=").append(itemToChange.getItemId()).append(" rc=").append(itemToChange.getChangeCount()).append(" rlc=").append(itemToChange.getRemoteLocalCount()).append("], processing received change for yet unknown item").toString() );

        return processReceivedItemChangeForNewItem( itemToChange );
    }

    /**
     * Begins an incremental sync. The map's sync state and the store are prepared for the pass,
     * and any pending package not created with number 3 is force-sent. A package created with 3 is
     * then force-sent as the sync request. A flagged send result stops before the request is
     * built, and a pending 3 package is reused.
     */
    public final synchronized TagConstant startSync() {
        this.syncMap.resetSync();
        this.dataStore.prepareSync();

        TagConstant temp;
        if ( TagConstant.isFlagged((temp = this.sendChanges( 6, 3 ))) ) {
            return temp;
        }

        // With the shared-state sync type, item 0 is also checked in the map before the request is
        // built.
        if ( this.syncType == SharedState.value ) {
            this.syncMap.checkItem( 0 );
        }

        if ( this.pendingPackage == null ) {
            this.pendingPackage = new SyncPackage( this, (short) 3, 1, this.syncMap.getCount() );
        }

        return sendPending( 2 );
    }

    /**
     * Clears the map's sync state, the whole change log, the transaction depth and the pending
     * package, then returns the code from the store's own reset.
     */
    public final synchronized TagConstant reset() {
        this.syncMap.resetSync(  );
        this.changeLog.clear(  );
        this.pendingTransactions = 0;
        this.pendingPackage = null;

        return this.dataStore.reset(  );
    }

    public final synchronized TagConstant flushStore() {
        return this.dataStore.flushChanges();
    }

    /**
     * Follows the same sequence as startSync with package number 8, but without preparing the map
     * or store and without the checkItem step.
     */
    public final synchronized TagConstant startFullSync() {
        TagConstant tempResult;

        if ( TagConstant.isFlagged(tempResult = this.sendChanges( 6, 8 )) ) {
            return tempResult;
        }

        if ( this.pendingPackage == null ) {
            this.pendingPackage = new SyncPackage( this, (short) 8, 1, this.syncMap.getCount() );
        }

        return this.sendPending( 2 );
    }

    /**
     * Opens a transaction, which may be nested. Only the outermost call resets both batch counters
     * to 0 and starts a map pass; every call adds i to batchSize. Example: begin(10) then begin(5)
     * leaves pendingTransactions at 2 and batchSize at 15.
     */
    public final synchronized TagConstant beginSyncTransaction( int i ) {
        if ( LogCanvas.isInfoEnabled() ) {
            log.info(new StringBuffer().append("beginSyncTransaction(").append(i).append("), pending(").append(this.pendingTransactions).append(")").toString());
        }

        if ( this.hasPending() ) {
        } else {
            this.remainingBatch = 0;
            this.batchSize = this.remainingBatch;
            this.syncMap.beginPass();
        }

        this.batchSize += i;

        incrementPending();

        return TagConstant.zeroValue;
    }

    /**
     * Same as commitTransaction(false). This method is not synchronized itself, but the call it
     * makes is.
     */
    public final TagConstant endSyncTransaction() {
        return this.commitTransaction( false );
    }

    /**
     * sync=true sets dirty, so the outermost commit flushes even when no change was logged. Only
     * the commit that brings the depth to 0 calls setFlushState(true), and only if dirty or
     * needsFlush is set; both are cleared then. Example: two begins, then commit(true) and
     * commit(false): the first only decrements, the second flushes. A commit with no open
     * transaction only logs a warning.
     */
    public final synchronized TagConstant commitTransaction( boolean sync ) {
        if ( LogCanvas.isInfoEnabled() ) {
            log.info(new StringBuffer().append("endSyncTransaction() (").append(this.pendingTransactions).append(")").toString());
        }

        if ( sync ) {
            this.dirty = true;
        }

        if ( this.hasPending() ) {
            if ( decrementPending() == 0 ) {
                if ( this.needsFlush || this.dirty ) {
                    setFlushState(true);
                    this.needsFlush = false;
                    this.dirty = false;
                }
            }
        } else {
            log.warn("Warning: endSyncTransaction called when there were no more pending transactions to end");
        }

        return TagConstant.zeroValue;
    }

    /**
     * These three counter helpers are not synchronized. Every caller in this class is a
     * synchronized method, so the counter is changed under the handler's lock.
     */
    public int incrementPending() {
        this.pendingTransactions++;
        return this.pendingTransactions;
    }

    public int decrementPending() {
        this.pendingTransactions--;
        return this.pendingTransactions;
    }

    public boolean hasPending() {
        if ( this.pendingTransactions > 0 ) {
            return true;
        }

        return false;
    }

    public final synchronized int getPendingBatch() {
        return this.remainingBatch;
    }

    /**
     * Clamped at 0: a remainingBatch of 2 reduced by 5 becomes 0, not -3.
     */
    public final synchronized void reduceBatch( int i ) {
        this.remainingBatch -= i;
        if ( this.remainingBatch < 0 ) {
            this.remainingBatch = 0;
        }
    }

    /**
     * Records a local edit of a store item as a sync change. The folder must be mapped, else
     * category2Sub1 is returned. A pruned (copied) or deleted record is detached and the item
     * treated as new. An edit to a copied record without flag bit 1 or 2 is instead ignored. A
     * changed known item logs an op-2 update; an unknown item gets a fresh sync id and logs an
     * op-1 add. Flag bit 4 marks the change with the default level plus 1, and bit 8 suppresses
     * logging.
     */
    public final synchronized TagConstant applyChange( BaseTask storeCategory, Versioned key, BoolFlag key2, Versioned key3, SyncItemData dataObj, int flags ) {
        int[] categoryId = new int[1];

        if ( TagConstant.isFlagged(this.syncMap.getCategoryId( storeCategory, categoryId )) ) {
            return TagConstant.category2Sub1;
        }

        // plainCategory1Sub1 means nothing was logged. It is returned when no change is written;
        // any other result inside a transaction sets dirty and needsFlush at the end.
        TagConstant result = TagConstant.plainCategory1Sub1;
        int[] itemId = new int[1];

        ChangeRecord itemChange = null;
        if ( TagConstant.isPlain(this.syncMap.getItemId( key, itemId)) ) {
            itemChange = this.syncMap.getItem( itemId[0] );

            if ( LogCanvas.isDebugEnabled() ) {
                log.debug(new StringBuffer().append("Existing item, sync ID found in the map ").append( itemChange != null ? itemChange.index : -1 ).toString());
            }
        } else if ( LogCanvas.isDebugEnabled() ) {
            log.debug("New item, sync ID not found in the map");
        }

        // When key3 is given it replaces key as the stored item reference. Map lookups still use
        // key.
        Versioned item = key3 != null ? key3 : key;

        if ( this.skipPending && this.hasPending() && itemChange != null && this.syncMap.isItemCurrent( itemChange.index ) ) {
            return TagConstant.zeroValue;
        }

        if ( itemChange != null && itemChange.isCopied() ) {
            if ( (flags & 1) == 0 && (flags & 2) == 0 ) {
                if ( LogCanvas.isDebugEnabled() ) {
                    log.debug(new StringBuffer().append("Item: ").append(itemId[0]).append("(").append(categoryId[0]).append(") ignoring change for pruned item").toString());
                }

                return TagConstant.plainCategory1Sub1;
            }

            if ( LogCanvas.isDebugEnabled() ) {
                log.debug( new StringBuffer().append("Forcing update by dissociating the item ").append(key).toString() );
            }

            // getItemByKey detaches the old record from this key. Its result is checked below, and
            // itemChange is cleared so the add branch assigns a new sync id.
            result = this.syncMap.getItemByKey( key );
            itemChange = null;
        } else if ( itemChange != null && itemChange.isDeleted() ) {
            if ( LogCanvas.isDebugEnabled() ) {
                log.debug(new StringBuffer().append("Forcing update by dissociating the item ").append(key).toString());
            }

            result = this.syncMap.getItemByKey( key );
            itemChange = null;
        }

        if ( TagConstant.isFlagged(result) ) {
            if ( LogCanvas.isInfoEnabled() ) {
                log.info(new StringBuffer().append("Operation failed: ").append(result).toString());
            }

            return result;
        }

        if ( itemChange != null && itemChange.isChanged() ) {
            if ( LogCanvas.isTraceEnabled() ) {
                log.trace(new StringBuffer().append("item: ").append(itemId[0]).append(" changed").toString());
            }

            // addItemWithFlag may raise lastChangeCount, and an update is logged only when it did.
            // Example: lc 4 before and 5 after logs an op-2 change with local count 5 and the
            // record's current remote count. An unchanged lc logs nothing, and the result stays
            // plainCategory1Sub1.
            int lc = itemChange.lastChangeCount;

            this.syncMap.addItemWithFlag( categoryId[0], itemId[0], item, key2, (flags & 1) != 0 );

            if ( lc != itemChange.lastChangeCount ) {
                Change updateAction;
                (updateAction = new Change( categoryId[0], itemId[0], itemChange.lastChangeCount, itemChange.remoteChangeCount, itemChange.type )).setOperation( 2 );
                updateAction.setData( dataObj );

                if ( (flags & 4) != 0 ) {
                    updateAction.setFlags( RequestBase.getDefaultLevel() | 1 );
                }

                if ( (flags & 8) == 0 ) {
                    if ( LogCanvas.isTraceEnabled() ) {
                        log.trace( new StringBuffer().append("Logging update for item ").append(updateAction.getItemId()).toString() );
                    }

                    this.changeLog.addChange( (short) 0, updateAction);
                    result = this.setFlushState(false);
                }
            }
        } else {
            // A fresh sync id is allocated only when no record exists. An existing record that is
            // not flagged as changed is added again under its own id.
            if ( itemChange == null && TagConstant.isFlagged((result = this.syncMap.getStoreId( itemId)))) {
                return result;
            }

            if ( LogCanvas.isDebugEnabled() ) {
                log.debug( new StringBuffer().append("Item: ").append(itemId[0]).append("(").append(categoryId[0]).append(") was added").toString() );
            }

            this.syncMap.addItem( categoryId[0], itemId[0], item, key2, item.getType() );
            itemChange = this.syncMap.getItem( itemId[0] );

            if ( itemChange != null ) {
                Change syncAction;
                (syncAction = new Change( categoryId[0], itemId[0], itemChange.lastChangeCount, itemChange.remoteChangeCount, itemChange.type )).setOperation( 1 );

                // Data is attached to the add only when dataObj reports isSyncFlagSet; otherwise
                // the add is logged without content.
                if ( dataObj != null ) {
                    if ( dataObj.isSyncFlagSet() ) {
                        syncAction.setData( dataObj );
                    }
                }

                if ( (flags & 4) != 0 ) {
                    syncAction.setFlags( RequestBase.getDefaultLevel() | 1 );
                }

                if ( (flags & 8) == 0 ) {
                    if ( LogCanvas.isTraceEnabled() ) {
                        log.trace( new StringBuffer().append("Logging add for item ").append(syncAction.getItemId()).toString() );
                    }

                    this.changeLog.addChange( (short) 0, syncAction );
                    result = this.setFlushState(false);
                }
            }
        }

        // setFlushState returns zeroValue, so a logged change reaches here with a result other
        // than plainCategory1Sub1. Inside a transaction, these flags leave the flush to the
        // outermost commit.
        if ( result != TagConstant.plainCategory1Sub1 && this.hasPending() ) {
            this.dirty = true;
            this.needsFlush = true;
        }

        return result;
    }

    /**
     * Logs a local delete: the map entry is removed and an op-3 change with the record's counts
     * goes to the change log. An unmapped folder gives category2Sub1 and an unmapped item
     * category1Sub5.
     */
    public final synchronized TagConstant removeItem( BaseTask storeCategory, Versioned key ) {
        int[] categoryId = new int[1];

        if ( TagConstant.isFlagged(syncMap.getCategoryId( storeCategory, categoryId)) ) {
            return TagConstant.category2Sub1;
        }

        TagConstant result;
        result = TagConstant.plainCategory1Sub1;

        int[] itemId = new int[1];

        if ( TagConstant.isPlain(this.syncMap.getItemId( key, itemId )) ) {
            ChangeRecord existingChange = this.syncMap.getItem( itemId[0] );

            if ( this.skipPending && this.hasPending() ) {
                if ( existingChange != null ) {
                    if ( this.syncMap.isItemCurrent( existingChange.index ) ) {
                        return TagConstant.zeroValue;
                    }
                }
            }

            // A moved or copied record, or a missing record, is left alone and the call returns
            // plainCategory1Sub1, so no flush is requested.
            if ( existingChange != null ) {
                if (!existingChange.isMovedOrCopied()) {
                    this.syncMap.deleteItem( itemId[0] );

                    Change syncAction;
                    (syncAction = new Change( categoryId[0], itemId[0], existingChange.lastChangeCount, existingChange.remoteChangeCount, existingChange.type)).setOperation( 3 );

                    this.changeLog.addChange( (short) 0, syncAction);

                    result = this.setFlushState(false);
                }
            }

            if ( LogCanvas.isDebugEnabled() ) {
                log.debug( new StringBuffer().append("Item: ").append(itemId[0]).append(" removed").toString() );
            }
        } else {
            return TagConstant.category1Sub5;
        }

        if ( result != TagConstant.plainCategory1Sub1 && this.hasPending() ) {
            this.dirty = true;
            this.needsFlush = true;
        }

        return result;
    }

    /**
     * Like removeItem, but it logs op 6 and removes the map entry with deleteItemWithFlag(false).
     * Moved or copied records and missing records are left as they are.
     */
    public final synchronized TagConstant pruneItem( BaseTask storeCategory, Versioned key ) {
        int[] categoryId = new int[1];
        if ( TagConstant.isFlagged(this.syncMap.getCategoryId( storeCategory, categoryId )) ) {
            return TagConstant.category2Sub1;
        }

        TagConstant result = TagConstant.plainCategory1Sub1;

        int[] itemId = new int[1];
        if ( TagConstant.isPlain(this.syncMap.getItemId( key, itemId )) ) {
            ChangeRecord existingChange;
            if ( (existingChange = this.syncMap.getItem( itemId[0] )) != null && !existingChange.isMovedOrCopied() ) {
                this.syncMap.deleteItemWithFlag( itemId[0], false );

                Change syncAction;
                (syncAction = new Change( categoryId[0], itemId[0], existingChange.lastChangeCount, existingChange.remoteChangeCount, existingChange.type)).setOperation( 6 );

                this.changeLog.addChange( (short) 0, syncAction);

                result = this.setFlushState(false);
            }

            if ( LogCanvas.isDebugEnabled() ) {
                log.debug( new StringBuffer().append("Item: ").append(itemId[0]).append(" pruned").toString() );
            }
        } else {
            return TagConstant.category1Sub5;
        }

        if ( result != TagConstant.plainCategory1Sub1 && this.hasPending() ) {
            this.dirty = true;
            this.needsFlush = true;
        }

        return result;
    }

    /**
     * Repeats sendNextPackage while it reports delivery still in progress, and stops early on a
     * flagged status. sendNextPackage resets the status to zeroValue on entry, so the initial
     * category2Sub1 is always overwritten. Callers pass 6 (bit 2 force plus bit 4 skip-matching)
     * to clear out pending packages of other kinds before building their own.
     */
    public final synchronized TagConstant sendChanges( int packageType, int packageId ) {
        TagConstant[] packageStatus;
        (packageStatus = new TagConstant[1])[0] = TagConstant.category2Sub1;

        while ( this.sendNextPackage(packageStatus, packageType, packageId ) ) {
            if ( TagConstant.isFlagged(packageStatus[0]) ) {
                return packageStatus[0];
            }
        }

        return packageStatus[0];
    }

    /**
     * Flags 2 force the pending package out whatever its number or size.
     */
    public final synchronized TagConstant sendPending( int packageType ) {
        return this.sendChanges( packageType, 0 );
    }

    /**
     * Sends or discards the pending package according to flag bits. Bit 4 skips a package whose
     * packageType equals packageId. Bits 1 and 2 together discard an empty package. Bit 2 forces
     * sending; without it, only a package that reached its threshold size is sent. The return
     * value is the in-progress flag set by prepareSend, cleared whenever the package is dropped or
     * its delivery fails.
     */
    public final synchronized boolean sendNextPackage( TagConstant[] optionalExceptionContext, int packageType, int packageId ) {
        boolean[] payloadDeliveryInProgress;
        (payloadDeliveryInProgress = new boolean[1])[0] = false;
        optionalExceptionContext[0] = TagConstant.zeroValue;

        // with bit 4 set, a pending package of the given type is left alone
        if ( this.pendingPackage != null && ( (packageType & 4) == 0 || (packageType & 4) != 0 && this.pendingPackage.packageType != packageId ) ) {
            if ( TagConstant.isPlain(optionalExceptionContext[0] = this.pendingPackage.prepareSend( payloadDeliveryInProgress )) ) {
                // Example: flags 3 with no items drop the package without sending. Flags 1 with a
                // package under its threshold leave it pending and return whatever prepareSend
                // set.
                if ( (packageType & 1) != 0 && (packageType & 2) != 0 && this.pendingPackage.itemList.size() == 0 ) {
                    this.pendingPackage = null;
                    payloadDeliveryInProgress[0] = false;
                } else if ( (packageType & 2) != 0 || (packageType & 2) == 0 && this.pendingPackage.reachedThresholdSize ) {
                    SyncPackage sendablePackage = this.pendingPackage;

                    // The pending slot is cleared before any transport call, so a new package can
                    // be started even if this one fails.
                    this.pendingPackage = null;

                    if ( LogCanvas.isInfoEnabled() ) {
                        log.info( new StringBuffer().append("===> Sending sync package(bytes=").append(sendablePackage.serializedSize).append("), content id ").append(  PacketProtocol.describeService( this.transport.handler.getFormatId() )  ).append(" to ").append(  Integer.toHexString( this.transport.channel.getType() ) ).append("-").append(  Integer.toHexString( this.transport.channel.serial ) ).append("-").append(  Integer.toHexString( this.transport.channel.getCode() ) ).append(" force=").append(  (packageType & 2) != 0  ).append(" reachedThreshold=").append(  (sendablePackage != null ? sendablePackage.reachedThresholdSize : false) ).append(" itemListSize=").append(  (sendablePackage != null && sendablePackage.itemList != null ? sendablePackage.itemList.size() : 0) ).toString() );

                        if ( LogCanvas.isDebugEnabled() ) {
                            sendablePackage.logPackage( this.transport );
                        }
                    }

                    // Token 3 packages are replies. They are sent with sendResponse and their own
                    // context and are not tracked in sentPackages, so no ack handling follows for
                    // them.
                    if ( sendablePackage.syncToken == 3 ) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                        sendablePackage.serialize( outputStream );

                        byte[] bytes = outputStream.toByteArray();

                        optionalExceptionContext[0] = ((RequestBase) this.transport).engine.sendResponse( this.transport.type, this.transport.channel, this.transport.handler.getFormatId(), sendablePackage.packageType, bytes, sendablePackage.context, false, (byte) 1 );
                    } else {
                        Integer hashCode;

                        // Other packages are registered under their hash code before sending, and
                        // that Integer goes to the transport as the token. dataStore.remove is
                        // called with the same key before the package is serialized.
                        this.sentPackages.put( hashCode = new Integer( sendablePackage.hashCode() ), sendablePackage );
                        this.dataStore.remove( hashCode );

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                        sendablePackage.serialize( outputStream );

                        byte[] bytes = outputStream.toByteArray();

                        boolean hasAdd = false;

                        // Only packageType 2 packages are scanned. If any item is an add (op 1),
                        // hasAdd becomes true and is passed through RequestBase.identity to the
                        // engine.
                        if ( sendablePackage.packageType == 2 ) {
                            for ( int i = 0; i < sendablePackage.itemList.size(); i++ ) {
                                if ( new Change( (IntObjectMap) sendablePackage.itemList.get(i) ).getOperation() == 1 ) {
                                    hasAdd = true;
                                    break;
                                }
                            }
                        }

                        boolean interestingChange = RequestBase.identity( hasAdd );

                        // Token 2 uses sendRequest with a callback. Other tokens use sendData, and
                        // token 4 is sent with neither callback nor token.
                        if ( sendablePackage.syncToken == 2 ) {
                            optionalExceptionContext[0] = ((RequestBase) this.transport).engine.sendRequest( this.transport.type, this.transport.channel, this.transport.handler.getFormatId(), sendablePackage.packageType, bytes, this.getResponseCallback(), hashCode, false, (byte) 1, interestingChange );
                        } else {
                            ResponseCallback callback;
                            if ( sendablePackage.syncToken == 4 ) {
                                callback = null;
                            } else {
                                callback = this.getResponseCallback();
                            }

                            optionalExceptionContext[0] = ((RequestBase) transport).engine.sendData( transport.type, transport.channel, transport.handler.getFormatId(), sendablePackage.packageType, bytes, callback, sendablePackage.syncToken == 4 ? null : hashCode, false, false, (byte) 1, interestingChange );
                        }

                        // A flagged send result runs the failure path at once, which also removes
                        // the package from sentPackages. Token 4 packages get no callback, so a
                        // successful send removes them right away.
                        if ( TagConstant.isFlagged(optionalExceptionContext[0]) ) {
                            payloadDeliveryInProgress[0] = false;
                            this.onDeliveryFailed(hashCode, optionalExceptionContext[0]);
                        } else if ( sendablePackage.syncToken == 4 ) {
                            this.sentPackages.remove( hashCode );
                        }
                    }
                }
            } else {
                log.error("Error preparing changes for sending");

                // A package that fails prepareSend is dropped. Unless it is a token 3 reply, it is
                // registered and failed at once, so its items go through onDeliveryFailed like a
                // failed send.
                SyncPackage failedPackage = this.pendingPackage;
                this.pendingPackage = null;

                payloadDeliveryInProgress[0] = false;

                if ( failedPackage.syncToken != 3 ) {
                    Integer marker;
                    this.sentPackages.put( marker = new Integer( failedPackage.hashCode() ), failedPackage);
                    this.dataStore.remove(marker);
                    this.onDeliveryFailed(marker, optionalExceptionContext[0]);
                }
            }
        }

        return payloadDeliveryInProgress[0];
    }

    public final synchronized boolean sendPackage( TagConstant[] context, int flags ) {
        return this.sendNextPackage(context, flags, 0 );
    }

    /**
     * Passes the flag to transport.finish and always returns zeroValue. Callers take that
     * zeroValue as their result once they have logged a change.
     */
    public final synchronized TagConstant setFlushState( boolean state ) {
        this.transport.finish( state );
        return TagConstant.zeroValue;
    }

    /**
     * Sends the local change package, created with number 2 and token 2. Other pending packages
     * are forced out first, and a flagged result returns false. The return value is
     * sendNextPackage's in-progress flag.
     */
    public final synchronized boolean requestSync( boolean force ) {
        TagConstant[] pendingStatus;
        (pendingStatus = new TagConstant[1])[0] = this.sendChanges(6, 2);

        if ( TagConstant.isFlagged(pendingStatus[0]) ) {
            return false;
        }

        if ( this.pendingPackage == null ) {
            this.pendingPackage = new SyncPackage( this, (short) 2, 2, this.syncMap.getCount() );
            if ( RequestBase.isEnabled() ) {
                this.pendingPackage.addFlags((short) 1);
            }
        }

        // Example: outside a transaction with dirty set, flags 2 force the package out even if
        // empty. When dirty is not set, flags 3 drop an empty package and send a non-empty one.
        // Inside a transaction the base is always 1: without force it is sent only at its
        // threshold, and with force flags 3 apply.
        int packageType;
        if ( !this.dirty || this.hasPending() ) {
            packageType = 1;
        } else {
            packageType = 0;
        }

        if ( !force ) {
            if ( this.hasPending() ) {
                return this.sendPackage( pendingStatus, packageType );
            }
        }

        return this.sendPackage( pendingStatus, packageType | 2 );
    }

    /**
     * Queues a list of items for sending back, in a package created with 5 and forced out. The
     * token is 3 when a payload context is given, else 4. Items are copied only into a newly
     * created package. A 5 package that is still pending survives sendChanges(6, 5), and in that
     * case the list is not added and the pending package is forced out instead. Every path returns
     * false.
     */
    public final synchronized boolean queueDeliveryItems( Object payload, ObjectList[] failedItems ) {
        if ( failedItems[0] == null ) {
            return false;
        }

        if ( TagConstant.isFlagged(this.sendChanges(6, 5)) ) {
            return false;
        }

        if ( this.pendingPackage == null ) {
            this.pendingPackage = new SyncPackage( this, (short) 5, payload != null ? 3 : 4, this.syncMap.getCount() );

            this.pendingPackage.context = payload;

            int count = failedItems[0].size();
            int i = 0;
            while ( i < count ) {
                this.pendingPackage.addItem( new Change( (IntObjectMap) failedItems[0].get(i)) );
                i += 1;
            }
        }

        this.sendPending(2);
        return false;
    }

    /**
     * Settles a package whose delivery failed, keyed by its Integer token. For each item,
     * deliverItem lets the store handle the failure. If it returns false and keepChangeLog is set,
     * the log entry of a 2 package is marked for retry, and transport.complete is called after the
     * loop. Otherwise a 2 package's entry is dropped from the log and the item is marked deleted
     * in the map. An unknown token still reaches reportFailure, with package type 0.
     */
    public final synchronized void onDeliveryFailed( Object payload, TagConstant failureReason ) {
        // Transport-level failures are logged with only their subtype; other codes are logged
        // whole.
        if ( TagConstant.isCategory5WithMask(failureReason) ) {
            log.warn(new StringBuffer().append("Delivering data (").append(payload).append(") failed on a transport level with error code ").append(TagConstant.getSubType(failureReason)).toString());
        } else {
            log.warn( new StringBuffer().append("Delivering data (").append(payload).append(") failed with error code ").append(failureReason).toString() );
        }

        SyncPackage failedPackage = (SyncPackage) this.sentPackages.remove(payload);

        boolean retryChangelogComponent = false;
        if ( failedPackage != null ) {
            ObjectList items;

            int i = 0;
            for ( items = failedPackage.itemList; i < items.size(); i++ ) {
                Change failedItem;
                if ( (failedItem = (Change) items.get(i)) == null ) {
                } else if ( !this.deliverItem( failedItem, failureReason ) && this.keepChangeLog ) {
                    if ( failedPackage.packageType == 2 ) {
                        this.changeLog.setChangeSyncState( (short) 0, failedItem, 1, 0 );

                        retryChangelogComponent = true;
                    }
                } else {
                    if (failedPackage.packageType == 2) {
                        this.changeLog.removeChange( (short) 0, failedItem, 0 );
                    }

                    this.syncMap.markItemDeleted( failedItem.getItemId() );
                }
            }
        }

        short packageType;
        packageType = 0;

        if ( failedPackage != null ) {
            packageType = failedPackage.packageType;
        }

        this.dataStore.reportFailure( packageType, payload, failureReason);

        if ( retryChangelogComponent ) {
            this.transport.complete(failureReason);
        }
    }

    /**
     * Returns true, meaning the item needs no further handling, when either the item key or its
     * folder key cannot be resolved. Otherwise the store's handleDeliveryFailure decides.
     * processAck uses the same call for successful acks, passing the mapped result code as the
     * reason.
     */
    public final synchronized boolean deliverItem( Change failedItem, TagConstant failureReason ) {
        Versioned[] itemMapping = new Versioned[1];
        if ( TagConstant.isFlagged(this.syncMap.getItemKey( failedItem.getItemId(), itemMapping )) ) {
            return true;
        }

        BaseTask[] folderMapping = new BaseTask[1];
        if ( TagConstant.isFlagged(this.syncMap.getCategoryKey( failedItem.getFolderId(), folderMapping)) ) {
            return true;
        }

        return this.dataStore.handleDeliveryFailure( folderMapping[0], itemMapping[0], failedItem, failureReason );
    }

    public final SyncMap getSyncMap(  ) {
        return this.syncMap;
    }

    public final MailStore getDataStore(  ) {
        return this.dataStore;
    }

    public final RequestBase getTransport(  ) {
        return this.transport;
    }

    public final TransactionLog getChangeLog(  ) {
        return this.changeLog;
    }

    public final int getSyncType(  ) {
        return this.syncType;
    }

    /**
     * Packet-level success. processAck with no response package settles only packages whose
     * isFlagSet() is false; flagged ones stay registered until a response package arrives.
     */
    public final synchronized void onResult( CompositeId pdnId, Object context ) {
        if ( LogCanvas.isTraceEnabled() ) {
            log.trace( new StringBuffer().append("Delivering data for ").append(pdnId).append(", token ").append(context).append(" succeeded at packet level, waiting for app level ack message before processes as successful").toString() );
        }

        this.processAck( context, (SyncPackage) null );
    }

    /**
     * Settles a sent package when its acknowledgement arrives. For a registered package, each
     * acked item is matched and its result code mapped. The item is then finished (log entry
     * removed, counts moved into the map), kept for retry, or left pending. Without a registered
     * package, a response's items are finished only when their counts still match the map. Returns
     * false only for a registered package with isFlagSet() true and no response package.
     */
    public final synchronized boolean processAck( Object context, SyncPackage responsePackage ) {
        SyncPackage sentPackage = null;

        if ( context != null ) {
            sentPackage = (SyncPackage) this.sentPackages.get( context );
        }

        if ( sentPackage != null && sentPackage.isFlagSet() && responsePackage == null ) {
            return false;
        }

        // per item in the loop below; after it, whether any item needs the resend flush
        boolean conflictResolved = false;

        if ( context != null ) {
            sentPackage = (SyncPackage) this.sentPackages.remove( context );
        }

        if ( sentPackage != null ) {
            ObjectList sentItems;
            sentItems = sentPackage.itemList;

            // With a response, its result items drive the loop. Without one, every sent item is
            // treated as acknowledged with zeroValue.
            ObjectList ackItems = responsePackage != null ? responsePackage.m_resultItems : sentItems;

            boolean needsSyncPass = false;

            int count = ackItems.size();
            int i = 0;
            while ( i < count ) {
                Change ackedItem;

                ackedItem = new Change( (IntObjectMap) ackItems.get(i) );

                SyncItemResult contextResult;

                TagConstant result;
                result = TagConstant.zeroValue;

                contextResult = null;

                if ( responsePackage != null ) {
                    result = (contextResult = new SyncItemResult( ackedItem )).getResultCode();

                    int sentCount = sentItems.size();
                    int j = 0;
                    for ( ; j < sentCount; j++ ) {
                        Change request;
                        // A result is matched to its sent change only when item id, folder id,
                        // change count and remote-local count are all equal. A result that matches
                        // no sent change is skipped with a warning.
                        if ( (request = new Change( (IntObjectMap) sentItems.get(j) )).getItemId() == ackedItem.getItemId() && request.getFolderId() == ackedItem.getFolderId() && request.getChangeCount() == ackedItem.getChangeCount() && request.getRemoteLocalCount() == ackedItem.getRemoteLocalCount() ) {
                            ackedItem = request;
                            break;
                        }
                    }

                    if ( j == sentCount ) {
                        log.warn( new StringBuffer().append("Received result for item (").append(ackedItem.getItemId()).append(") for a change we no longer have").toString() );
                        i++;
                        continue;
                    }
                }

                conflictResolved = false;

                TagConstant temp;
                temp = result;

                // resolvedRemotely, category6Sub2 and category6Sub1 are all turned into zeroValue,
                // so deliverItem treats them as success. category6Sub4 also becomes zeroValue, but
                // its item is not finished when its payload moves the count forward.
                if ( TagConstant.resolvedRemotely.equals(result) ) {
                    log.info( new StringBuffer().append("Remote endpoint resolved conflict for item ").append(ackedItem.getItemId()).toString() );

                    temp = TagConstant.zeroValue;
                } else if ( TagConstant.category6Sub4.equals(result) ) {
                    Change ackedPayload;
                    ChangeRecord ackedRecord;
                    // Example: map remote count 5 and payload change count 7 set both the map
                    // entry and the log entry to 7. The item is then not finished here, and a
                    // resend flush follows after the loop. A payload count of 5 or less falls
                    // through to normal delivery.
                    if ( (ackedPayload = contextResult.getPayload()) != null && (ackedRecord = this.syncMap.getItem( ackedItem.getItemId())).remoteChangeCount < ackedPayload.getChangeCount() ) {
                        this.syncMap.updateItem( ackedRecord.itemId, ackedRecord.index, ackedRecord.kind, ackedRecord.target, ackedPayload.getChangeCount() );
                        this.changeLog.setChangeFlags( (short) 0, ackedRecord.index, ackedPayload.getChangeCount());

                        conflictResolved = true;
                        needsSyncPass = true;
                    }

                    temp = TagConstant.zeroValue;
                } else if ( TagConstant.category6Sub2.equals(result) ) {
                    log.info( new StringBuffer().append("Remote endpoint received old update for item ").append(ackedItem.getItemId()).toString() );

                    temp = TagConstant.zeroValue;
                } else if ( TagConstant.category6Sub1.equals(result) ) {
                    log.info(new StringBuffer().append("Remote endpoint received an invalid update for item  ").append(ackedItem.getItemId()).append(".  We should really do something more such as force a full refresh.").toString());

                    temp = TagConstant.zeroValue;
                }

                if ( !conflictResolved ) {
                    if ( this.deliverItem( ackedItem, temp ) ) {
                        if ( sentPackage.packageType == 2 ) {
                            this.changeLog.removeChange( (short) 0, ackedItem, 0 );
                        }

                        // moveItem records the acked change count and remote-local count. A
                        // plainCategory1Sub4 result then hides the item with the remote-local
                        // count plus one; e.g. rlc 3 hides with 4.
                        this.syncMap.moveItem( ackedItem.getItemId(), ackedItem.getChangeCount(), ackedItem.getRemoteLocalCount() );

                        if ( TagConstant.plainCategory1Sub4.equals(result) ) {
                            this.syncMap.hideItem( ackedItem.getItemId(), (short)(ackedItem.getRemoteLocalCount() + 1));
                        }
                    } else if ( TagConstant.isFlagged(temp) ) {
                        if ( sentPackage.packageType == 2 ) {
                            if ( this.keepChangeLog ) {
                                this.changeLog.setChangeSyncState( (short) 0, ackedItem, 1, 0 );
                            } else {
                                this.changeLog.removeChange( (short) 0, ackedItem, 0 );
                            }
                        }
                    } else {
                        log.info( new StringBuffer().append("Remote endpoint processed item (").append(ackedItem.getItemId()).append(") successfully but hasn't completed final processing of the item yet, deferring change removal until fully consumed").toString() );
                    }
                }

                i++;
            }

            conflictResolved = needsSyncPass;

            short temp2;
            temp2 = 0;

            if ( sentPackage != null ) {
                temp2 = sentPackage.packageType;
            }

            // reportFailure is also used for a completed ack, with zeroValue as the reason.
            this.dataStore.reportFailure( temp2, context, TagConstant.zeroValue );

            // Without keepChangeLog, the whole log is cleared after an ack that resolved no
            // conflict, including entries that belong to other packages.
            if ( !this.keepChangeLog && !needsSyncPass ) {
                this.changeLog.clear(  );
            }
        } else if ( sentPackage == null ) {
            if ( responsePackage != null ) {
                ObjectList valueSets;
                valueSets = responsePackage.m_resultItems;

                int count = valueSets.size();
                int i = 0;
                while ( i < count ) {
                    SyncItemResult itemResult;
                    ChangeRecord localChange;

                    itemResult = new SyncItemResult( (IntObjectMap) valueSets.get(i));
                    localChange = this.syncMap.getItem(  itemResult.getItemId() );

                    if ( localChange == null ) {
                    } else if ( localChange.remoteChangeCount == itemResult.getChangeCount() && localChange.lastChangeCount == itemResult.getRemoteLocalCount() ) {
                        this.deliverItem( itemResult, itemResult.getResultCode() );

                        if ( TagConstant.plainCategory1Sub4.equals(itemResult.getResultCode()) ) {
                            syncMap.hideItem( itemResult.getItemId(), (short)(itemResult.getChangeCount() + 1));
                        }
                    }

                    i++;
                }
            }
        }

        // True only when some category6Sub4 result moved a count forward; setFlushState(true) then
        // triggers a resend.
        if ( conflictResolved ) {
            log.info("Resending data to resolve received conflict notice");
            setFlushState(true);
        }

        return true;
    }

    /**
     * context is the Integer registered in sentPackages. The byte result code is converted with
     * fromCategory5 before the failure path runs.
     */
    public final synchronized void onResultWithCode( CompositeId pdnId, Object context, byte resultCode ) {
        log.warn(new StringBuffer().append("Delivering data for ").append(pdnId).append(", token ").append(context).append(" failed").toString());

        this.onDeliveryFailed( (Integer) context, TagConstant.fromCategory5(resultCode) );
    }

    /**
     * A timeout is failed with category5Sub6.
     */
    public final synchronized void onError( CompositeId pdnId, Object context ) {
        log.warn(new StringBuffer().append("Delivering data  for ").append(pdnId).append(", token ").append(context).append(" timed out - executing failure handler").toString());

        this.onDeliveryFailed( (Integer) context, TagConstant.category5Sub6);
    }

    public final synchronized void drainResponses( SyncPackage responsePackage ) {
        ElementIterator mapping;
        mapping = this.responseQueue.iterator(  );

        while ( mapping.hasMore() ) {
            mapping.next();
        }
    }

    /**
     * Prefers the transport's listener when one is set; otherwise this handler receives the acks.
     */
    private synchronized ResponseCallback getResponseCallback() {
        ResponseCallback callback;

        if ( this.transport.listener != null ) {
            callback = this.transport.listener;
        } else {
            callback = this;
        }

        return callback;
    }

    /**
     * Removes from the map every record whose itemId equals the given folder id. Records of type 1
     * are emptied first by recursion, so nested folders are cleared from the bottom up. Moved or
     * copied records are skipped, and the method returns zeroValue on every path.
     */
    private synchronized TagConstant removeItemsOfType( int itemId ) {
        ChangeRecord record;
        ElementIterator storeId;
        storeId = this.syncMap.getSyncState(  );

        while ( storeId.hasMore() ) {
            if ( (record = (ChangeRecord) storeId.next()).isMovedOrCopied() ) {
            } else if ( record.itemId != itemId ) {
            } else {
                if ( record.type == 1 ) {
                    this.removeItemsOfType( record.index );
                }

                this.syncMap.deleteItem( record.index );
            }
        }

        return TagConstant.zeroValue;
    }

}
