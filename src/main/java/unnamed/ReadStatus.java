/*
 * Gives a display text and a read flag for a synced item, reading it as a folder when the
 * collection type is 1 and as a mail otherwise.
 */
package unnamed;

/**
 * Read status of synced items.
 */
public final class ReadStatus
{
    public final short getFormatId()
    {
        return 256;
    } //getFormatId()



    public final String getStatusText( SyncItemData data, int collType )
    {
        // Null data yields null, and a mail without a subject is shown as "(unread)" or "(read)"
        // according to its unread flag.
        if (data == null)
        {
            return null;
        }
        else if (collType != 1)
        {
            MailItem item    = new MailItem(data);
            String   subject = item.getSubject();
            if (subject == null)
            {
                subject = item.isUnread() ? "(unread)" : "(read)"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            return subject;
        }
        else
        {
            FolderEntry folder = new FolderEntry(data);
            return folder.getDisplayName();
        }
    } //getStatusText(SyncItemData,int)



    /**
     * For mail items, the result is item.validate(), not isUnread().
     */
    public final boolean isRead( SyncItemData data, int collType )
    {
        // Unlike getStatusText, this does not check data for null before wrapping it.
        boolean isRead = false;

        if (collType != 1)
        {
            MailItem item = new MailItem(data);
            isRead = item.validate();
        }
        else
        {
            FolderEntry folder = new FolderEntry(data);
            isRead = folder.isRead();
        }
        return isRead;
    } //isRead(SyncItemData,int)

} //ReadStatus
