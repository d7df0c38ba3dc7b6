package unnamed;

/**
 * Glue class for a cached item
 */
public final class CacheEntry {

    /**
     * Key object, which will be used to identify this entry
     */
    public Object key;

    /**
     * Request policy
     */
    public CompositeId policy;

    /**
     * Priority for use during cache manager operations
     */
    private short priority;

    /**
     * If true, the secondary timeout from settings should be used to determine
     * whether this item should be removed from the cache.
     */
    public boolean useSecondaryTimeout;

    /**
     * Kind of the cached item
     */
    public byte kind;

    /**
     * Whether this item has been marked as touched after being cached
     */
    private boolean touched;

    /**
     * The system time when this item was last accessed, for use in cache expiration calculations
     */
    private long lastAccessTime;

    /**
     * Callback for current pending request
     */
    public ResponseCallback target;

    /**
     * A new entry starts untouched, and its access time is now, so expiry counts from creation.
     */
    public CacheEntry(ResponseCallback aTarget, Object aKey, CompositeId aPolicy, short aPriority, boolean aUseSecondaryTimeout, byte aKind) {
        target = aTarget;
        key = aKey;
        policy = aPolicy;
        priority = aPriority;
        useSecondaryTimeout = aUseSecondaryTimeout;
        kind = aKind;

        touched = false;
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Clear the target reference to conserve memory.
     */
    public final void clearTarget() {
        // Drops only the callback. The key and policy stay in place.
        target = null;
    }


    /**
     * Mark this entry as touched.
     */
    public final void markTouched() {
        // Does not refresh the access time; touch() does that.
        touched = true;
    }

    /**
     * Check whether this entry should be removed from cache when optimizing.
     *
     * @param timeout          timeout for items that have not been touched, in milliseconds
     * @param secondaryTimeout timeout for items that have been touched, if useSecondaryTimeout is true, in milliseconds
     * @return true if should be removed, false otherwise
     */
    public final boolean isExpired(long timeout, long secondaryTimeout) {
        long timeoutToUse;

        // If this item should use the secondary timeout and has been touched, use the secondary timeout
        if (useSecondaryTimeout && touched) {
            // The secondary timeout applies only when the entry allows it and has been touched.
            timeoutToUse = secondaryTimeout;
        } else {
            timeoutToUse = timeout;
        }

        // If the timeout is set to 0 never expire this Item
        if (timeoutToUse == 0) {
            // A zero timeout makes the entry never expire, even if the other timeout is non-zero.
            return false;
        }

        // The comparison is strict. With a 5000 ms timeout, an entry last accessed exactly 5000 ms
        // ago is not yet expired.
        if ((System.currentTimeMillis() - lastAccessTime) > timeoutToUse) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Touch the entry by updating it's access time
     */
    public final void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

}
