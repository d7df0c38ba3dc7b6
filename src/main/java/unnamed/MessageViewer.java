/*
 * Shows one stored mail message as a scrollable text screen, with header rows (date, sender,
 * recipients, attachment count, subject) painted above the body. It also fetches further slices of
 * a partly downloaded body and saves attachments to the file system. The cursor field picks which
 * header row is highlighted; FIRE on a row opens a sub-screen, and closing a sub-screen returns
 * here. Body download runs as a scheduled task: onActivated(8) schedules perform, which reads a
 * cached page or sends a request whose result arrives in onDataReceived, and each chunk is
 * appended through appendChunkText. Attachment saving goes from the attachment form through
 * dialPhone and the confirmation dialogs that handleCommand answers, using scrollOffset to track
 * which dialog is open.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreFullException;

public final class MessageViewer extends TextViewer implements UiCommands, CommandListener,
		Task, TransportCallback, CommandHandler {
	public LogCanvas log = LogCanvas.getShared();
	
	/**
	 * Created anew by each onActivated(8); this class sets its state to 0 when a retry is queued,
	 * 3 on cancel or failure and 4 once a chunk is handled.
	 */
	public StateHolder downloadState;

	public Account account;

	public MailMessage message;

	public MailItem messageInfo;

	/**
	 * Byte length of the body stored at open time, at two bytes per character, so it is also the
	 * offset of the first chunk requested from the server.
	 */
	public int estimatedLength;
	
	public int fullSize;

	/**
	 * Index of the highlighted header row; a value equal to rowCount means no row is highlighted
	 * and the header is hidden.
	 */
	public int cursor = 0;

	public int rowCount = 0;
	
	/**
	 * Index of the subject row, which is always the last header row.
	 */
	private int lastRow;
	
	/**
	 * The screen that was current when this viewer was built; close and delete go back to it.
	 */
	public Displayable previousScreen;
	
	public ObjectList attachments;
	
	public TabbedItemForm attachmentForm;
	
	public AttachmentTransfer attachmentSaver;
		
	public String[] attachmentNames;
	
	private FileBrowser directoryPicker;
	
	private SyncItem selectedAttachment;
	
	private String targetDirUrl;
	
	private FileConnection targetFile;
	
	/**
	 * Built on the first download and reused, so later chunks share one listener and one request
	 * map.
	 */
	private ResponseListener chunkDownloader;
	
	private IntObjectMap downloadRequest;
	
	/**
	 * Number of body chunks appended so far, and the slot in message.toList/ccList where the next
	 * chunk's page id and version go.
	 */
	private int chunkIndex;

	/**
	 * Starts as the shared mark-unread command, and the constructor may replace it with one that
	 * has a per-ISP label; both the menu swap and the commandAction test use this field.
	 */
	private Command markUnreadCommand3 = markUnreadCommand;

	public MessageViewer(MailMessage message, Account account) {
		super(true);
		super.step = super.linesPerPage - 1;

		this.message = message;
		this.account = account;
		messageInfo = this.account.getMailStore().getMessageData(
				this.message.accountId, this.message.type);
		String text = messageInfo.getBody();
		if (text == null) {
			text = "";
		}
		if (messageInfo.hasBodyInfo()) {
			SyncPartialData bodyInfo = messageInfo.getBodyInfo();
			// Example: a stored body of 1000 characters gives 2000; with a full size of 12000 the
			// read-more line is added.
			estimatedLength = text.length() * 2;
			fullSize = bodyInfo.getFullSize();
			if (fullSize > estimatedLength) {
				text = text + "\n" + Localizer.getString("readMore");
			}
		}
		if (text == null) {
			text = "";
		}
		setText(text, true);

		// The key is the account's ispId followed by ".isp.menu.mark_unread"; with no such string
		// the shared command is kept.
		String markUnread = Localizer.getStringOrDefault(this.account.ispId + ".isp." +  "menu.mark_unread", null);
		if (markUnread != null) {
			markUnreadCommand3 = new Command(markUnread, Command.SCREEN, 8);
		}

		String domainName = this.account.accountName;
		int middleCoeff = 2;
		// Each half of the title (the address part before '@' and "@" plus accountName) gets half
		// of the width left after 22 pixels and the icon.
		int availableWidth = (getWidth() - 22 - this.account.getIcon(0).getWidth()) / middleCoeff;
		String emailAddress = this.account.statusText;
		// Keeps the text before the first '@'; with no '@', or with '@' as the first character,
		// the whole statusText is used.
		String accountName = emailAddress.substring(0, emailAddress.indexOf('@') > 0 ? emailAddress.indexOf('@') : emailAddress.length());
		accountName = UiUtil.ellipsize(accountName, availableWidth, font);
		domainName = UiUtil.ellipsize("@" + domainName, availableWidth, font);
		setTitle(accountName + domainName);
		
		// The title icon is chosen by the account's position in the store's list, compared by
		// identity, so an account missing from that list keeps the default icon.
		ObjectList accounts = Z7Socrates.getInstance().getStore().getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i) == this.account) {
				titleIcon = this.account.getIcon(i);
				break;
			}
		}
		
		addCommands();

		// The cursor starts one past the last header row, so the viewer opens with no header row
		// highlighted.
		cursor = rowCount = getSoftKeyY();
		int headerRows = 1;
		lastRow = rowCount - headerRows;
		
		// Taken from the display at construction, so it must be built while the calling screen is
		// still shown.
		previousScreen = Z7Socrates.getCurrentDisplayable();
	
		setCommandListener(this);
		log.debug("OPENED MESSAGE F:" + this.message.type + " ID:"
				+ this.message.folderId);
	}

	public final void paintContent(Graphics g) {
		int y = 0;
		g.setColor(0x000000);

		int row = font.getHeight() + 2;
		g.setFont(font);
		// linesPerPage is recomputed on every paint from the current height and row height (font
		// height plus 2).
		linesPerPage = getHeight() / row;

		// The header is drawn only while the cursor sits on a header row; once the cursor reaches
		// rowCount the body is painted from the top.
		if (cursor < rowCount) {
			
			g.setColor(0xb4b4b4);
			g.fillRect(0, cursor * row, getWidth(), row);

			g.setColor(0x000000);
			g.drawString(message.getRelativeDate(), 
				UiUtil.mirrorPosition(2, getWidth()), 0,
				UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));

			y += row;

			MailAddress firstSender = messageInfo.getSender();

			// Only folder 1 shows a From row, which matches the row count in getSoftKeyY.
			if (message.folderId == 1) {
				String from = Localizer.getString("frm")
						+ ":"
						+ ((firstSender.getDisplayName() == null) ? "<" + firstSender.getAddress() + ">"
								: firstSender.getDisplayName() + " <"
										+ firstSender.getAddress() + ">");

				String ellipsizedFrom = UiUtil.ellipsize(from, getWidth(), g.getFont());
				g.drawString(ellipsizedFrom, 
					UiUtil.mirrorPosition(2, getWidth()), y,
					UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
				y += row;
			}
			String to = Localizer.getString("to") + ":" + formatRecipients(0);
			String ellipsizedTo = UiUtil.ellipsize(to, getWidth(), g.getFont());
			g.drawString(ellipsizedTo, 
				UiUtil.mirrorPosition(2, getWidth()), y,
				UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
			y += row;

			String cc = Localizer.getString("cc") + ":" + formatRecipients(1);
			String ellipsizedCc = UiUtil.ellipsize(cc, getWidth(), g.getFont());
			g.drawString(ellipsizedCc, 
				UiUtil.mirrorPosition(2, getWidth()), y,
				UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
			y += row;

			// This row is present only when the message has attachments; it takes row 4 in the
			// inbox layout, which is the row handleCustomKey opens.
			if (message.hasAttachments) {
				String attmCountStr = "";
				if (messageInfo.getAttachmentList()
						.size() == 1) {
					attmCountStr = Localizer.getString("attachment");
				} else {
					attmCountStr = Localizer.getString("attachments");
				}

				g.drawString(messageInfo.getAttachmentList()
						.size()
						+ " " + attmCountStr,
						UiUtil.mirrorPosition(2, getWidth()), y,
						UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
				y += row;
			}

			String subject = Localizer.getString("sub")
					+ ":"
					+ messageInfo.getSubject();
			String ellipsizedSubject = UiUtil.ellipsize(subject, getWidth(), g
					.getFont());
			g.drawString(ellipsizedSubject, 
				UiUtil.mirrorPosition(2, getWidth()), y,
				UiUtil.flipAnchor(Graphics.TOP | Graphics.LEFT));
			y += row;

			// The separator line plus one pixel sets where paintLines starts the body.
			g.drawLine(0, y, getWidth(), y);
			y++;
		}
		paintLines(g, y, row, getHeight());

	}

	/**
	 * Joins the recipients of one kind (0 for To, 1 for Cc) as "Name <address>", or "<address>"
	 * when there is no display name, separated by "; ".
	 */
	private String formatRecipients(int recipientType) {
		StringBuffer buffer = new StringBuffer();
		int count = messageInfo.getRecipientCount(recipientType);
		for (int i = 0; i < count; i++) {
			if (messageInfo.getRecipientInfo(recipientType, i).getDisplayName() != null) {
				buffer.append(messageInfo.getRecipientInfo(recipientType, i).getDisplayName()).append(
						" ");
			}
			buffer.append("<").append(messageInfo.getRecipientInfo(recipientType, i).getAddress()).append(">");
			if (i + 1 < count) {
				buffer.append("; ");
			}
		}
		return buffer.toString();
	}

	private void addCommands() {

		// Next and previous are offered only when the main list has a neighbouring message at the
		// time the viewer is built.
		if (Z7Socrates.getInstance().mainCanvas.hasNext()) {
			addCommand(nextMailCommand);
		}

		if (Z7Socrates.getInstance().mainCanvas.hasPrevious()) {
			addCommand(previousCommand);
		}

		addCommand(replyMenuCommand);
		addCommand(replyAllCommand);
		addCommand(forwardCommand);
		addCommand(deleteCommand);
		addCommand(swapSoftKeys ? closeMenuCommand : closeBackCommand);

		// Save-sender is shown only when the platform reports the PIM API through
		// microedition.pim.version.
		if (System.getProperty("microedition.pim.version") != null) {
			addCommand(saveSenderCommand);
		}

		// Just one of the two toggle commands is on the menu, picked by the message's unread flag;
		// commandAction swaps them later.
		addCommand(message.unread ? markReadCommand : markUnreadCommand3);
	}

	/**
	 * Builds the full header text for the header sub-viewer: no ellipsizing, one section per line
	 * group, and the To and Cc sections are left out when there are no recipients.
	 */
	private String buildMessageText() {
		StringBuffer text = new StringBuffer();

		text.append(Localizer.getString("date")).append(": ");
		text.append(message.getRelativeDate());
		text.append("\n\n");

		if (message.folderId == 1) {
			text.append(Localizer.getString("from")).append(":\n");

			if (messageInfo.getSender().getDisplayName() != null) {
				text.append(messageInfo.getSender().getDisplayName());
			}
			text.append(" <").append(messageInfo.getSender().getAddress()).append(">");
			text.append("\n\n");
		}

		int count = messageInfo.getRecipientCount(0);
		if (count > 0) {
			text.append(Localizer.getString("to")).append(":\n");
			for (int i = 0; i < count; i++) {
				if (messageInfo.getRecipientInfo(0, i).getDisplayName() != null) {
					text.append(messageInfo.getRecipientInfo(0, i).getDisplayName()).append(
							" ");
				}
				text.append("<").append(messageInfo.getRecipientInfo(0, i).getAddress()).append(">");
				if (i + 1 < count) {
					text.append("; ");
				}
			}
			text.append("\n\n");
		}

		if (messageInfo.getRecipientCount(1) > 0) {
			text.append(Localizer.getString("cc")).append(":\n");
			int ccCount = messageInfo.getRecipientCount(1);
			for (int i = 0; i < ccCount; i++) {
				if (messageInfo.getRecipientInfo(1, i).getDisplayName() != null) {
					text.append(messageInfo.getRecipientInfo(1, i).getDisplayName()).append(
							" ");
				}
				text.append("<").append(messageInfo.getRecipientInfo(1, i).getAddress()).append(">; ");
			}
			text.append("\n\n");
		}

		return text.toString();
	}

	/**
	 * Counts header rows: date, from, to, cc and subject make 5, plus one for an attachments row,
	 * minus one when there is no From row (a folder other than the inbox, 1). This must stay in step with the
	 * rows paintContent draws.
	 */
	private int getSoftKeyY() {
		int counter = 5;
		if (message.hasAttachments) {
			counter += 1;
		}

		if (message.folderId != 1) {
			counter--;
		}
		return counter;
	}

	public final void commandAction(Command cmd, Displayable displayable) {
		if ((cmd == closeMenuCommand || cmd == backCommand
				|| cmd == closeBackCommand)) {
			// The close commands also serve the sub-screens this class listens to, so from a
			// sub-screen they return to this viewer rather than leaving it.
			if (displayable == this) {
				Z7Socrates.showDisplayable(previousScreen);
			} else {
				Z7Socrates.showDisplayable(this);
			}
		} else if (cmd == deleteCommand) {
			// marks the message as pending deletion until the dialog is answered
			message.isDraft = true;
			MessageDialog mDialog = new MessageDialog(Localizer
					.getString("deleteConfirmation"), 2);
			// The dialog's answer comes back through handleCommand, which deletes the message only
			// if isDraft is still set.
			mDialog.fallbackListener = this;
			showDialog(mDialog);
		} else if (cmd == nextMailCommand) {
			Z7Socrates.getInstance().mainCanvas.fireLeftSoftKey();
		} else if (cmd == previousCommand) {
			Z7Socrates.getInstance().mainCanvas.movePrevious();
		} else if (cmd == replyMenuCommand || cmd == replyAllCommand 
				|| cmd == forwardCommand) {
			MailMessage replyMessage = new MailMessage(message);
			replyMessage.type = -1;
			// The flag value tells the compose screen the mode: 2 for reply, 5 for reply all, 3
			// for forward.
			replyMessage.flags = (byte) (cmd == replyMenuCommand ? 2
					: cmd == replyAllCommand ? 5
					: 3);
			Z7Socrates.showDisplayable(new ComposeScreen(replyMessage, account
					.getMailStore()));
		}  else if (cmd == saveSenderCommand) {
			// The PIM write runs on its own thread, so commandAction returns first; any status
			// other than 0 (saved) or 1 (already present) shows no dialog.
			new Thread() {
				public void run() {
					PimContactStore contactStore = PimContactStore.getInstance();
					int saveStatus = contactStore.saveContact(ContactSearchScreen.buildRequest(
							messageInfo.getSender()));

					if (saveStatus == 0) {
						MessageDialog md = new MessageDialog(Localizer.getString("contactSaved"),
								256
								);
						showDialog(md);
					} else if (saveStatus == 1) {
						MessageDialog md = new MessageDialog(Localizer.getString("contactAreadyInPim"),
								256);
						showDialog(md);
					}
				}
			}.start();

		}else if (cmd == markReadCommand || cmd == markUnreadCommand3) {
			// Marking as unread increments the folder's pending counter and marking as read
			// decrements it, and the folder and message are both saved.
			message.unread = !message.unread;
			FolderIndex folderIndex = (FolderIndex) (account.getMailStore().
					getFolders(false)).findById(message.folderId);

			if (message.unread) {
				removeCommand(markUnreadCommand3);
				addCommand(markReadCommand);
				folderIndex.incrementPending();
			} else {
				addCommand(markUnreadCommand3);
				removeCommand(markReadCommand);
				folderIndex.decrementPending();
			}

			account.getMailStore().saveFolder(folderIndex);
			account.getMailStore().saveMessage(message);
		}

		// This is a separate test rather than another else branch, because the download command
		// comes from the attachment form, not from this screen.
		if (displayable == attachmentForm && cmd == downloadAttachmentCommand) {
			ChoiceItem list = (ChoiceItem) attachmentForm.getItemById(1);
			String fileName = list.getSelectedLabel();
			// Any name containing ".jar" is refused unless the device is flagged as Sony Ericsson.
			if (fileName.indexOf(".jar") != -1 && !isSonyEricsson) {
				MessageDialog confirmationDialog = null;
				confirmationDialog = new MessageDialog(Localizer
					.getString("notSupportedFileType"),
					1024);
				showDialog(confirmationDialog);
				return;
			}
			directoryPicker = new FileBrowser(1);
			directoryPicker.owner = this;
			directoryPicker.setTitle(Localizer.getString("chooseDirectory"));
			directoryPicker.getSoftKeyY();
		}
	}

	public final void handleCommand(Command cmd, MessageDialog sourceDialog) {
		// positive answer: saving the file or deleting the message
		if (cmd == sourceDialog.positiveCommand) {
			// scrollOffset holds the file-save dialog state here: 1 means the overwrite question
			// is open, 2 means the new-name prompt is open, and 0 means neither is open.
			if (scrollOffset == 1) {
				scrollOffset = 0;
				if (!hasEnoughSpace()) {
					return;
				}
				attachmentSaver.openAttachment(selectedAttachment, targetFile);
				attachmentSaver.start();
				return;
			} else if (scrollOffset == 2) {
				scrollOffset = 0;
				try {
					targetFile.close();
					// The directory is reopened so its current listing can be searched for a free
					// name.
					targetFile = (FileConnection) Connector.open(targetDirUrl,
							Connector.READ_WRITE);
					String fileName = baseName(selectedAttachment.getFilename());
					// Numbering starts at (1), and each clash moves to the next number and
					// restarts the listing, so the final name is checked against every entry: with
					// "a.txt" and "a(1).txt" present the result is "a(2).txt".
					String renamedFile = numberedFileName(fileName, 1);
					int index = 2;
					Enumeration filesEnum = targetFile.list();
					while (filesEnum.hasMoreElements()) {
						String onePotentialExistingFile = (String) filesEnum
								.nextElement();
						if (renamedFile.equals(onePotentialExistingFile)) {
							renamedFile = numberedFileName(fileName, index);
							index++;
							filesEnum = targetFile.list();
						}
					}
					targetFile.close();
					// The renamed target is opened without calling create here, unlike the
					// new-file path in dialPhone.
					targetFile = (FileConnection) Connector.open(
							targetDirUrl + renamedFile);
					if (!hasEnoughSpace()) {
						return;
					}
					attachmentSaver.openAttachment(selectedAttachment,
							targetFile);
					attachmentSaver.start();
					return;

				} catch (IOException e) {
					MessageDialog md = new MessageDialog(Localizer
							.getString("cannotOpenAttachment"),
							1024);
					showDialog(md);
					removeDialog(sourceDialog);
				} catch (IllegalArgumentException iae) {
					MessageDialog md = new MessageDialog(Localizer
							.getString("cannotOpenAttachment"),
							1024);
					showDialog(md);
					removeDialog(sourceDialog);
				}

			} else if (scrollOffset != 0) {
				super.handleCommand(cmd, sourceDialog);
				return;
			}

			//confirmation dialog for deleting the message
			if (sourceDialog.type == 2) {
				if (message.isDraft) {
					account.getMailStore().deleteMessage(message);
					this.removeDialog(sourceDialog);
					Z7Socrates.showDisplayable(previousScreen);
				} else {
					log.warn("Received delete confirmation from non-delete "
							+ "dialog");
				}
				return;
			}
		}
		//negative answer: when overwriting was refused, ask for a new name
		else {
			// Refusing to overwrite turns into the new-name prompt, whose answer returns here with
			// scrollOffset 2.
			if (scrollOffset == 1) {
				scrollOffset = 2;
				MessageDialog promptDialog = new MessageDialog(Localizer
						.getString("createNewName"), 32);
				promptDialog.fallbackListener = this;
				showDialog(promptDialog);
				return;
			} else if (scrollOffset == 2) {
				scrollOffset = 0;
			} else if (scrollOffset != 0) {
				super.handleCommand(cmd, sourceDialog);
				removeDialog(sourceDialog);
				return;
			}
			// Reached when the delete question is refused or the new-name prompt is declined;
			// clearing isDraft ends the pending delete.
			removeDialog(sourceDialog);
			message.isDraft = false;
		}
	}

	public final boolean handleCustomKey(int key) {
		// These two raw key codes act like the close/back command.
		if (key == -11 || key == -8) {
			commandAction(closeBackCommand, this);
			return false;
		}
		int keyCode = getGameAction(key);
		if (keyCode == DOWN) {
			// Inside the body the key is returned unhandled; in the header each press moves the
			// cursor one row down, and it leaves the header when it reaches rowCount.
			if (cursor >= rowCount) {
				return false;
			}
			cursor = cursor + 1;
		} else if (keyCode == FIRE) {
			// Example: outside the inbox with attachments the rows are date 0, to 1, cc 2,
			// attachments 3, subject 4; cursor 3 maps to 4 and opens the attachment form.
			int subjectRow = 0;
			// Outside the inbox (1) there is no From row, so adding one maps the cursor onto the layout that
			// has a From row, where the attachment row is 4.
			if (message.folderId != 1 && cursor > 0 && cursor < rowCount) {
				subjectRow = cursor + 1;
			} else {
				subjectRow = cursor;
			}
			//if cursor is on attachment row
			if (subjectRow == 4 && message.hasAttachments) {
				//create attachment form
				showAttachments();
			} else if (cursor == lastRow) {
				//subject row: create text viewer with the subject text
				//to show
				TextViewer textViewer = new TextViewer();
				textViewer.setTitle(Localizer.getString("subject"));
				String subjectText = Localizer.getString("subject")
						+ ":\n" + messageInfo.getSubject();
				textViewer.setText(subjectText, true);
				textViewer.addCommand(backCommand);
				textViewer.setCommandListener(this);
				Z7Socrates.showDisplayable(textViewer);

			} else if (subjectRow == 1 || subjectRow == 2 || subjectRow == 3 || cursor == 0) {
				TextViewer viewer = new TextViewer();
				viewer.setTitle(Localizer.getString("header"));
				viewer.setText(buildMessageText(), true);
				viewer.addCommand(backCommand);
				viewer.setCommandListener(this);
				Z7Socrates.showDisplayable(viewer);
			} else {
				return false;
			}
		} else if (keyCode == UP) {
			// At the top of the body, UP walks back into the header rows.
			if (!pager.hasPreviousLine() && cursor > 0) {
				// The cursor moves up by as many rows as the negative delta says, and stops at 0;
				// the key is still passed on unhandled.
				int delta = getScrollDelta(UP, 1);
				for (int i = 0; i > delta; i--) {
					if (cursor <= 0) {
						break;
					}
					cursor--;
				}
			}
			return false;
		} else if (keyCode == (UiUtil.mirrored ? RIGHT : LEFT)) {
			Z7Socrates.getInstance().mainCanvas.movePrevious();
		} else if (keyCode == (UiUtil.mirrored ? LEFT : RIGHT)) {
			Z7Socrates.getInstance().mainCanvas.fireLeftSoftKey();
		}
		return true;
	}

	private void showAttachments() {
		attachments = messageInfo.getAttachmentList();
		int size = attachments.size();
		// The form is built only once and reused on later visits, so its list keeps the last
		// selection.
		if (size > 0 && attachmentForm == null) {
			attachmentNames = new String[size];
			String[] attachmentSizes = new String[size];
			for (int i = 0; i < size; i++) {
				SyncItem attachment = new SyncItem(((IntObjectMap) attachments
						.get(i)));
				SyncPartialData info = attachment.getAttachmentInfo();
				int allowed = info.getFullSize();
				int size2 = info.getEstSize();
				int m = (allowed > size2 ? allowed : size2);
				// Sizes are shown in whole kilobytes, rounded up when the remainder is over 512
				// and never below 1: 1536 bytes gives 1K, 1537 gives 2K and 300 gives 1K.
				int realSize = m / 1024 + ((m % 1024 > 512) ? 1 : 0);
				if (realSize == 0) {
					realSize = 1;
				}
				attachmentSizes[i] = String.valueOf(realSize) + "K";
				attachmentNames[i] = attachment.getFilename();
			}
			boolean[] checks = new boolean[size];
			// The first attachment is selected in advance; size is more than 0 here, so index 0
			// exists.
			checks[0] = true;

			attachmentForm = new TabbedItemForm(this);
			ChoiceItem attachmentsList;
			attachmentsList = new ChoiceItem(Localizer.getString("attachmentList"),
					attachmentNames, attachmentSizes, checks, attachmentForm
							.fireLeftSoftKey(), 1);
			attachmentForm.setTitle(Localizer.getString("attachmentList"));
			attachmentForm.setItem(1, attachmentsList);
			attachmentForm.addCommand(backCommand);
			attachmentForm.addCommand(downloadAttachmentCommand);
			attachmentForm.setCommandListener(this);
		}
		Z7Socrates.showDisplayable(attachmentForm);
	}

	/**
	 * Takes the chosen directory path, remembers it in the app settings if it changed, and then
	 * starts saving the attachment selected in the form.
	 */
	public final void dialPhone(String selectedPath) {
		if (!selectedPath.equals(Z7Socrates.appConfig.lastPath)) {
			Z7Socrates.appConfig.lastPath = selectedPath;
			Z7Socrates.getInstance().getStore().saveSettings(Z7Socrates.appConfig);
		}
		// The URL ends with the selected path as given, and the file name is appended straight
		// after it, so the path is expected to end with a separator.
		targetDirUrl = new StringBuffer().append("file:///").
			append(selectedPath).toString();
		// The transfer object is created once per viewer and reused for later saves.
		if (attachmentSaver == null) {
			attachmentSaver = new AttachmentTransfer(message, attachmentForm);
		}
		ChoiceItem attachmentList = (ChoiceItem) attachmentForm
				.getItemById(1);
		int selectedIndex = attachmentList.getSelectedIndex();
		selectedAttachment = new SyncItem(((IntObjectMap) attachments
				.get(selectedIndex)));

		// Space is checked before any file is opened, against the larger of the full and estimated
		// sizes.
		if (!hasEnoughSpace()) {
			return;
		}
		try {
			targetFile = FileUtil.openConnection(new StringBuffer()
					.append(targetDirUrl).append(baseName(selectedAttachment.getFilename())).toString());
		} catch (SecurityException se) {
			showDialog(new MessageDialog(Localizer
					.getString("notAllowedtoRead"),
					1024));
			return;
		} catch (IOException e) {
			showDialog(new MessageDialog(Localizer
					.getString("cannotDownload"), 1024));
			return;
		}
		try {
			// An existing file is not touched until the user answers the overwrite dialog;
			// scrollOffset 1 routes that answer in handleCommand.
			if (targetFile.exists()) {
				scrollOffset = 1;
				MessageDialog confirmationDialog = new MessageDialog(Localizer
						.getString("overwriteFile"),
						32);
				showDialog(confirmationDialog);
				confirmationDialog.fallbackListener = this;
				return;
			} else {
				targetFile.create();
				attachmentSaver.openAttachment(selectedAttachment, targetFile);
				attachmentSaver.start();
				return;
			}
		} catch (IOException e) {
			showDialog(new MessageDialog(Localizer
					.getString("cannotDownload"), 1024));
			return;
		}
	}

	/**
	 * Needs directoryPicker and selectedAttachment to be set. On shortage it goes back to the
	 * attachment form and shows a notice, so callers only need to return.
	 */
	private boolean hasEnoughSpace() {
		int available = directoryPicker.availableSize;
		SyncPartialData info = selectedAttachment.getAttachmentInfo();
		int allowed = info.getFullSize();
		int size = info.getEstSize();
		int m = (allowed > size ? allowed : size);
		log.debug("Available size: " + available);
		log.debug("Max size of est and full sizes: " + m);
		if (m > available) {
			Z7Socrates.showDisplayable(attachmentForm);
			MessageDialog noSpaceDialog = new MessageDialog(Localizer
					.getString("noEnoughSpace"), 1024);
			showDialog(noSpaceDialog);
			return false;
		}
		return true;
	}

	public final void perform() throws Exception {
		MessageDialog pleaseWait = new MessageDialog(Localizer.getString("pleaseWait"),
				this);
		showDialog(pleaseWait);
		downloadState.token = Z7Socrates.nextId();
		// The message's toList and ccList are used here as parallel lists of cached page ids and
		// page versions, one entry per chunk.
		ObjectList tmpList = message.toList;
		ObjectList tmpListSizes = message.ccList;
		if (!Z7Socrates.getInstance().sessionManager.connect()) {
			return;
		}
		// Missing or mismatched lists are replaced with empty ones and the first chunk is
		// downloaded.
		if (tmpList == null || tmpListSizes == null || tmpList.size() != tmpListSizes.size()) {
			tmpList = new ObjectList();
			tmpListSizes = new ObjectList();
			message.setToList(tmpList);
			message.setCcList(tmpListSizes);
			message.isSelected = true;
			downloadCurrentChunk();
			return;
		}

		if (this.chunkIndex < tmpList.size()) {
			DataStore store = Z7Socrates.getInstance().getStore();
			Integer key = (Integer) (tmpList.get(this.chunkIndex));
			long pageVersion = ((Long) (tmpListSizes
					.get(this.chunkIndex))).longValue();
			// A key of 0 or less, or a page that reads back as null, counts as not cached, and
			// that chunk is fetched again.
			if (key.intValue() > 0) {
				byte[] chunk = store.readPage(key.intValue(), pageVersion);
				if (chunk != null) {
					this.downloadState.state = 4;
					// appending the text
					clearDialogs();
					this.chunkIndex++;
					this.appendChunkText(chunk);
					return;
				}
			}
		}
		downloadCurrentChunk();
	}

	/**
	 * Removes the trailing read-more line and its newline from the current text, appends the
	 * decoded chunk, and adds the read-more line back while more remains.
	 */
	private void appendChunkText(byte[] chunk) {
		String str = bytesToString(chunk);
		StringBuffer builder = removeMatchingCommand();
		builder.delete(builder.length() - Localizer.getString("readMore").length()
				- 1, builder.length());
		builder.append(str);
		// Example: estimatedLength 2000 and fullSize 12000; after the first chunk 2000 + 5120 =
		// 7120 is below 12000 and the line is kept; after the second, 12240 is not, so it is
		// dropped.
		if (this.fullSize > this.estimatedLength + this.chunkIndex 
				* 5120) {
			builder.append("\n").append(Localizer.getString("readMore"));
		}
		setText(builder.toString(), true);
		clearDialogs();
		this.repaint();
	}

	// decodes little-endian two-byte characters
	private static String bytesToString(byte[] bytes) {
		// An odd trailing byte is ignored, since only length / 2 characters are decoded, low byte
		// first.
		char[] strBytes = new char[bytes.length / 2];
		for (int i = 0; i < strBytes.length; i++) {
			int currentIndex = 2 * i;
			strBytes[i] = (char) ((0xFF & bytes[currentIndex])
					+ ((0xFF & bytes[currentIndex + 1]) << 8));
		}
		return new String(strBytes);
	}

	public final void handle(Object obj) {
		log.debug("result:" + obj);
	}

	/**
	 * Marks the task as cancelled and removes its scheduled run by the token that perform gave it.
	 */
	public final void cancel() {
		this.downloadState.state = 3;
		TaskScheduler.getInstance().cancel(this.downloadState.token);
	}

	public final StateHolder getResult() {
		return this.downloadState;
	}

	public final int getStatus() {
		return this.account.accountId;
	}

	/**
	 * Only an activation value of 8 starts a body download, and each time it does so with a fresh
	 * state holder.
	 */
	public final void onActivated(int duration) {
		if (duration == 8) {
			this.downloadState = new StateHolder();
			TaskScheduler.getInstance().schedule(this);
		}
	}

	private void downloadCurrentChunk() {
		if (this.chunkDownloader == null) {
			chunkDownloader = account.getPingService().createListener(
					(short) 256,
					(byte) account.accountId, account.pingSender);
			chunkDownloader.addObserver(this);
			this.downloadRequest = new IntObjectMap();
			int[] flags = new int[1];
			// The server item id is looked up from the message key and put in the request together
			// with the full and estimated body sizes.
			account.connection.getSyncMap().getItemId(
					message.getKey(), flags);
			this.downloadRequest.put(ResourceCodes.gammaCode1, new Integer(flags[0]));
			SyncPartialData info = messageInfo.getBodyInfo();
			downloadRequest.put(ResourceCodes.gammaCode50, new Integer(info
					.getFullSize()));
			downloadRequest.put(ResourceCodes.gammaCode56, new Integer(info
					.getEstSize()));
		}
		// Each request asks for 5120 bytes starting after the stored body and the chunks already
		// appended: chunk 2 of a 2000-byte body starts at 12240.
		int slice = this.estimatedLength + this.chunkIndex 
			* 5120;
		TagConstant error = this.chunkDownloader.sendRequest(
				this.downloadRequest, slice,
				5120);
		if (TagConstant.isFlagged(error)) {
			showDialog(new MessageDialog(Localizer.getString("downloadFailed"),
					1024));
		}
	}

	/**
	 * Drops any directory part before the last '/' or '\\', so "dir\\a.txt" gives "a.txt"; null is
	 * returned as is.
	 */
	private static String baseName(String fileName) {
		if (fileName == null) {
			return fileName;
		}
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(slash + 1);
	}

	/**
	 * Inserts "(nr)" before the last dot, or at the end if there is none: "a.pdf" with 1 gives
	 * "a(1).pdf" and "readme" with 2 gives "readme(2)".
	 */
	private static String numberedFileName(String fileName, int nr) {
		int ext = fileName.lastIndexOf('.');
		if (ext < 0) {
			ext = fileName.length();
		}
		String namedFile = new StringBuffer().append(
				fileName.substring(0, ext)).append("(").append(nr).append(
				")").append(fileName.substring(ext)).toString();
		return namedFile;
	}

	/**
	 * Called when a chunk request fails. With account status 4 the task is queued for retry with
	 * state 0; otherwise the state is 3 and the error code's localized text is shown.
	 */
	public final void onPacketReceived(ClientException error) {
		log.error("chunkDownloadFailed:" + error);
		//retry for temp errors
		if(this.account.status == 4) {
			log.debug("ChunkDownload added to retriables");
			this.downloadState.state = 0;
			TaskScheduler.getInstance().addRetry(this);
		} else {
			this.downloadState.state = 3;
			showDialog(new MessageDialog(Localizer.getString(error.code),
					1024));
		}
		
	}

	public final void onDataReceived(int code, byte[] body, boolean complete) {
		log.debug("chunkDownloaded");
		int pageId = 0;
		long pageVersion = 0L;
		try {
			DataStore store = Z7Socrates.getInstance().getStore();

			// If the write fails, pageId and pageVersion stay 0 and are still recorded. perform
			// treats a key of 0 or less as not cached, so that chunk is downloaded again on the
			// next run.
			pageId = store.writePage(body, 0, body.length);
			pageVersion = store.pageVersion;
		} catch (RecordStoreFullException e) {
			log.errorWithCause("MessageViewer", e);
			clearDialogs();
		} catch (IOException e) {
			log.errorWithCause("MessageViewer", e);
			clearDialogs();
		} finally {
			this.downloadState.state = 4;
		}
		ObjectList tmpIds = message.toList;
		ObjectList tmpListSizes = message.ccList;
		// A retried chunk overwrites its slot, and a new one is appended, so both lists stay the
		// same length and stay in chunk order.
		if (this.chunkIndex < tmpIds.size()) {
			tmpIds.set(this.chunkIndex, new Integer(pageId));
			tmpListSizes.set(this.chunkIndex, new Long(
					pageVersion));
		} else {
			tmpIds.add(new Integer(pageId));
			tmpListSizes.add(new Long(pageVersion));
		}
		this.chunkIndex++;
		// The updated page lists are saved with the message before the text is shown, so a later
		// perform can read cached chunks.
		account.getMailStore().updateMessage(message);
		this.appendChunkText(body);
	}

	public final void onError() {
		log.debug("downloadCancelFailed");
		clearDialogs();
	}

	public final void onDisconnect() {
		log.debug("downloadCanceled");
		clearDialogs();
	}

	/**
	 * Shows the localized text for the error code carried by the failed request.
	 */
	public final void onPacketSent(ClientException error) {
		log.debug("infoDownloadFailed");
		showDialog(new MessageDialog(Localizer.getString(error.code),
				1024));
	}

	public final void onConnect() {
		log.debug("infoDownloaded");
	}
}
