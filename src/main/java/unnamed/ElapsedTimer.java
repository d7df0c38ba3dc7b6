package unnamed;

/**
 * Tracks the creation time and the last touch time of a timer for timeout checks.
 */
public final class ElapsedTimer {

    public CompositeId owner; // owning item

    public short priority;

    public boolean persistent;

    public boolean enabled; // processing is enabled or disabled

    public byte kind;

    /**
     * Creation time in millisecs.
     */
    private long createdMillis;

    private long lastTouchMillis;

    public ElapsedTimer(CompositeId i_owner, short i_priority, boolean i_persistent, boolean i_enabled, byte i_kind) {
        this.owner = i_owner;
        this.priority = i_priority;
        this.persistent = i_persistent;
        this.enabled = i_enabled;
        this.kind = i_kind;
        this.lastTouchMillis = System.currentTimeMillis();
        this.createdMillis = System.currentTimeMillis();
    }

    /**
     * Expiry counts from the last touch. A limit of 0 never expires, and the comparison is strict.
     * For example, with a 3000 ms limit, a touch 3000 ms ago is not expired but 3001 ms is.
     */
    public final boolean isExpired(long i_milliSeconds) {
        if (i_milliSeconds == 0) { //Infinite Timers
            return false;
        }

        if ((System.currentTimeMillis() - lastTouchMillis) > i_milliSeconds) {
            return true;
        }

        return false;
    }

    /**
     * Only the expiry clock is reset. isOlderThan still measures from creation.
     */
    public final void touch() {
        lastTouchMillis = System.currentTimeMillis();
    }

    /**
     * Return whether the timer is older than the specified time.
     */
    public final boolean isOlderThan(long i_milliSeconds) {
        if (i_milliSeconds == 0) { // infinit timers
            return false;
        }

        // Measured from creation, so touch() has no effect on this check.
        if ((System.currentTimeMillis() - createdMillis) > i_milliSeconds) {
            return true;
        }
        return false;
    }
}
