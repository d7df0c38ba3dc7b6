package unnamed;

/**
 * The ChangeRecord class extends Object to hold the state change
 * information and included utility functions.
 *
 */
public final class ChangeRecord {

    public int itemId;

    public int index;

    public Versioned kind;

    public short type;

    /**
     * Local change count.
     */
    public short lastChangeCount = 0;

    /**
     * Remote change count.
     */
    public short remoteChangeCount = 0;

    public BoolFlag target;

    /**
     * Change flags.
     */
    public short flags;

    /**
     * Next item in the chain.
     */
    public ChangeRecord next;

    private static final LogCanvas log = LogCanvas.getInstance();

    /**
     * Constructor.
     * @param i_id a id..
     * @param i_index a index.
     * @param i_kind a kind.
     * @param i_target a target.
     * @param i_type a type.
     */
    public ChangeRecord(int i_id, int i_index, Versioned i_kind, BoolFlag i_target, short i_type) {

        //Initialize member variables
        itemId = i_id;
        index = i_index;
        kind = i_kind;
        target = i_target;
        type  = i_type;
        lastChangeCount = 0;
        remoteChangeCount = 0;
        flags = 0;
        next = null;
    }

    /**
     * Create a copy of this item without the chained items.
     * @return the copy
     */
    public final Object copy() {

        //create a change item based on this and return it
        ChangeRecord newChangeItem = new ChangeRecord(itemId, index, kind, target, type);

        newChangeItem.lastChangeCount = lastChangeCount;
        newChangeItem.remoteChangeCount = remoteChangeCount;
        // ORing into the fresh copy's zero flags reproduces this item's flags exactly. next is not
        // copied, so the copy is a single-item chain.
        newChangeItem.addFlag(flags);

        return newChangeItem;
    }

    /**
     * Check whether this item matches the id, index, type etc. specified.
     *
     * @param newChangeRecord
     * @return <var>true</var> if success
     */
    public final boolean matches(ChangeRecord newChangeRecord) {

        if (newChangeRecord == null) {
            return false;
        }

        // kind and target are compared by reference. The chained next item is not compared.
        if (itemId == newChangeRecord.itemId && index == newChangeRecord.index
                && kind == newChangeRecord.kind
                && type == newChangeRecord.type
                && lastChangeCount == newChangeRecord.lastChangeCount
                && remoteChangeCount == newChangeRecord.remoteChangeCount
                && target == newChangeRecord.target
                && flags == newChangeRecord.flags) {
            return true;
        }

        return false;
    }

    /**
     * Set the new kind for this item and any subsequent related items.
     *
     * @param i_newKind Pointer to new kind
     */
    public final void setKind(Versioned i_newKind) {
        // This recurses down the chain, so every item from here to the tail gets the same kind.
        kind = i_newKind;

        if (next != null) {
            next.setKind(i_newKind);
        }
    }

    public final short incrementLocalCount() {
        // The counter is a short, so it wraps from 32767 to -32768.
        lastChangeCount = ++lastChangeCount;
        return lastChangeCount;
    }

    /**
     * Get the target of the tail item.
     * 
     * @return target
     */
    public final BoolFlag getTarget() {
        // getTarget and the flag checks below read the tail, which holds the latest change, not
        // this head.
        return getTail().target;
    }

    /**
     * Add the flags specified to those set for the list element.
     * @param i_flags flag
     */
    public final void addFlag(short i_flags) {
        flags = (short) (flags | i_flags);
    }

    /**
     * Remove the flags specified from those set for the list element.
     * @param i_flags flag
     */
    public final void removeFlag(short i_flags) {
        flags = (short) (flags & ~i_flags);
    }

