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
        put(ResourceCodes.gammaCode50, new Integer(fullSize));
        return TagConstant.zeroValue;
    } //setFullSize(int)

    /**
     * @return The Full Size value or 0 if not set.
     */
    public final int getFullSize()
    {
        return getInt(ResourceCodes.gammaCode50, 0);
    } //getFullSize()

    /**
     * Set Estimated Size value.
     * @param estSize The value of the estimated size to set.
     * @return TagConstant.zeroValue
     */
    public final TagConstant setEstSize( int estSize )
    {
        put(ResourceCodes.gammaCode56, new Integer(estSize));
        return TagConstant.zeroValue;
    } //setEstSize(int)

    /**
     * @return The Estimated Size value or 0 if not set.
     */
    public final int getEstSize()
    {
        return getInt(ResourceCodes.gammaCode56, 0);
    } //getEstSize()

    /**
     * @return TRUE/FALSE whether the data is valid or not
     */
    public final boolean isValid()
    {
        // Each of the four keys must be either absent or an Integer. The first one that is not is
        // logged and makes the data invalid.
        if (get(ResourceCodes.gammaCode50) != null
                && !(get(ResourceCodes.gammaCode50) instanceof Integer))
        {
            LOG.error("get(ResourceCodes.gammaCode50) is invalid type"); //$NON-NLS-1$
            return false;
        }

        if (get(ResourceCodes.gammaCode56) != null
                && !(get(ResourceCodes.gammaCode56) instanceof Integer))
        {
            LOG.error("get(ResourceCodes.gammaCode56) is invalid type"); //$NON-NLS-1$
            return false;
        }

        if (get(ResourceCodes.gammaCode51) != null
                && !(get(ResourceCodes.gammaCode51) instanceof Integer))
        {
            LOG.error("get(ResourceCodes.gammaCode51) is invalid type"); //$NON-NLS-1$
            return false;
        }

        if (get(ResourceCodes.gammaCode52) != null
                && !(get(ResourceCodes.gammaCode52) instanceof Integer))
        {
            LOG.error("get(ResourceCodes.gammaCode52) is invalid type"); //$NON-NLS-1$
            return false;
        }

        return true;
    } //isValid()
} //SyncPartialData
