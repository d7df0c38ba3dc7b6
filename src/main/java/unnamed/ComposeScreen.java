/*
 * Builds a mail editing form for a blank compose, a reply, a forward or a reopened stored message,
 * and turns its fields into a stored outgoing mail or a stored draft. The constructor picks the
 * case from the given message's flags and type, fills messageData, body, quotedText and the
 * subject, then buildFields lays out items under fixed ids that later steps read back. Commands
 * arrive in commandAction; Send and Save both validate the recipient fields, copy the fields into
 * message through saveFieldsToSettings and only then call buildMessage, which rebuilds messageData
 * from them. The state field carries the message flags and is set to 4 while the discard dialog is
 * open, until handleCommand resolves it.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Compose form lets user write new message or reply to received one. After
 * finishing, the content can be sent directly or saved to Drafts message store
 */
public final class ComposeScreen extends TabbedItemForm implements CommandListener, Listener, UiCommands,
    CommandHandler
{
    /**
     * Ids under which buildFields stores each form item and by which every later step fetches it
     * back through getItemById.
     */
    private static final int TO = 1;
    private static final int CC = 2;
    private static final int BCC = 3;
    private static final int SEPARATOR = 4;
    private static final int SUBJECT = 5;
    private static final int BODY = 6;
    private static final int ORIGINAL_MESSAGE = 7;
    private static final int ATTACHMENTS = 8;
    private static final int ORIGINAL_ATTACHMENTS = 9;

    public LogCanvas settings;
    /**
     * The entry being edited; flags 2 and 5 are handled as replies (5 also copies the other To and
     * Cc recipients) and 3 as a forward, while sourceFolderId and sourceType point at the source
     * message, with -1 meaning none.
     */
    public MailMessage message;
    /**
     * Full content of message; buildMessage replaces it with a new item on every send or save.
     */
    public MailItem messageData;
    /**
     * Files to send; shown by updateAttachmentField and, on a forward, extended with the chosen
     * original attachments.
     */
    public ObjectList attachments;
    /**
     * Attachments of the forwarded message, set only when state is 3 and the source has any; its
     * indexes match the ORIGINAL_ATTACHMENTS choice item.
     */
    public ObjectList originalAttachments;
    /**
     * Body text as last copied from the body field; send adds the signature and quoted original to
     * it before buildMessage reads it.
     */
    public String body;
    public MailStore mailbox;
    public ChangeRecord recordStore;

    /**
     * Source body cut to 200 characters plus a note, shown in the original message field; send
     * quotes the full source body instead.
     */
    private String quotedText;
    /**
     * True when the message has no stored record yet; decides whether saveDraft stores new data or
     * a change, and whether send writes the old record back.
     */
    public boolean isNew;
    /**
     * Created on a worker thread in onEvent and read on the UI thread by the clear command, which
     * is why it is volatile.
     */
    public volatile FileBrowser attachmentLoader;
    /**
     * Holds message.flags while editing and 4 while the discard dialog is open;
     * saveFieldsToSettings copies it back into message.flags.
     */
    public byte state;

    public ComposeScreen(MailMessage mailMessage, MailStore source)
    {
        // The displayable current at creation is passed to the parent; the exit paths later show
        // super.displayable.
        super(Z7Socrates.getCurrentDisplayable());
        settings = LogCanvas.getShared();
        attachmentLoader = null;
        state = 0;
        mailbox = source;
        attachments = new ObjectList();
        originalAttachments = null;
        // Only flags 2, 3, 5 and 6 take this branch; a null message or any other flag gives a
        // blank compose in the else branch.
        if (mailMessage != null
            && (mailMessage.flags == 2 || mailMessage.flags == 5 || mailMessage.flags == 3 || mailMessage.flags == 6))
        {
            message = mailMessage;
            // A fresh header for a new item; buildMessage builds the same header again when
            // saving.
            ItemHeader header = new ItemHeader();
            header.setFolder(message.type);
            header.setKind((short)101);
            header.setSourceType((short)0);
            header.setFlags((short)0);
            header.setCount(0);
            messageData = new MailItem(header);
            MailItem mailItem = null;
            Hashtable hashtable = new Hashtable();
            hashtable.put("{0}", message.subject != null ? message.subject : "");
            hashtable.put("{1}", message.sender != null ? message.sender : "");
            hashtable.put("{2}", message.getRelativeDate() != null ? message
                .getRelativeDate() : "");
            String sourceSubject = "";
            String sourceBody = "";
            // With a source message, its stored body and subject are loaded; a missing item or
            // null field leaves the empty strings in place.
            if (message.sourceFolderId != -1)
            {
                MailMessage sourceMessage = mailbox.getMessage(
                    message.sourceFolderId, message.sourceType);
                // The source's data is fetched by its accountId and type, the same key pair every
                // getMessageData call here uses.
                mailItem = mailbox.getMessageData(sourceMessage.accountId,
                    sourceMessage.type);
                if (mailItem != null && mailItem.getBody() != null)
                {
                    sourceBody = mailItem.getBody();
                }
                if (mailItem != null && mailItem.getSubject() != null)
                {
                    sourceSubject = mailItem.getSubject();
                }
                // A 350-character body keeps its first 200 characters followed by a blank line and
                // the localized truncation note; a body of exactly 200 characters is kept whole.
                if (sourceBody.length() > 200)
                {
                    quotedText = sourceBody.substring(0, 200);
                    quotedText = (new StringBuffer()).append(quotedText)
                        .append("\n\n").append(
                            Localizer.getString("messageTruncated")).toString();
                }
                else
                {
                    quotedText = sourceBody;
                }
            }
            // Type -1 marks a message not yet stored, so this is a fresh reply or forward; it
            // takes type 4, the same type saveDraft gives new drafts.
            if (message.type == -1)
            {
                message.type = 4;
                isNew = true;
                String subjectPrefix = "";
                // For replies the source sender becomes the first To recipient.
                if (message.flags == 2
                    || message.flags == 5)
                {
                    messageData.setRecipient(0, mailItem.getSender());
                    // Flag 5 also copies the source's To (list 0) and Cc (list 1) recipients,
                    // skipping any whose address equals the sender's so the sender is not listed
                    // twice.
                    if (message.flags == 5)
                    {
                        int count = mailItem.getRecipientCount(0);
                        for (int i = 0; i < count; i++)
                        {
                            if (!mailItem.getSender().getAddress().equals(
                                mailItem.getRecipientInfo(0, i).getAddress()))
                            {
                                messageData.setRecipient(0,
                                    mailItem.getRecipientInfo(0, i));
                            }
                        }

                        count = mailItem.getRecipientCount(1);
                        for (int i = 0; i < count; i++)
                        {
                            if (!mailItem.getSender().getAddress().equals(
                                mailItem.getRecipientInfo(1, i).getAddress()))
                            {
                                messageData.setRecipient(1,
                                    mailItem.getRecipientInfo(1, i));
                            }
                        }
                    }
                    infoLine = Localizer.getString("reply");
                    subjectPrefix = Localizer.getString("replySubjectPrefix");
                }
                else
                {
                    // Flags 3 and 6 land here: forward title and prefix, and the sender text is
                    // blanked.
                    infoLine = Localizer.getString("forward");
                    subjectPrefix = Localizer.getString("forwardSubjectPrefix");
                    message.sender = "";
                }
                // The prefix is added only when the source subject does not already start with it,
                // compared ignoring case: with a prefix of "Re: ", "Lunch" becomes "Re: Lunch"
                // while "RE: Lunch" stays as it is.
                if (mailItem != null)
                {
                    if (!sourceSubject.toLowerCase()
                        .startsWith(subjectPrefix.toLowerCase()))
                    {
                        message.subject = subjectPrefix.concat(sourceSubject);
                        messageData.setSubject(subjectPrefix.concat(sourceSubject));
                    }
                    else
                    {
                        message.subject = sourceSubject;
                        messageData.setSubject(sourceSubject);
                    }
                }
                body = "";
            }
            else
            {
                // A stored message is reopened: its saved data supplies body and attachments, and
                // the title follows its flags, with flag 6 falling to the plain compose title.
                isNew = false;
                messageData = mailbox.getMessageData(message.accountId,
                    message.type);
                body = messageData.getBody();
                if (message.flags == 2
                    || message.flags == 5)
                {
                    infoLine = Localizer.getString("reply");
                }
                else if (message.flags == 3)
                {
                    infoLine = Localizer.getString("forward");
                }
                else
                {
                    infoLine = mailbox.account.getLocalizedString("commandCompose");
                }
                attachments = messageData.getAttachmentList();
            }
        }
        else
        {
            // Blank compose; a passed-in message with other flags is kept rather than replaced.
            isNew = true;
            if (mailMessage == null)
            {
                message = new MailMessage((short)4);
            }
            else
            {
                message = mailMessage;
            }
            body = "";
            infoLine = mailbox.account.getLocalizedString("commandCompose");
        }
        headerImage = UiUtil.loadTitleImage(mailbox.account.ispId);
        // state starts from the flags so buildFields can decide whether to offer original
        // attachments.
        state = message.flags;
        buildFields();
        // The Bcc command sits on the form too; commandAction removes it once a Bcc field exists.
        addCommand(addBccCommand);
        setCommandListener(this);
    }

    /**
     * Stores specified text as a body of this message.
     * 
     * @param userText user text serving as a body of this message
     */
    public final void setBody(String userText, boolean isRich)
    {
        // The field gets the text at once; saveFieldsToSettings later reads body back from the
        // field's label, so edits made after this call are kept.
        body = userText;
        ((EditableField)getItemById(BODY)).richView = isRich;
        ((EditableField)getItemById(BODY)).setText(body);
    }

    /**
     * Tests whether any field (recipients, subject, body, attachments) has content
     * 
     * @return true if at least one field is not empty
     */
    private boolean getHeaderHeight()
    {
        // Used by showNotify to offer Save and by the back command to ask before discarding; the
        // original message field and original attachments choice are not checked.
        boolean headersPresent = false;
        // Bcc may be absent because its field is only created on request, hence the null check.
        if (getItemById(TO).label.length() > 0
            || getItemById(SUBJECT).label.length() > 0
            || getItemById(CC).label.length() > 0
            || ((getItemById(BCC) != null) && getItemById(BCC).label.length() > 0))
        {
            headersPresent = true;
        }
        if (getItemById(BODY).label.length() > 0)
        {
            headersPresent = true;
        }
        if (getItemById(ATTACHMENTS).label.length() > 0)
        {
            headersPresent = true;
        }
        return headersPresent;
    }

    /**
     * Tests whether basic mail headers (at least one recipient) is present.
     * 
     * @return true if the message can be sent now
     */
    private boolean hasRecipients()
    {
        // Subject and body don't count, and addresses are not validated here; send checks them
        // through checkRecipients.
        boolean b = false;
        if (getItemById(TO).label.length() > 0
            || getItemById(CC).label.length() > 0
            || ((getItemById(BCC) != null) && getItemById(BCC).label.length() > 0))
        {
            b = true;
        }
        return b;
    }

    /**
     * Adds new mail recipient field
     * 
     * @param index index serving as an identifier to the recipient field
     * @param recipientsType type of recipients (TO, CC, BCC)
     * @param fieldTitle title of created recipient field
     */
    private void addRecipientField(int index, int recipientsType,
        String fieldTitle)
    {
        int nextIndex = fireLeftSoftKey();
        String tmpString = null;
        EditableField field = null;
        StringBuffer strbuffer = new StringBuffer();
        // Stored recipients are joined with a ';' after each one, skipping empty addresses: a@x
        // and b@y give "a@x;b@y;", the same format appendToField writes and buildMessage splits.
        if (messageData != null)
        {
            int count = messageData.getRecipientCount(recipientsType);
            String address = null;
            for (int j = 0; j < count; j++)
            {
                address = messageData.getRecipientInfo(recipientsType, j)
                    .getAddress();
                if (address.length() > 0)
                {
                    strbuffer.append(address).append(';');
                }
            }
        }
        // an empty BCC field is only added on request
        if (!(index == BCC && strbuffer.length() <= 0))
        {
            tmpString = strbuffer.toString();
            field = new EditableField(nextIndex, fieldTitle,
                tmpString, 2, 1,
                true);
            // Each recipient field gets the contacts and Bcc commands; addBccCommand is taken off
            // every item once a Bcc field is added.
            field.addCommand(contactsCommand);
            field.addCommand(addBccCommand);
        }
        // For an empty Bcc, field stays null; getHeaderHeight, hasRecipients, buildMessage and
        // checkRecipients all test for that null.
        setItem(index, field);
    }

    /**
     * Prepares all fields for new message
     */
    private void buildFields()
    {
        // Recipient lists 0, 1 and 2 feed To, Cc and Bcc; a Bcc field appears here only if the
        // data already has Bcc recipients.
        addRecipientField(TO, 0, Localizer.getString("to"));
        addRecipientField(CC, 1, Localizer.getString("cc"));
        addRecipientField(BCC, 2, Localizer.getString("bcc"));
        Widget field = null;
        // One value from fireLeftSoftKey() is shared by all fields built below.
        int nextIndex = fireLeftSoftKey();
        // Replies and reopened messages take the subject from messageData; a blank compose, where
        // messageData is null, uses message.subject.
        field = new EditableField(nextIndex, Localizer.getString("subject"),
            messageData != null ? messageData.getSubject() : message.subject,
            2, 0, true);
        setItem(SUBJECT, field);
        setItem(SEPARATOR, new SeparatorItem(nextIndex));
        field = new EditableField(nextIndex, Localizer.getString("body"), body,
            4, 0, true);
        setItem(BODY, field);
        // The quoted source is shown only when there is a source message.
        if (message.sourceFolderId != -1)
        {
            field = new EditableField(nextIndex, Localizer.getString("originalMessage"),
                quotedText, 4, 0,
                true);
            ((EditableField)field).richView = true;
            setItem(ORIGINAL_MESSAGE, field);
        }
        // Through this listener the attachment field reports activation to onEvent, which opens
        // the file browser.
        field = new EditableField(nextIndex, attachments, true);
        field.setListener(this);
        setItem(ATTACHMENTS, field);
        updateAttachmentField();
        // Only forwards (state 3) offer the source's attachments, one choice per file, all
        // preselected; send reads the selected array back by the same index into
        // originalAttachments.
        if (state == 3)
        {
            originalAttachments = null;
            ObjectList tmpAttachments = getOriginalAttachments();
            if (tmpAttachments != null)
            {
                originalAttachments = new ObjectList();
                SyncItem tmpApp;
                String tmpStrings[] = new String[tmpAttachments.size()];
                for (int j = 0; j < tmpAttachments.size(); j++)
                {
                    tmpApp = new SyncItem((IntObjectMap)tmpAttachments.get(j));
                    originalAttachments.add(tmpApp);
                    tmpStrings[j] = tmpApp.getFilename();
                }
                boolean assignedItems[] = new boolean[tmpStrings.length];
                for (int j = 0; j < assignedItems.length; j++)
                {
                    assignedItems[j] = true;
                }
                field = new ChoiceItem(
                    Localizer.getString("originalAttachments"), tmpStrings,
                    assignedItems, nextIndex, 2);
                ((ChoiceItem)field).setListener(this);
                setItem(ORIGINAL_ATTACHMENTS, field);
            }
        }
        // Replies start in the body, forwards in the To field; other cases keep the default
        // selection.
        if (message.flags == 2
            || message.flags == 5)
        {
            selectItem(BODY);
        }
        else if (message.flags == 3)
        {
            selectItem(TO);
        }
        addCommand(backCommand);
    }

    public final void showNotify()
    {
        // Send and Save are recomputed from the current field contents on every call, following
        // hasRecipients and getHeaderHeight.
        if (hasRecipients())
        {
            addCommand(sendCommand);
        }
        else
        {
            removeCommand(sendCommand);
        }
        if (getHeaderHeight())
        {
            addCommand(saveCommand);
        }
        else
        {
            removeCommand(saveCommand);
        }
    }

    /**
     * Sets the item listing (to attachments field) and refreshes the view.
     * 
     * @param attachments list of attachments of current message
     */
    public final void setAttachments(ObjectList attachments)
    {
        this.attachments = attachments;
        updateAttachmentField();
    }

    private void updateAttachmentField()
    {
        EditableField attachmentField = (EditableField)getItemById(ATTACHMENTS);
        ObjectList tmpApps = attachments;
        ElementIterator tmpIterator = tmpApps.iterator();
        SyncItem tmpApp = null;
        StringBuffer strbuffer = new StringBuffer();
        String filename;
        int slashPos;
        while (tmpIterator.hasMore())
        {
            tmpApp = new SyncItem((IntObjectMap)tmpIterator.next());
            filename = tmpApp.getFilename();
            slashPos = filename.lastIndexOf('/');
            strbuffer.append(filename.substring(slashPos + 1));
            strbuffer.append("\n");
        }
        attachmentField.offset = tmpApps.size() + 1;
        attachmentField.setText(strbuffer.toString());
        // The clear command is offered only while there is something to clear; with an empty list
        // it is taken off both the field and the form.
        if (tmpApps.size() > 0)
        {
            attachmentField.addCommand(UiCommands.clearAttachmentCommand);
        }
        else
        {
            attachmentField.removeCommand(UiCommands.clearAttachmentCommand);
            removeCommand(UiCommands.clearAttachmentCommand);
        }
        // The updated field is stored again under ATTACHMENTS through the parent's setItem.
        super.setItem(ATTACHMENTS, attachmentField);
    }

    /** {@inheritDoc} 
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Any command from a TextViewer just returns to this form, before the checks below.
        if (displayable instanceof TextViewer)
        {
            Z7Socrates.showDisplayable(this);
            return;
        }
        if (command == backCommand)
        {
            // With content, state becomes 4 and the discard dialog sends its answer to
            // handleCommand through fallbackListener; an empty form leaves at once.
            if (getHeaderHeight())
            {
                state = 4;
                MessageDialog dialog = new MessageDialog(Localizer
                    .getString("discardConfirmation"), 4);
                dialog.fallbackListener = this;
                CommandCanvas.showDialog(dialog);
            }
            else
            {
                Z7Socrates.showDisplayable(super.displayable);
            }
        }
        else if (command == addBccCommand)
        {
            // Creates an empty Bcc field, then strips addBccCommand from the items counted by
            // getSoftKeyY() and from the form, so a second Bcc field can't be requested.
            EditableField tmpField = new EditableField(fireLeftSoftKey(),
                Localizer.getString("bcc"), "", 2,
                1, true);
            tmpField.addCommand(contactsCommand);
            setItem(BCC, tmpField);
            for (int i = 0; i < getSoftKeyY(); i++)
            {
                getItem(i).removeCommand(addBccCommand);
            }
            removeCommand(addBccCommand);
        }
        else if (command == saveCommand)
        {
            // On failure saveDraft has already shown its error dialog and the form stays open.
            if (saveDraft())
            {
                CommandCanvas.showDialog(new MessageDialog(Localizer
                    .getString("messageSaved"), 256));
                Z7Socrates.showDisplayable(super.displayable);
            }
        }
        else if (command == sendCommand)
        {
            // The wait dialog goes up first; on success it is cleared and the screen left, while
            // on failure send() has cleared it and shown its own message.
            CommandCanvas
                .showDialog(new MessageDialog(Localizer
                    .getString("pleaseWait"), 128));
            if (send())
            {
                CommandCanvas.clearDialogs();
                Z7Socrates.showDisplayable(super.displayable);
            }
        }
        else if (command == contactsCommand)
        {
            // This form is handed to the contact search; appendRecipients and appendRecipientsAt
            // are the public ways to add chosen addresses to its fields.
            ContactSearchScreen contactscreen = new ContactSearchScreen(this);
            contactscreen.refresh();
            return;
        }
        else if (command == clearAttachmentCommand)
        {
            attachments.clear();
            updateAttachmentField();
            // A browser already opened by onEvent gets fireLeftSoftKey() after the list is
            // emptied.
            if (attachmentLoader != null)
                attachmentLoader.fireLeftSoftKey();
            EditableField attachmentField = (EditableField)getItemById(ATTACHMENTS);
            attachmentField.removeCommand(clearAttachmentCommand);
            removeCommand(clearAttachmentCommand);
        }
        else
        {
            return;
        }
    }

    /**
     * Fills currently focused field with specified recipients array
     * 
     * @param recipientsArray array of recipients to be inserted
     */
    public final void appendRecipients(String[] recipientsArray)
    {
        // The focused item must be an EditableField, or the cast fails.
        appendToField(recipientsArray, (EditableField)getSelectedItem());
    }

    /**
     * Fills specified field with specified recipients array
     * 
     * @param recipientsArray array of recipients to be inserted
     * @param fieldIndex index of field to be filled
     */
    public final void appendRecipientsAt(String recipientsArray[], int fieldIndex)
    {
        appendToField(recipientsArray, (EditableField)getItemById(fieldIndex));
    }

    private static void appendToField(String[] recipientsArray, EditableField field)
    {
        // Keeps the existing text and adds a ';' only if it lacks one, then adds each address with
        // its own ';': "a@x" plus {"b@y", "c@z"} gives "a@x;b@y;c@z;", and an empty field gives
        // "b@y;c@z;".
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(field.label);
        if (field.label.length() > 0)
        {
            if (!field.label.endsWith(";"))
            {
                stringBuffer.append(';');
            }
        }
        for (int i = 0; i < recipientsArray.length; i++)
        {
            stringBuffer.append(recipientsArray[i]).append(';');
        }

        field.setText(stringBuffer.toString());
    }

    private ObjectList getOriginalAttachments()
    {
        // Returns null when the source message has no attachments, in which case buildFields adds
        // no original attachments choice.
        MailMessage message2 = mailbox.getMessage(message.sourceFolderId,
            message.sourceType);
        ObjectList result = null;
        if (message2.hasAttachments)
        {
            result = mailbox.getMessageData(message2.accountId, message2.type).getAttachmentList();
        }
        return result;
    }

    /**
     * On a positive answer, state 1 stores the message, and state 4 stores the dialog preference
     * when its box is checked. Both close the dialog, reset state and leave the screen. Any other
     * answer closes the dialog and, for state 4, restores state from message.flags.
     */
    public final void handleCommand(Command command, MessageDialog dialog)
    {
        if (command == dialog.positiveCommand)
        {
            if (state == 1)
            {
                mailbox.saveMessage(message);
            }
            else if (state == 4)
            {
                if (dialog.isChecked())
                { // populate with dialog type
                    Z7Socrates.appConfig.addFlags(dialog.type);
                    // The updated config is written through the data store right after the flag is
                    // added.
                    Z7Socrates.getInstance().appState.dataStore.saveSettings(Z7Socrates.appConfig);
                }
            }
            CommandCanvas.removeDialog(dialog);
            state = 0;
            Z7Socrates.showDisplayable(super.displayable);
        }
        else
        {
            CommandCanvas.removeDialog(dialog);
            if (state == 4)
                state = message.flags;
        }
    }

    /**
     * Work runs on a new thread so opening the file browser does not hold up the caller.
     */
    public final void onEvent(final Widget widget, final int index)
    {
        (new Thread()
        {
            public final void run()
            {
                if (widget instanceof EditableField)
                {
                    // Only an EditableField event with widget index -1 and event index ATTACHMENTS
                    // opens the browser; it is created once under a lock on this screen, so two
                    // quick events can't make two, and it is given the current attachments list.
                    if (widget.index == -1 && index == ATTACHMENTS)
                    {
                        synchronized (ComposeScreen.this)
                        {
                            if (attachmentLoader == null)
                                attachmentLoader = new FileBrowser(attachments);
                        }
                        attachmentLoader.getSoftKeyY();
                    }
                }
            }
        }).start();
    }

    /**
     * Always starts from a fresh MailItem, so whatever messageData held before is replaced;
     * recipients come from the form labels but subject and body from message.subject and body, so
     * saveFieldsToSettings must run first.
     */
    private void buildMessage()
    {
        ItemHeader header = new ItemHeader();
        header.setFolder(message.type);
        header.setKind((short)101);
        header.setSourceType((short)0);
        header.setFlags((short)0);
        header.setCount(0);
        messageData = new MailItem(header);
        messageData.setBody(body);
        
        // An existing messageId becomes the original id with action 3; for a source of sourceType
        // 1, the id and action from the source's change record override it, action 3 for a forward
        // (flags 3) and 1 otherwise.
        if (message.messageId != -1)
        {
            messageData.setOriginalMsgId(message.messageId);
            messageData.setOriginalMsgAction(3);
        }
        
        if (message.sourceFolderId != -1)
        {
        	if (message.sourceType == 1) { 
        		MailMessage message2 = mailbox.getMessage(message.sourceFolderId,
        				message.sourceType);
        		messageData.setOriginalMsgId(mailbox.getChange(message2).index);
        		if(message.flags == 3){
        			messageData.setOriginalMsgAction(3);
        		} else {
        			messageData.setOriginalMsgAction(1);
        		}
        		settings.debug("SETTING ORIGINAL ID "+messageData.getOriginalMsgId()+" act:"+messageData.getOriginalMsgAction());
        	}
        }
        // The sender is the account's detail string.
        MailAddress tmpAddr = new MailAddress();
        tmpAddr.setAddress(mailbox.account.detail);
        messageData.setSender(tmpAddr);
        StringSplitter tmpSplit;
        // Each field is split on ';' and trimmed, and empty pieces are dropped: "a@x; ;b@y;"
        // yields a@x and b@y. Lists 0, 1 and 2 receive To, Cc and Bcc.
        if (getItemById(TO).label.length() > 0)
        {
            tmpSplit = new StringSplitter(getItemById(TO).label, ";");
            while (tmpSplit.hasMoreTokens())
            {
                tmpAddr = new MailAddress();
                tmpAddr.setAddress(tmpSplit.nextToken().trim());
                if (tmpAddr.getAddress().length() > 0)
                {
                    messageData.setRecipient(0, tmpAddr);
                }
            }
        }
        if (getItemById(CC).label.length() > 0)
        {
            tmpSplit = new StringSplitter(getItemById(CC).label, ";");
            while (tmpSplit.hasMoreTokens())
            {
                tmpAddr = new MailAddress();
                tmpAddr.setAddress(tmpSplit.nextToken().trim());
                if (tmpAddr.getAddress().length() > 0)
                {
                    messageData.setRecipient(1, tmpAddr);
                }
            }
        }
        // Bcc is read only if its field was ever created.
        if (getItemById(BCC) != null && getItemById(BCC).label.length() > 0)
        {
            tmpSplit = new StringSplitter(getItemById(BCC).label, ";");
            while (tmpSplit.hasMoreTokens())
            {
                tmpAddr = new MailAddress();
                tmpAddr.setAddress(tmpSplit.nextToken().trim());
                if (tmpAddr.getAddress().length() > 0)
                {
                    messageData.setRecipient(2, tmpAddr);
                }
            }
        }

        messageData.setSubject(message.subject);
        messageData.setUnread(true);
        if (attachments != null) 
            messageData.setAttachmentList(attachments);

    }

    private void saveFieldsToSettings()
    {
        // The To text becomes message.sender, hasAttachments follows the list size and flags take
        // state back; both send and saveDraft call this before buildMessage.
        message.sender = ((EditableField)getItemById(TO)).label;
        message.subject = ((EditableField)getItemById(SUBJECT)).label;
        message.hasAttachments = (attachments.size() > 0);
        body = getItemById(BODY).label;
        message.flags = state;
    }

    private boolean send()
    {
        // Each false path clears the wait dialog and shows its own message; true means the mail
        // was stored.
        if (!(checkRecipients(TO) && checkRecipients(CC) && checkRecipients(BCC)))
        {
            CommandCanvas.clearDialogs();
            CommandCanvas.showDialog(new MessageDialog(Localizer
                .getString("checkEmail"), 1024));
            return false;
        }
        // Fields are copied before the signature and quote are added to body, so those additions
        // never reach the body field on screen.
        saveFieldsToSettings();
        // The signature goes after a blank line, only when enabled and non-empty.
        if (mailbox.account.settings.signatureEnabled
            && mailbox.account.settings.signature.length() > 0)
        {
            body = (new StringBuffer()).append(body).append("\n\n").append(
                mailbox.account.settings.signature).toString();
        }
        if (message.sourceFolderId != -1)
        {
            MailMessage message2 = mailbox.getMessage(message.sourceFolderId,
                message.sourceType);
            // Replies hide the source message; a forward pins it and adds each chosen original
            // attachment, so with choices [true, false, true] items 0 and 2 of originalAttachments
            // are appended.
            if (state == 2
                || state == 5)
            {
                message2.isHidden = true;
                mailbox.updateMessage(message2);
            }
            else if (state == 3)
            {
                message2.isPinned = true;
                mailbox.updateMessage(message2);
                if (originalAttachments != null)
                {
                    if (attachments == null)
                    {
                        attachments = new ObjectList();
                    }
                    boolean selectedAttachments[] = ((ChoiceItem)getItemById(ORIGINAL_ATTACHMENTS)).selected;
                    for (int j = 0; j < selectedAttachments.length; j++)
                    {
                        if (selectedAttachments[j])
                        {
                            attachments.add(originalAttachments.get(j));
                        }
                    }
                    // When the outgoing mail then has attachments, messageId takes the source's
                    // change index, which buildMessage passes on as the original id.
                    if (attachments.size() > 0)
                    {
                        message.hasAttachments = true;
                        ChangeRecord changerecord = mailbox.getChange(message2);
                        message.messageId = changerecord.index;
                    }
                }
            }
            
            // The quote appends the localized replyPrefix line, filled with the source subject,
            // the sender's display name or else address, and the delivery time, then the full
            // source body rather than the 200-character quotedText.
            Hashtable hashtable = new Hashtable();
            MailItem mailItem = mailbox.getMessageData(message2.accountId,
                message2.type);
            hashtable.put("{0}", mailItem.getSubject() != null ? mailItem
                .getSubject() : "");
            hashtable.put("{1}", mailItem.getSender().getDisplayName() != null ? mailItem
                .getSender().getDisplayName()
                : mailItem.getSender().getAddress() != null ? mailItem.getSender().getAddress() : "");
            hashtable.put("{2}", mailItem.getDeliveryTime() != null ? mailItem
                .getDeliveryTime().toString() : "");
     
            body = (new StringBuffer()).append(body).append("\n").append(
                Localizer.getFormatted("replyPrefix", hashtable))
                .append("\n").append(mailItem.getBody()).toString();
        }
        // Type 2 is used while building and storing the outgoing data. A reopened message gets its
        // previous type and folder back before its record is saved.
        short previousType = message.type;
        short previousFolder = message.folderId;
        message.type = 2;
        buildMessage();
        settings.debug("Sending with original id:"+messageData.getOriginalMsgId()+" orig action:"+messageData.getOriginalMsgAction());
        try
        {
            mailbox.saveMessageData(message, messageData);
            // The files attached from the phone go up to the relay in chunks (content 254) under
            // the sync id of the outbox mail; forwarded attachments are on the server already.
            Vector files = new Vector();
            for (int i = 0; attachments != null && i < attachments.size(); i++)
            {
                SyncItem file = new SyncItem((IntObjectMap)attachments.get(i));
                if (file.getFilename() != null && file.getFilename().startsWith("file:"))
                {
                    files.addElement(file);
                }
            }
            if (files.size() > 0)
            {
                AttachmentTransfer upload = new AttachmentTransfer(message, this);
                upload.setAttachments(files);
                upload.startNext();
            }
            if (!isNew)
            {
                message.type = previousType;
                // Both folderId and accountId receive previousFolder.
                message.folderId = message.accountId = previousFolder;
                mailbox.saveMessage(message);
            }
        }
        catch (RecordStoreFullException ex)
        {
            // With the store full, only the type is put back, the error replaces the wait dialog,
            // and the form stays open for another try.
            message.type = previousType;
            CommandCanvas.clearDialogs();
            CommandCanvas.showDialog(new MessageDialog(Localizer
                .getString("recordStoreFull"), 2048));
            return false;
        }
        catch (IOException ex)
        {
            // The mail is stored and queued already, so the screen is left as after a send.
            CommandCanvas.clearDialogs();
            Z7Socrates.showDisplayable(super.displayable);
            CommandCanvas.showDialog(new MessageDialog(Localizer
                .getString("cannotReadAttachedFile"), 1024));
            return false;
        }
        return true;
    }

    private boolean saveDraft()
    {
        // Validates like send but shows no wait dialog, so none is cleared; flags then become 6
        // whatever state held.
        if (!(checkRecipients(TO) && checkRecipients(CC) && checkRecipients(BCC)))
        {
            CommandCanvas.showDialog(new MessageDialog(Localizer
                .getString("checkEmail"), 1024));
            return false;
        }
        settings.debug("Saving mail ");
        saveFieldsToSettings();
        message.flags = 6;
        // A new draft is stored with type 4; if the store is full it is compacted and the save
        // tried once more before the error is shown and logged.
        if (isNew)
        {
            message.type = 4;
            buildMessage();
            try
            {
                mailbox.saveMessageData(message, messageData);
            }
            catch (RecordStoreFullException ex)
            {
                mailbox.compact();
                try
                {
                    // compact after recordstorefullexception and try again
                    mailbox.saveMessageData(message, messageData);
                }
                catch (RecordStoreFullException ex2)
                {
                    CommandCanvas.showDialog(new MessageDialog(Localizer
                        .getString("recordStoreFull"), 2048));
                    settings.error("Drafts RecordStore full");
                    return false;
                }
            }
        }
        else
        {
            // A stored draft is written as a change on recordStore; the data loaded here is
            // replaced by buildMessage right after.
            messageData = mailbox.getMessageData(message.accountId, message.type);
            buildMessage();
            try
            {
                mailbox.saveChange(recordStore, message, messageData);
            }
            catch (RecordStoreFullException ex)
            {
                CommandCanvas.showDialog(new MessageDialog(Localizer
                    .getString("recordStoreFull"), 2048));
                settings.error("[" + message.type
                    + "] RecordStore full");
                return false;
            }
        }
        return true;
    }

    /**
     * A missing field (Bcc never added) or empty text counts as valid. Otherwise each trimmed,
     * non-empty piece between ';' must pass EmailValidator, and the first rejected one ends the
     * check with false.
     */
    private boolean checkRecipients(int fieldIndex)
    {
        boolean result = true;
        if (getItemById(fieldIndex) == null)
        {
            return true;
        }
        if (getItemById(fieldIndex).label.length() > 0)
        {
            StringSplitter tmpSplit = new StringSplitter(getItemById(fieldIndex).label, ";");
            String address = null;
            while (tmpSplit.hasMoreTokens())
            {
                address = tmpSplit.nextToken().trim();
                if (address.length() > 0)
                {
                    if (!EmailValidator.isValidAddress(address))
                    {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

}
