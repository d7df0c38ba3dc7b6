package unnamed;

import java.util.Date;

/**
 * Holds mail data: addressing information, time, read/unread status and
 * text content.
 */

public final class MailItem extends SyncItemData {

    /**
     * Logger instance.
     */
    private static final LogCanvas log = LogCanvas.getInstance();

    /**
     * List of attachments.
     */
    public MessageFlags attachmentList;

    /**
     * Creates a new instance of MailItem
     */
    public MailItem() {
    }

    /**
     * Constructor.
     * @param map the item data.
     */
    public MailItem(IntObjectMap map) {
        super(map);
    }

    /**
     * Sets the subject string
     * @param i_subject a String containing the subject for this message item
     *
     */
    public final TagConstant setSubject(String i_subject) {
        // All setters in this class store the value under its key and always return zeroValue.
        // They never report failure.
        put(ResourceCodes.epsilonCode1, (Object) i_subject);
        return TagConstant.zeroValue;
    }

    /**
     * Returns the subject from this message item.
     *
     * @return the subject as a string value
     *
     */
    public final String getSubject() {
        return getString(ResourceCodes.epsilonCode1);
    }

    /**
     * Sets a body for a message item.
     * @param i_body a String containing the body text for this message
     *
     */
    public final TagConstant setBody(String i_body) {
        put(ResourceCodes.epsilonCode2, (Object) i_body);
        return TagConstant.zeroValue;
    }

    /**
     * Returns the message body as string.
     * @return  the body as a string value
     */
    public final String getBody() {
        return getString(ResourceCodes.epsilonCode2);
    }

    /**
     * Sets the delivery time for the message item.
     * @param i_version the delivery time for this item
     */
    public final TagConstant setDeliveryTime(Date i_version) {
        put(ResourceCodes.epsilonCode3, i_version);
        return TagConstant.zeroValue;
    }

    /**
     * Returns the DateTime that this item was delivered to Inbox
     * @return DateTime delivery time
     */
    public final Date getDeliveryTime() {
        return getDate(ResourceCodes.epsilonCode3);
    }

    /**
     * To set unread flag.
     * @param i_unread result of reading.
     */
    public final TagConstant setUnread(boolean i_unread) {
        put(ResourceCodes.epsilonCode4, new Boolean(i_unread));
        return TagConstant.zeroValue;
    }

    /**
     * Returns true if this item is marked 'unread'
     * @return Boolean whether this item is unread or not.
     */
    public final boolean isUnread() {
        // A missing flag counts as unread.
        return getBoolean(ResourceCodes.epsilonCode4, true);
    }

    /**
     * Returns the importance of this item.
     * @return the importance or <tt>5</tt> if not set.
     */
    public final short getImportance() {
        // A missing importance reads as 5, the same default MailMessage uses.
        return getShort(ResourceCodes.epsilonCode12, (short) 5);
    }

    /**
     * Set id of the original message.
     * @param i_id id of the original message
     */
    public final TagConstant setOriginalMsgId(int i_id) {
        put(ResourceCodes.epsilonCode13, new Integer(i_id));
        return TagConstant.zeroValue;
    }

    /**
     * Return the id of the original message.
     * @return the id of the original message or <tt>0</tt> if not set.
     */
    public final int getOriginalMsgId() {
        return getInt(ResourceCodes.epsilonCode13, 0);
    }

    /**
     * Set the action taken on the original message.
     * @param i_action the action
     */
    public final TagConstant setOriginalMsgAction(int i_action) {
        put(ResourceCodes.epsilonCode18, new Integer(i_action));
        return TagConstant.zeroValue;
    }

    /**
     * Return the action original message.
     * @return the action of the original message or <tt>0</tt> if not set.
     */
    public final int getOriginalMsgAction() {
        return getInt(ResourceCodes.epsilonCode18, 0);
    }

    /**
     * Sets the sender for this message.
     * @param i_sender a map which contains sender
     */
    public final TagConstant setSender(MailAddress i_sender) {
        put(ResourceCodes.epsilonCode5, (Object) i_sender);
        return TagConstant.zeroValue;
    }

    /**
     * Returns the sender
     * @return mailAddress for the sender
     */
    public final MailAddress getSender() {
        // This always wraps whatever getMap returns for the sender key. Callers check hasSender
        // first, as MailMessage does.
        return new MailAddress(getMap(ResourceCodes.epsilonCode5));
    }

    public final boolean hasSender() {
        return containsKey(ResourceCodes.epsilonCode5);
    }