    /**
     * Check whether the item is flagged as being a Delete.
     * @return Boolean <var>true</var> if the item is flagged as being a Delete
     */
    public final boolean isDeleted() {
        // Flag bits as SyncMap sets them: 0x0001 add, 0x0002 update, 0x0004 delete, 0x0010 prune.
        if ((getTail().flags & 0x0004) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Check whether the item is known to the other end (its add has been recorded).
     * @return Boolean <var>true</var> if the tail is flagged as added
     */
    public final boolean isChanged() {
        return (getTail().flags & 0x0001) != 0;
    }

    /**
     * Check whether the item is flagged as being a Move.
     * @return Boolean <var>true</var> if the item is flagged as being a Move
     */
    public final boolean isMoved() {
        if ((getTail().flags & 0x0004) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Check whether the item is flagged as being a Copy.
     * @return Boolean <var>true</var> if the item is flagged as being a Copy
     */
    public final boolean isCopied() {
        if ((getTail().flags & 0x0010) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Check whether the item is flagged as being moved or copied.
     * @return Boolean <var>true</var> if flagged as being moved or copied
     */
    public final boolean isMovedOrCopied() {
        if (isMoved() || isCopied()) {
            return true;
        }

        return false;
    }

    /**
     * Check whether more items are chained.
     *
     * @return Boolean <var>true</var> if items are chained
     */
    public final boolean hasNext() {
        if (next != null) {
            return true;
        }

        return false;
    }

    /**
     * Append the supplied change item to the end of the chain.
     *
     * @param i_changeItem the new change item
     * @return operation result code
     */
    public final TagConstant append(ChangeRecord i_changeItem) {
        // A null item is rejected so that no null link is ever appended.
        if (i_changeItem == null) {
            throw new NullPointerException("changeItem cannot be null");
        }

        ChangeRecord currentItem = this;

        // This walks to the tail, so appending is linear in chain length.
        while (currentItem.next != null) {
            currentItem = currentItem.next;
        }

        currentItem.next = i_changeItem;

        return TagConstant.zeroValue;
    }

    /**
     * To absorb flags.
     * @param i_next a next change item.
     * @return operation result code.
     */
    private TagConstant absorb(ChangeRecord i_next) {

        //absorb flags
        target = i_next.target;
        // The head takes on i_next's target, flags and itemId. Its old fields are overwritten, but
        // both change counts are kept.
        flags = i_next.flags;
        itemId = i_next.itemId;

        //remove unnecessary items
        ChangeRecord secondNext = next;

        // This is set only when i_next is not the direct successor, so its link can be cut
        // separately below.
        ChangeRecord duplicateItem = (i_next != next ? i_next : null);

        // The items after i_next stay pending behind the head. Detached items keep no links back
        // into the chain.
        next = i_next.next;

        if (secondNext != null) {
            secondNext.next = null;
        }

        if (duplicateItem != null) {
            duplicateItem.next = null;
        }

        return TagConstant.zeroValue;
    }

    /**
     * Return the tail of this ChangeRecord.
     *
     * @return Pointer to ChangeRecord.
     */
    public final ChangeRecord getTail() {
        ChangeRecord tailItem = this;

        while (tailItem.next != null) {
            tailItem = tailItem.next;
        }

        return tailItem;
    }

    /**
     * Complete the pending items up to the given change counts; absorbs them
     * unless i_removePrintException is set.
     * 
     * @return success or error code
     */
    private TagConstant completeUpTo(short i_localCount, short i_remoteCount, boolean i_removePrintException) {
        ChangeRecord curItem = this;

        ChangeRecord nextItem = this.next;

        // A head with no chained items has nothing pending, so completion reports an error.
        if (nextItem == null) {
            //no pending items to flag as complete, ignoring completion request
            log.trace("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
            return TagConstant.category1Sub1;
        }

        //check if non-empty items are ahead and older than the items that are requested to complete
        if (nextItem.lastChangeCount > i_localCount || nextItem.remoteChangeCount > i_remoteCount) {

            log.warn(new StringBuffer().append("Warning, pendingChangeComplete - (lcc: ")
                .append(nextItem.lastChangeCount).append(", rcc: ").append(nextItem.remoteChangeCount)
                .append(") is older than first list entry (lcc: %ld, rcc: %ld)")
                .append(" so nothing to complete, ignoring completion request").toString());
            return TagConstant.category1Sub1;
        }

        //move curItem to the first item to be completed, if any
        short curItemLocalCount = nextItem.lastChangeCount;

        while (nextItem != null) {
            // The loop stops at the first item whose local count passes i_localCount, or at the
            // tail. Example: with head→A(1)→B(2)→C(3), complete(2, r) drops A, absorbs B into the
            // head and leaves head→C.
            if ((curItemLocalCount <= i_localCount && nextItem.lastChangeCount > i_localCount) || (nextItem.next == null)) {
                // With the flag set, completed items are only unlinked and never absorbed into the
                // head.
                if (!i_removePrintException) {
                    //absorb them into between two items
                    if (nextItem.next == null && nextItem.lastChangeCount <= i_localCount) {
                        // When the tail is reached and within the completed range, the tail itself
                        // is absorbed, leaving the head alone with the tail's state.
                        absorb(nextItem);
                    } else {
                        absorb(curItem);
                    }
                }
                return TagConstant.zeroValue;
            }

            // This detaches the completed predecessor, but never the head.
            if (curItem != this) {
                curItem.next = null;
            }

            // The head now points past every item completed so far.
            this.next = nextItem;

            curItem = nextItem;
            nextItem = nextItem.next;
        }

        //reach the END
        return TagConstant.category1Sub1;
    }

    /**
     * Complete the pending items up to the given change counts and absorb them.
     *
     * @param i_localCount local change count
     * @param i_remoteCount remote change count
     * @return operation result code
     */
    public final TagConstant complete(short i_localCount, short i_remoteCount) {
        return completeUpTo(i_localCount, i_remoteCount, false);
    }

    /**
     * Complete the pending items up to the given change counts without absorbing them.
     *
     * @param i_localCount local change count
     * @param i_remoteCount remote change count
     * @return operation result code
     */
    public final TagConstant completeAndRemove(short i_localCount, short i_remoteCount) {
        return completeUpTo(i_localCount, i_remoteCount, true);
    }

    /**
     * Remove the chained items.
     */
    public final TagConstant clear() {
        // This drops the whole chain but keeps the head's own counts, flags and target.
        this.next = null;

        return TagConstant.zeroValue;
    }
}
