package unnamed;

/**
 * Specialization of IntObjectMap containing 
 * data used for syncing.
 */
public class SyncItemData
    extends IntObjectMap
{
    private static final LogCanvas log = LogCanvas.getInstance();
    
    public SyncItemData()
    {
        super();
    }

    public SyncItemData( IntObjectMap other )
    {
        super( other );
    }
    

    /** Set the flags. */
    public final void setSyncDataFlags( int flags )
    {
        // Flags are stored boxed as an Integer under gammaCode6, the only type validate() accepts
        // for this key.
        put( ResourceCodes.gammaCode6, new Integer( flags ) );
    }
    
    /** Get the flags. */
    public final int getSyncDataFlags()
    {
        // Returns 0 when no flags were stored, so an unset map reads as all flags clear.
        return getInt( ResourceCodes.gammaCode6, 0 );
    }
    
    /**
     * Is the sync flag set?
     * @return true if the flag is set.
     */
    public final boolean isSyncFlagSet()
    {
        // Bit 0 (value 1) is the sync flag and other bits are ignored. Flags 5 give true and flags
        // 4 give false.
        if ( ( getSyncDataFlags() & 1 ) != 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    
    /**
     * Clear the sync flag. Pass-through to setSyncDataFlags.
     */
    public final void clearSyncFlag()
    {
        // Clears only bit 0 and keeps the rest, so flags 7 become 6. Stores 0 when no flags were
        // set.
        setSyncDataFlags( getSyncDataFlags() &
            ~1 );
    }
    
    
    public final ObjectList getAttachmentList()
    {
        return (ObjectList) getObjectList( ResourceCodes.gammaCode19 );
    }
    
    public final void setAttachmentList( ObjectList attachmentList )
    {
        put( ResourceCodes.gammaCode19, attachmentList );
    }
    
    
    /**
     * Validate the data in this SyncItemData.
     * @return true if valid, false otherwise
     */
    public boolean validate()
    {
        // Validate optional fields
        if ( get( ResourceCodes.gammaCode6 ) != null &&
            ! ( get( ResourceCodes.gammaCode6 ) instanceof Integer ) )
        {
            log.error( "get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) is invalid type" );
            return false;
        }
        // Every optional key may be absent. When it is present it must hold exactly the checked
        // type, and the first mismatch fails the whole check.
        if ( get( ResourceCodes.gammaCode22 ) != null &&
            ! ( get( ResourceCodes.gammaCode22 ) instanceof Integer ) )
        {
            log.error( "get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) is invalid type" );
            return false;
        }
        if ( get( ResourceCodes.gammaCode23 ) != null &&
            ! ( get( ResourceCodes.gammaCode23 ) instanceof Boolean ) )
        {
            log.error( "get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) is invalid type" );
            return false;
        }
        if ( get( ResourceCodes.gammaCode7 ) != null &&
            ! ( get( ResourceCodes.gammaCode7 ) instanceof Short ) )
        {
            log.error( "get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) is invalid type" );
            return false;
        }
        if ( get( ResourceCodes.gammaCode19 ) != null &&
            ! ( get( ResourceCodes.gammaCode19 ) instanceof ObjectList ) )
        {
            log.error( "get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) is invalid type" );
            return false;
        }
        // Now go through the list and make sure every
        // object in it is of type SyncItem
        ObjectList attachmentList = (ObjectList) get( ResourceCodes.gammaCode19 );
        // A missing attachment list is valid. Only a present list is checked entry by entry.
        if ( attachmentList != null )
        {
            int listSize = attachmentList.size();
            for ( int x = 0; x < listSize; ++x )
            {
                Object o =
                    (Object) attachmentList.get( x );
                // instanceof is false for null, so a null entry is rejected here too.
                if ( ! ( o instanceof IntObjectMap ) )
                {
                    log.error( "Z7SyncItemData attachmentList entry " +
                        "is invalid type or null" );
                    return false;
                }
                // Good, it's an IntObjectMap also. Now make
                // sure it's a valid SyncItem
                SyncItem item = new SyncItem( (IntObjectMap) o );
                // The first entry that fails SyncItem validation makes this whole data invalid.
                if ( ! item.validate() )
                {
                    // An invalid SyncItem in the list.
                    return false;
                }
            }
        }
        
        // Otherwise, it's all OK!
        return true;
    }
    
    
}