    /**
     * Add the recipient addresses to a recipient group.
     * @param i_recipientType 0 = TO, 1 = CC, 2 = BCC
     * @param i_recipient MailAddress of the recepient.
     */
    public final TagConstant setRecipient(int i_recipientType, MailAddress i_recipient) {
        // Type 1 selects CC and 2 selects BCC. Any other value, not only 0, falls back to TO.
        // getRecipientInfo and getRecipientCount use the same mapping.
        int key = ResourceCodes.epsilonCode6;
        if (i_recipientType==1) {
            key = ResourceCodes.epsilonCode7;
        } else if (i_recipientType==2) {
            key = ResourceCodes.epsilonCode8;
        }

        // When the group is absent, a new list is created and stored, so after this call the group
        // key exists even if the list is empty.
        ItemCollection recipientList = getObjectList(key);
        if (recipientList == null) {
            recipientList = new ObjectList();
        }
        recipientList.add(i_recipient);
        put(key, recipientList);

        return TagConstant.zeroValue;
    }

    /** 
     * Check whether there are any recipients. 
     * @return <tt>true</tt> if at least one recipient exists 
     */
    public final boolean hasRecipients() {
        // This tests key presence only, so a stored but empty list still counts. MailMessage
        // therefore also checks each group's count.
        return containsKey(ResourceCodes.epsilonCode6) || containsKey(ResourceCodes.epsilonCode7) || containsKey(ResourceCodes.epsilonCode8);
    }

    /**
     * Returns the body info or <tt>null</tt> if not set.
     */
    public final SyncPartialData getBodyInfo() {
        // This cast relies on validate having confirmed the value is an IntObjectMap.
        IntObjectMap data = (IntObjectMap)get(ResourceCodes.epsilonCode17);
        if (data != null) {
            return new SyncPartialData(data);
        }
        return null;
    }
    
    public final boolean hasBodyInfo() {
        return containsKey(ResourceCodes.epsilonCode17);
    }

    /**
     * Returns a recipient of a recipient group.
     * @param i_recipientType 0 = TO, 1 = CC, 2 = BCC
     * @param i_recipientIndex Index of the recepient in the recipient list.
     */
    public final MailAddress getRecipientInfo(int i_recipientType, int i_recipientIndex) {
        int key = ResourceCodes.epsilonCode6;
        if (i_recipientType==1) {
            key = ResourceCodes.epsilonCode7;
        } else if (i_recipientType==2){
            key = ResourceCodes.epsilonCode8;
        }

        ObjectList recipientList = getObjectList(key);
        // A missing group, or an index at or past the list size, yields null instead of throwing.
        if (recipientList != null && i_recipientIndex < recipientList.size()) {
            return new MailAddress((IntObjectMap) recipientList.get(i_recipientIndex));
        }
        return null;
    }

    /**
     * Returns a count of the recipient addresses in the recipient group.
     * @param i_recipientType 0 = TO, 1 = CC, 2 = BCC
     * @return the number of recipients.
     */
    public final int getRecipientCount(int i_recipientType) {
        int key = ResourceCodes.epsilonCode6;
        if (i_recipientType==1) {
            key = ResourceCodes.epsilonCode7;
        } else if (i_recipientType==2){
            key = ResourceCodes.epsilonCode8;
        }

        ItemCollection recipientList = getObjectList(key);
        // A missing group counts as zero recipients, the same as an empty list.
        if (recipientList == null) {
            return 0;
        }
        return recipientList.size();
    }


