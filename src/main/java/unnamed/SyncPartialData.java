package unnamed;

/**
 * A property map whose size fields are stored as Integer values under fixed keys.
 */
public final class SyncPartialData extends IntObjectMap {

	private static final LogCanvas LOG = LogCanvas.getInstance();

    public SyncPartialData() {}

    public SyncPartialData( IntObjectMap properties )
    {
        super(properties);
    } //SyncPartialData(IntObjectMap)

    /**
     * Set Full Size value.
     * @param fullSize The value of the full size to set.
     * @return TagConstant.zeroValue
     */
    public final TagConstant setFullSize( int fullSize )
    {
        // Always returns zeroValue.
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, new Integer(fullSize));
        return TagConstant.zeroValue;
    } //setFullSize(int)

    /**
     * @return The Full Size value or 0 if not set.
     */
    public final int getFullSize()
    {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
    } //getFullSize()

    /**
     * Set Estimated Size value.
     * @param estSize The value of the estimated size to set.
     * @return TagConstant.zeroValue
     */
    public final TagConstant setEstSize( int estSize )
    {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, new Integer(estSize));
        return TagConstant.zeroValue;
    } //setEstSize(int)

    /**
     * @return The Estimated Size value or 0 if not set.
     */
    public final int getEstSize()
    {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, 0);
    } //getEstSize()

    /**
     * @return TRUE/FALSE whether the data is valid or not
     */
    public final boolean isValid()
    {
        // Each of the four keys must be either absent or an Integer. The first one that is not is
        // logged and makes the data invalid.
        if (get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) != null
                && !(get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) instanceof Integer))
        {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type"); //$NON-NLS-1$
            return false;
        }

        if (get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) != null
                && !(get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) instanceof Integer))
        {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type"); //$NON-NLS-1$
            return false;
        }

        if (get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) != null
                && !(get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) instanceof Integer))
        {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type"); //$NON-NLS-1$
            return false;
        }

        if (get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) != null
                && !(get2(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) instanceof Integer))
        {
            LOG.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type"); //$NON-NLS-1$
            return false;
        }

        return true;
    } //isValid()
} //SyncPartialData
