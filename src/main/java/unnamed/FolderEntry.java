package unnamed;

/**
 * The data of a mail folder as it is synced: its name and display name. The well-known folders
 * (1 inbox, 2 outbox, 4 drafts, 5 sent) have the same id as sync folder and as native folder.
 */
public class FolderEntry extends SyncItemData {

    public static final int NAME = (ResourceCodes.alphaCode5 << 10) + 1;
    public static final int DISPLAY_NAME = (ResourceCodes.alphaCode5 << 10) + 2;

    /** Ids up to this one are the fixed well-known folders. */
    private static final int LAST_RESERVED_ID = 15;

    public FolderEntry() {
        super();
    }

    public FolderEntry(IntObjectMap data) {
        super(data);
    }

    public final String getName() {
        return getString(NAME, "");
    }

    public final String getDisplayName() {
        return getString(DISPLAY_NAME, getName());
    }

    public final boolean isRead() {
        return true;
    }

    public final String getInfo() {
        return " name=" + getName();
    }

    /** A fixed well-known folder sync id, resolved by the store rather than the sync map. */
    public static boolean isReserved(int syncId) {
        return syncId >= 0 && syncId <= LAST_RESERVED_ID;
    }

    /** A fixed well-known native folder id. */
    public static boolean isValidId(int nativeId) {
        return nativeId >= 0 && nativeId <= LAST_RESERVED_ID;
    }
}
