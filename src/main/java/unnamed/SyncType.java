package unnamed;

/**
 * Sync types of the content handlers. Only the Windows Mobile type checks the server's data store
 * change count in every package; the mail handlers of this client run with SharedState.value.
 */
public final class SyncType {

    public static final int WINDOWS_MOBILE = 1;
}
