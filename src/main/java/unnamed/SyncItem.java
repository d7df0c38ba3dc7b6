/*
 * Wraps an integer-keyed map as a sync item holding a file name, a content type and attachment
 * size information under fixed ResourceCodes keys. The four-argument constructor fills these
 * entries and the getters read them back. validate checks that each present entry has the expected
 * type, then defers to the attachment info's own check.
 */
package unnamed;

public final class SyncItem extends IntObjectMap
{
    private static final LogCanvas log;

    public SyncItem()
    {
    }

    public SyncItem(final String filename, final int fullSize, final int estSize, final String contentType)
    {
        this();
        setFilename(filename);
        final SyncPartialData attachmentSize = new SyncPartialData();
        // A negative size leaves that size unset, so callers can pass -1 for an unknown full or
        // estimated size.
        if (fullSize >= 0) attachmentSize.setFullSize(fullSize);
        if (estSize >= 0) attachmentSize.setEstSize(estSize);
        setAttachmentInfo(attachmentSize);
        setContentType(contentType);
    }

    public SyncItem(final IntObjectMap map)
    {
        super(map);
    }

    private void setFilename(final String filename)
    {
        put(ResourceCodes.gammaCode17, (Object)filename);
    }

    public final String getFilename()
    {
        return getString(ResourceCodes.gammaCode17);
    }

    private void setContentType(final String content)
    {
        put(ResourceCodes.gammaCode18, (Object)content);
    }

    public final String getContentType()
    {
        return getString(ResourceCodes.gammaCode18);
    }

    private void setAttachmentInfo(final SyncPartialData info)
    {
        put(ResourceCodes.gammaCode21, info);
    }

    public final SyncPartialData getAttachmentInfo()
    {
        // Builds a new SyncPartialData over the stored entry on each call rather than returning
        // the stored object itself.
        return new SyncPartialData((IntObjectMap)get(ResourceCodes.gammaCode21));
    }

    public final boolean validate()
    {
        // Absent entries pass; only an entry present with the wrong type fails, and it is logged
        // before false is returned.
        if (get(ResourceCodes.gammaCode17) != null && !(get(ResourceCodes.gammaCode17) instanceof String))
        {
            SyncItem.log.error("get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type");
            return false;
        }
        if (get(ResourceCodes.gammaCode18) != null && !(get(ResourceCodes.gammaCode18) instanceof String))
        {
            SyncItem.log.error("get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type");
            return false;
        }
        if (get(ResourceCodes.gammaCode21) != null && !(get(ResourceCodes.gammaCode21) instanceof IntObjectMap))
        {
            SyncItem.log.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type");
            return false;
        }
        // The gammaCode20 entry has no accessor here but must still be a byte array when present.
        if (get(ResourceCodes.gammaCode20) != null && !(get(ResourceCodes.gammaCode20) instanceof byte[]))
        {
            SyncItem.log.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type");
            return false;
        }
        // With attachment info present, the result is that info's own isValid check.
        if (get(ResourceCodes.gammaCode21) != null) return new SyncPartialData((IntObjectMap)get(ResourceCodes.gammaCode21)).isValid();
        return true;
    }

    static
    {
        log = LogCanvas.getInstance();
    }
}