    /**
     * The checks run in two passes. First every known key is type-checked, then nested senders,
     * recipients and info maps are validated. The casts in the second pass rely on the first pass
     * having already rejected wrong types. Absent optional keys are accepted.
     */
    public final boolean validate() {
        //check upper class first
        if (!super.validate()) {
            return false;
        }

        // With the sync flag set, the subject is required and must be a String, so null fails.
        // Without the flag it may be absent but must still be a String if present.
        if (isSyncFlagSet()) {
            if (!(get(ResourceCodes.epsilonCode1) instanceof String)) {
                    log.error("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type or null");
                    return false;
            }
        } else if (get(ResourceCodes.epsilonCode1) != null) {
            if (!(get(ResourceCodes.epsilonCode1) instanceof String)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode2) != null) {
            if (!(get(ResourceCodes.epsilonCode2) instanceof String)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_BODY) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode3) != null) {
            if (!(get(ResourceCodes.epsilonCode3) instanceof Date)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode4) != null) {
            if (!(get(ResourceCodes.epsilonCode4) instanceof Boolean)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_UNREAD) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode5) != null) {
            if (!(get(ResourceCodes.epsilonCode5) instanceof IntObjectMap)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_SENDER) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode6) != null) {
            if (!(get(ResourceCodes.epsilonCode6) instanceof ObjectList)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode7) != null) {
            if (!(get(ResourceCodes.epsilonCode7) instanceof ObjectList)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode8) != null) {
            if (!(get(ResourceCodes.epsilonCode8) instanceof ObjectList)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode10) != null) {
            if (!(get(ResourceCodes.epsilonCode10) instanceof String)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode11) != null) {
            if (!(get(ResourceCodes.epsilonCode11) instanceof java.util.Date)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_SENT_TIME) is invalid type");
                return false;
            }
        }

        // Importance must be stored as a Short to pass. An Integer with the same value is
        // rejected.
        if (get(ResourceCodes.epsilonCode12) != null) {
            if (!(get(ResourceCodes.epsilonCode12) instanceof Short)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode13) != null) {
            if (!(get(ResourceCodes.epsilonCode13) instanceof Integer)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode14) != null) {
            if (!(get(ResourceCodes.epsilonCode14) instanceof IntObjectMap)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode15) != null) {
            if (!(get(ResourceCodes.epsilonCode15) instanceof IntObjectMap)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode16) != null) {
            if (!(get(ResourceCodes.epsilonCode16) instanceof IntObjectMap)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode17) != null) {
            if (!(get(ResourceCodes.epsilonCode17) instanceof IntObjectMap)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_BODY_INFO) is invalid type");
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode18) != null) {
            if (!(get(ResourceCodes.epsilonCode18) instanceof Integer)) {
                log.error("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION) is invalid type");
                return false;
            }
        }

        /** Validate the sender */
        if (get(ResourceCodes.epsilonCode5) != null) {
            // This cast is sound only because the sender type check above already passed.
            MailAddress sender = new MailAddress((IntObjectMap) get(ResourceCodes.epsilonCode5));
            if (!sender.validate()) {
                return false;
            }
        }

        /** Validate the recipients */
        if (get(ResourceCodes.epsilonCode6) != null) {
            ObjectList recipientList = (ObjectList) get(ResourceCodes.epsilonCode6);
            final int count = recipientList.size();
            for (int i = 0; i < count; i++) {
                    // Every element of the list must be an IntObjectMap. A null element fails the
                    // whole item.
                    if (!(recipientList.get(i) instanceof IntObjectMap)) {
                    log.error("recipientList.get(i) is invalid type or null");
                    return false;
                }
                MailAddress recipient = new MailAddress((IntObjectMap) recipientList.get(i));
                if (!recipient.validate()) {
                    return false;
                }
            }
        }

        if (get(ResourceCodes.epsilonCode7) != null) {
            ObjectList recipientList = (ObjectList) get(ResourceCodes.epsilonCode7);
            final int count = recipientList.size();
            for (int i = 0; i < count; i++) {
                if (!(recipientList.get(i) instanceof IntObjectMap)) {

                    log.error("recipientList.get(i) is invalid type or null");
                    return false;
                }
                MailAddress recipient = new MailAddress((IntObjectMap) recipientList.get(i));
                if (!recipient.validate()) {
                    return false;
                }
            }
        }

        if (get(ResourceCodes.epsilonCode8) != null) {
            ObjectList recipientList = (ObjectList) get(ResourceCodes.epsilonCode8);
            final int count = recipientList.size();
            for (int i = 0; i < count; i++) {
                if (!(recipientList.get(i) instanceof IntObjectMap)) {
                    log.error("recipientList.get(i) is invalid type or null");
                    return false;
                }
                MailAddress recipient = new MailAddress((IntObjectMap) recipientList.get(i));
                if (!recipient.validate()) {
                    return false;
                }
            }
        }

        /** validate recipient info */
        if (get(ResourceCodes.epsilonCode14) != null) {
            // Recipient info maps are validated as SyncPartialParams, while body info below is
            // checked as SyncPartialData.
            SyncPartialParams recipientInfo = new SyncPartialParams((IntObjectMap) get(ResourceCodes.epsilonCode14));
            if (!recipientInfo.validateSyncPartialData()) {
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode15) != null) {
            SyncPartialParams recipientCcInfo = new SyncPartialParams((IntObjectMap) get(ResourceCodes.epsilonCode15));
            if (!recipientCcInfo.validateSyncPartialData()) {
                return false;
            }
        }

        if (get(ResourceCodes.epsilonCode16) != null) {
            SyncPartialParams recipientBccInfo = new SyncPartialParams((IntObjectMap) get(ResourceCodes.epsilonCode16));
            if (!recipientBccInfo.validateSyncPartialData()) {
                return false;
            }
        }

        /** validate body info */
        if (get(ResourceCodes.epsilonCode17) != null) {
            SyncPartialData bodyInfo = new SyncPartialData((IntObjectMap) get(ResourceCodes.epsilonCode17));
            if (!bodyInfo.isValid()) {
                return false;
            }
        }

        // Reached only when every present key has the right type and every nested part is valid.
        return true;
    }
}
