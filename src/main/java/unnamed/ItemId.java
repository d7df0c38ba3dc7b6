package unnamed;

/**
 * The ItemId class extends BaseTask to hold the common key id
 * and provides methods for obtaining or checking the validity of the
 * key id.
 *
 */
public final class ItemId extends BaseTask {

    public int value;

    /**
     * Creates a new instance of ItemId with the id set to 0.
     */
    public ItemId() {
        // Zero is the default. Whether it counts as ready is decided by FolderEntry.isValidId.
        value = 0;
    }

    /**
     * Create an ItemId with the key value
     * @param id int Persistent Id Value
     */
    public ItemId(int id) {
        value = id;
    }

    /** For a Persistent ItemId determine if this corresponds to a valid persisent ID value
     * @return boolean true if this is valid Persistent ID value
     */
    public final boolean isReady() {
        return FolderEntry.isValidId(value);
    }

    /**
     * The hash is the raw id, so equal values hash alike.
     */
    public final int hashCode() {
        return value;
    }
}
