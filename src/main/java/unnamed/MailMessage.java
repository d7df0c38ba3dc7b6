package unnamed;

import java.util.Date;

/**
 * A list row for a mail. It is built from a MailItem, from a previous message as a draft, or from
 * stored fields. The subject is always passed through fitSubject.
 */
public final class MailMessage {

    /**
     * Message Id.
     */
    public short type;

    /**
     * Folder Id.
     */
    public short folderId;

    /**
     * Account Id.
     */
    public short accountId;

    /**
     * Source folder Id.
     */
    public short sourceFolderId = -1;

    /**
     * Source type.
     */
    public short sourceType = -1;

    /**
     * Additional Flags.
     */
    public byte flags = 0;

    /**
     * Mail Sender.
     */
    public String sender = "";

    /**
     * Message Subject.
     */
    public String subject;

    /**
     * Sent Date.
     */
    public Date sentDate;

    /**
     * Message ID.
     */
    public int messageId = -1;

    /**
     * 'Unread' flag.
     */
    public boolean unread = false;

    /**
     * Message importance.
     */
    public short importance = 5;

    // Whether the message is hidden.
    public boolean isHidden = false;

    // Mark the message as pinned or not
    public boolean isPinned = false;

    /**
     * Has attachments.
     */
    public boolean hasAttachments;

    /**
     * Is Draft.
     */
    public boolean isDraft;

    /**
     * Is Selected.
     */
    public boolean isSelected;

    public ObjectList toList;

    public ObjectList ccList;

    /**
     * Overloaded constructor - Summary List Item.
     * @param i_messageId a message id.
     */
    public MailMessage(short i_messageId) {
        type = i_messageId;
        accountId = -1;
        folderId = -1;
        sourceType = -1;
        sourceFolderId = -1;
        subject = "";
        sender = "";
        isDraft = false;
    }

    /**
     * Overloaded constructor - Draft Item.
     * @param i_previous a message.
     */
    public MailMessage(MailMessage i_previous) {
        type = -1;
        accountId = -1;
        folderId = -1;
        // A draft has no ids of its own yet (-1). It keeps the previous message's folder and type
        // so it can refer back to it.
        sourceFolderId = i_previous.folderId;
        sourceType = i_previous.type;
        sender = i_previous.sender;
        subject = fitSubject(i_previous.subject);
        unread = true;
        // A draft is stamped with the current time instead of copying the previous date.
        sentDate = new Date(System.currentTimeMillis());
        isDraft = false;
    }

    /**
     * Overloaded constructor - Browse Item.
     * @param i_item an item.
     * @param i_accountID a account ID.
     * @param i_folderID a folder ID.
     */
    public MailMessage(MailItem i_item, short i_accountID, short i_folderID) {
        // In the outbox (2), drafts (4) and sent (5) the row shows the first recipient instead of
        // the sender. Other folders show the sender's display name, falling back to the address.
        if ((i_folderID == 2 || i_folderID == 5 || i_folderID == 4)
                && i_item.hasRecipients()) {
            // show the first recipient: TO, then CC, then BCC
            if (i_item.getRecipientCount(0) > 0) {
                sender = i_item.getRecipientInfo(
                        0, 0).getAddress();
            } else if (i_item.getRecipientCount(1) > 0) {
                sender = i_item.getRecipientInfo(
                        1, 0).getAddress();
            } else if (i_item.getRecipientCount(2) > 0) {
                sender = i_item.getRecipientInfo(
                        2, 0).getAddress();
            }
        } else if (i_item.hasSender()) {
            if (i_item.getSender().getDisplayName() != null) {
                sender = i_item.getSender().getDisplayName();
            } else {
                sender = i_item.getSender().getAddress();
            }
        }

        // After this check, sender is never null for rows built from a MailItem.
        if (sender == null) {
            sender = "";
        }
        accountId = i_accountID;
        folderId = i_folderID;
        subject = fitSubject(i_item.getSubject());
        sentDate = i_item.getDeliveryTime();
        unread = i_item.isUnread();
        importance = i_item.getImportance();
        // A missing attachment list and an empty one both mean no attachments.
        if (i_item.getAttachmentList() == null
                || i_item.getAttachmentList().size() == 0) {
            hasAttachments = false;
        } else {
            hasAttachments = true;
        }
        isDraft = false;
    }

    /**
     * Other way to create MailMessage object.
     */
    public MailMessage(
            short message_id,
            short i_folderID,
            short i_accountID,
            boolean has_attachment,
            short source_folder,
            short source_mail,
            boolean unread_flag,
            short mail_importance,
            String mail_from,
            String msg_subj,
            Date msg_time,
            boolean is_draft,
            byte adt_flags
    ) {
        type = message_id;
        folderId = i_folderID;
        accountId = i_accountID;
        hasAttachments = has_attachment;
        sourceFolderId = source_folder;
        sourceType = source_mail;
        unread = unread_flag;
        importance = mail_importance;
        // mail_from is stored as given, without the null check used in the MailItem constructor.
        sender = mail_from;
        subject = fitSubject(msg_subj);
        sentDate = msg_time;
        isDraft = is_draft;
        flags = adt_flags;
    }

    /**
     * Formats the sent date.
     * @return formatted sent date
     */
    public final String getFormattedDate() {
        return UiUtil.formatDate(sentDate);
    }

    public final String getRelativeDate() {
        return DateFormatter.getInstance().formatFullDate(sentDate);
    }

    // Cuts the subject to 50 characters or pads it with spaces to 50 characters.
    private static String fitSubject(String str) {
        String input = str;
        if (input == null) {
            input = "";
        }
        // A 60-character subject becomes its first 47 characters plus "...", which is exactly 50.
        // A 10-character subject gets 40 trailing spaces, and null becomes 50 spaces.
        if (input.length() > 50) {
            return new StringBuffer().append(input.substring(0, 47)).append("...").toString();
        }
        StringBuffer sb = new StringBuffer(50);
        sb.append(input);
        while (sb.length() < 50) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Equals method.
     * @param i_like some object.
     * @return check result.
     */
    public final boolean equals(Object i_like) {
        // Two rows are equal when type and folderId match. accountId and all other fields are
        // ignored.
        if (i_like instanceof MailMessage) {
            MailMessage message = (MailMessage) i_like;
            return message.type == this.type
                    && message.folderId == this.folderId;
        }
        return false;
    }

    public final NativeMailId getKey() {
        return new NativeMailId(type, folderId, folderId);
    }

    public final void setToList(ObjectList toList) {
        this.toList = (ObjectList) toList;
    }

    public final void setCcList(ObjectList ccList) {
        this.ccList = (ObjectList) ccList;
    }
}
