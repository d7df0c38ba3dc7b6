/*
 * Drives a contacts screen that lists recent contacts, searches the local PIM address book and
 * every connected account offering service 261, and acts on a chosen contact: details, compose,
 * call, SMS or saving to PIM. A search starts in commandAction and is queued with the task
 * scheduler, which runs perform. perform registers this object as the content handler and sends
 * one request per eligible account; replies come back through handleUpdate and the
 * ResponseCallback methods, which merge them with appendSorted and count down pendingRequests
 * until the list is redrawn. refresh rebuilds mainScreen from mode and results on every call,
 * replacing searchField and resultsList. Contacts are either PIM Contact objects or IntObjectMap
 * field maps, and most helpers branch on which one they get.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pim.Contact;

/**
 * Contact search and review screen
 */
public final class ContactSearchScreen implements CommandListener, ResponseCallback, StreamHandler, UiCommands,
  Listener, Task
{
	private LogCanvas log = LogCanvas.getInstance();
	/**
	 * Screen this one was opened from. When it is a ComposeScreen the list allows several checked
	 * entries and the add-contacts command appends to it; it is also the target for Back when
	 * returning is set.
	 */
	private Displayable previousScreen;
	private Z7Socrates midlet;
	/**
	 * -1 means no list entry is remembered; onEvent compares it with the current focus to decide
	 * whether to restore the search commands.
	 */
	private int savedListIndex = -1;

	/**
	 * Replaced by a new form on every refresh, so an instance obtained earlier no longer receives
	 * updates.
	 */
	public TabbedItemForm mainScreen;
	/**
	 * detailScreen is built by showContactDetails; choiceScreen is built by showChooser and set
	 * back to null by most of the OK and Cancel handling for it.
	 */
	private TabbedItemForm detailScreen, choiceScreen;
	/**
	 * The command that opened the chooser, read when OK is pressed to decide what to do with the
	 * choice.
	 */
	private Command pendingCommand;
	private ChoiceItem resultsList;
	private EditableField searchField;
	/**
	 * Parallel to results as of the last refresh; the flags array is handed to the ChoiceItem,
	 * which tracks checked entries in it.
	 */
	private String[] displayNames;
	private boolean[] selectedFlags;
	/**
	 * In mode 1 this is the store's recent-contacts list; in mode 0 it is the search results,
	 * which appendSorted caps at 25 entries.
	 */
	private ObjectList results;
	/**
	 * Replies still awaited for the current search; perform explains the extra count it holds
	 * while requests are being sent.
	 */
	private int pendingRequests;
	/**
	 * Both are filled only by loadSelectedContact and loadSelectedContacts, and each entry is
	 * either a PIM Contact or an IntObjectMap.
	 */
	private Object selectedContact;
	private Object[] selectedContacts;
	/**
	 * Set by restoreListIndex. refresh then hands its commands to previousScreen instead of
	 * displaying its own form, and Exit replaces Cancel.
	 */
	private boolean returning = false;
	/**
	 * Reads the standard system property that a PIM-capable MIDP device defines; without it,
	 * saving to PIM and the local search are skipped.
	 */
	private boolean pimSupported;
	/**
	 * 1 shows the search field above recent contacts; 0 shows search results. The constructor
	 * starts in 1.
	 */
	public int mode;

	/**
	 * One holder per search. Its state is 2 while replies are awaited, 3 once the user has
	 * cancelled or left with a result, and 4 just before handle drops it. It is null between
	 * searches.
	 */
	private StateHolder searchState;
	/**
	 * Lets onError restart a failed search only once; cancel and handle clear it.
	 */
	private boolean searchRetried = false;

	/**
	 * Builds no UI; nothing exists until refresh runs, either directly or through setSearchText or
	 * restoreListIndex.
	 */
	public ContactSearchScreen(Displayable previousScreen)
	{
		this.previousScreen = previousScreen;
		mode = 1;
		midlet = Z7Socrates.getInstance();
		pimSupported = System.getProperty("microedition.pim.version") != null;
	}

	private static void showAlert(String text, int type, Task postTask)
	{
		CommandCanvas.showDialog(new MessageDialog(text, type, postTask));
	}

	private static void clearAlert()
	{
		CommandCanvas.clearDialogs();
	}

	/** Every connector's answer is in: no more results are listened for, and the list is shown. */
	private void finishSearch()
	{
		// deregister the listening for results from connectors
		midlet.messageBus.putDefaultContentHandler((byte)0, (short)261, null);
		// handle ignores its argument: it sets the state to 4, drops searchState and clears the
		// retry flag before the list is redrawn.
		handle(TagConstant.zeroValue);
		clearAlert();
		refresh();
	}

	/**
	 * returning is set before refresh so that refresh keeps the old form's heightOverride and
	 * passes commands to previousScreen. panelIndex is written afterwards and replaces whatever
	 * value refresh carried over.
	 */
	public final void restoreListIndex(int panelIndex)
	{
		returning = true;
		refresh();
		mainScreen.heightOverride = panelIndex;
	}

	/**
	 * Dispatches on the source: the main form or an embedding MessageListScreen, then the detail
	 * form, the chooser and the SMS text box. Inside each branch the command is matched by
	 * identity against the shared UiCommands instances.
	 */
	public final void commandAction(Command command, Displayable source)
	{

		if (source == mainScreen || source instanceof MessageListScreen)
		{

			if (command == searchCommand)
			{
				// search for the currently set search field content 
				if (searchField.label != null)
				{
					// Trimming is done in place, so the query that perform later sends has no
					// surrounding spaces.
					searchField.label = searchField.label.trim();
				}

				if (searchField.label == null || searchField.label.length() == 0)
				{
					mainScreen.selectItem(0);
					showAlert(Localizer.getString("searchQueryMissing"),
							256, null);
					return;
				}
				// A fresh empty list, because perform's PIM search fills it directly and
				// appendSorted merges network replies into it.
				results = new ObjectList();

				// Each search gets a new token, which perform passes with every request it sends.
				searchState = new StateHolder();
				searchState.token = Z7Socrates.nextId();

				// The search is only queued here; perform runs later through the scheduler, and
				// onError finds the queued task by its message to cancel and retry it.
				showAlert(Localizer.getString("searchAll"),
						128, this);
				// move through a scheduler
				TaskScheduler.getInstance().schedule(this);

			}
			else if (command == exitCommand)
			{
				// the search screen is shown as an embedded component of a
				// list: delegate
				if (source instanceof MessageListScreen)
				{
					MessageListScreen mb = (MessageListScreen)source;
					mb.commandAction(command, source);
				}
			}
			else if (command == cancelCommand)
			{
				Z7Socrates.showDisplayable(mainScreen.displayable);
			}
			else if (command == backCommand)
			{
				// go back to recently added
				mode = 1;
				// Dropping the list and the detail form makes refresh rebuild the recent-contacts
				// view, and mode 1 replaces results with the store's list.
				resultsList = null;
				detailScreen = null;
				refresh();
			}
			else if (command == addContactsCommand)
			{
				// Marks any running search as abandoned before its result is used.
				if (searchState != null)
					searchState.state = 3;
				// append the email addresses of the selected contacts to the
				// compose panel
				loadSelectedContact();
				// When no entry is checked the array is empty, and the focused contact's addresses
				// are used instead.
				loadSelectedContacts();
				if (previousScreen instanceof ComposeScreen)
				{
					// collect emails of selected contact
					String[] emails = (selectedContacts.length == 0 ? extractEmails(selectedContact)
							: collectEmails(selectedContacts));

					// The chooser appears when there are more addresses than contacts. For
					// example, 2 checked contacts with 3 addresses open the chooser, while 2 with
					// 2 are appended directly; a single focused contact counts as 1.
					if (emails.length > (selectedContacts.length == 0 ? 1 : selectedContacts.length))
					{
						showChooser(emails, source, command);
					}
					else
					{
						if (emails.length != 0)
						{
							ComposeScreen c = (ComposeScreen)previousScreen;

							c.appendRecipients(emails);
							// Only checked contacts go to recents; with none checked this adds
							// nothing.
							addAllToRecents(selectedContacts);
							Z7Socrates.showDisplayable(previousScreen);
						}
						else
						{
							CommandCanvas
									.showDialog(new MessageDialog(
											Localizer.getString("noEmail"),
											1024));
						}
					}
				}
				else
				{
					log.error("The back destination is not a composer.");
				}
			}
			else if (command == detailCommand)
			{
				loadSelectedContact();
				showContactDetails();
			}
			else if (command == savePimCommand)
			{
				loadSelectedContact();

				// Only field-map results are saved; a PIM Contact is already in the device address
				// book.
				if (!(selectedContact instanceof Contact))
				{
					// The save runs off the command-handling thread. A result of 0 means saved, 1
					// means already present, and any other value means failure.
					new Thread(new Runnable()
					{
						public final void run()
						{
							// The anonymous class reaches the enclosing screen's state through
							// these static accessors.
							int result = PimContactStore.getInstance().saveContact(
									(IntObjectMap)getSelectedContact(ContactSearchScreen.this));
							String text;
							int type;

							if (result == 0)
							{
								text = Localizer.getString("contactSaved");
								type = 256;
							}
							else if (result == 1)
							{
								text = Localizer.getString("contactAreadyInPim");
								type = 256;
							}
							else
							{
								text = Localizer.getString("contactSaveFailed");
								type = 1024;
							}
							showAlertFor(ContactSearchScreen.this, text, type, null);
						}
					}).start();
				}
				else
				{
					showAlert(Localizer.getString("contactAreadyInPim"),
							256, null);
				}
			}
			else if (command == sendToCommand)
			{
				if (searchState != null)
					searchState.state = 3;
				// this is a send command. Start a new compose panel addressed to
				// the selected contact's emails
				loadSelectedContact();
				loadSelectedContacts();

				// More than one address opens the chooser and records only the checked contacts in
				// recents; exactly one address records the focused contact and goes straight to a
				// composer.
				String[] emails = (selectedContacts.length == 0 ? extractEmails(selectedContact)
						: collectEmails(selectedContacts));

				if (emails == null || emails.length == 0)
				{
					CommandCanvas.showDialog(new MessageDialog(Localizer
							.getString("noEmail"), 256));
					log.info("No email for the contacts");
					return;
				}

				if (emails.length > 1)
				{
					addAllToRecents(selectedContacts);
					showChooser(emails, source, command);
				}
				else
				{
					TabbedItemForm composer;
					// send the addresses directly
					addToRecents(selectedContact);

					DataStore store = Z7Socrates.getInstance().getStore();

					// With more than one account, an AccountChooserScreen is shown holding the
					// recipients; otherwise a composer is opened on the current account's mail
					// store.
					if (store != null && store.getAccounts().size() > 1)
					{
						AccountChooserScreen accountChooser = new AccountChooserScreen(store, Z7Socrates
								.getInstance());
						composer = accountChooser;
						accountChooser.recipients = emails;
					}
					else
					{
						ComposeScreen c = new ComposeScreen(null, Z7Socrates
								.getInstance().appState.getCurrentAccount().getMailStore());
						composer = c;

						c.appendRecipients(emails);
					}
					Z7Socrates.showDisplayable(composer);

				}
			}
			else if (command == callCommand)
			{
				loadSelectedContact();

				// All numbers of any type are considered here, and the chooser opens when there is
				// more than one.
				String[] phones = extractPhones(selectedContact, null);

				if (phones == null || phones.length == 0)
				{
					CommandCanvas
							.showDialog(new MessageDialog(Localizer.getString("noPhone"),
									256));
					log.info("No phone for the contact");
					return;
				}

				if (phones.length > 1)
				{
					// the element has more than one phone. Ask the user
					showChooser(phones, source, command);
				}
				else
				{
					try
					{
						addToRecents(selectedContact);

						// MIDP platformRequest throws ConnectionNotFoundException when the device
						// cannot handle the tel: URL. resumeRequest runs after either outcome.
						midlet.platformRequest("tel:" + LineIndex.normalizeNumber(phones[0]));
						log.info("calling to tel:" + phones[0]);
					}
					catch (ConnectionNotFoundException e)
					{
						showAlert(Localizer.getString("cannotCallNumber"),
								1024, null);
					}
					midlet.resumeRequest();
				}
			}
			else if (command == smsCommand)
			{
				loadSelectedContact();
				// list only the cell phones
				String[] phones = extractPhones(selectedContact, "CELL");

				// Only numbers whose label list contains CELL are offered for a text message.
				if (phones.length > 1)
				{
					// show all cells
					showChooser(phones, source, command);
				}
				else
				{
					// The normalized number becomes the text box title and later the SMS
					// destination.
					showTextBox(LineIndex.normalizeNumber(phones[0]));
				}
			}
		}
		else if (source == detailScreen)
		{
			// used from details screen
			if (command == backCommand)
			{
				// When returning, Back leaves to the screen that embeds this one.
				Z7Socrates.showDisplayable(returning ? previousScreen : detailScreen.displayable);
			}
			else if (command == sendToCommand)
			{
				ImageLabelItem label = (ImageLabelItem)detailScreen.getSelectedItem();
				ComposeScreen composer = (previousScreen instanceof ComposeScreen ? (ComposeScreen)previousScreen
						: null);
				String[] emails = null;

				// Items built by showContactDetails carry the caption first and the value second.
				// A caption beginning with the localized email word means the value is the one
				// address to use; any other item falls back to all of the contact's addresses.
				if (label.label2.startsWith(Localizer.getString("email")))
				{
					// 1 email selected
					emails = new String[]
					{ label.label };
				}
				else
				{
					emails = extractEmails(selectedContact);

					if (emails.length > 1)
					{
						// more than one email address
						addToRecents(selectedContact);

						showChooser(emails, source, command);
						return; // wait for the chooser
					}
				}

				addToRecents(selectedContact);

				if (composer != null)
				{
					// send the addresses directly
					composer.appendRecipients(emails);
					Z7Socrates.showDisplayable(composer);
				}
				else
				{
					// ask the user to set an identity
					DataStore store = Z7Socrates.getInstance().getStore();

					if (store != null && store.getAccounts().size() > 1)
					{
						AccountChooserScreen chooser = new AccountChooserScreen(store, Z7Socrates
								.getInstance());
						chooser.recipients = emails;
						Z7Socrates.showDisplayable(chooser);
					}
					else
					{
						composer = new ComposeScreen(null, Z7Socrates.getInstance().appState
								.getCurrentAccount().getMailStore());
						composer.appendRecipients(emails);
						Z7Socrates.showDisplayable(composer);
					}
				}
			}
			else if (command == callCommand)
			{
				ImageLabelItem label = (ImageLabelItem)detailScreen.getSelectedItem();
				Widget item = label;
				boolean callItem = false;
				String phoneNumber = null;

				// The caption is upper-cased and tested against HOME, WORK, CELL and the localized
				// phone caption. A match dials the item's own value; any other item falls back to
				// the contact's numbers, as in the main list.
				String pn = label.label2.toUpperCase();

				if (pn.startsWith("HOME".toUpperCase()) || pn.startsWith("WORK".toUpperCase())
						|| pn.startsWith("CELL".toUpperCase())
						|| pn.startsWith(Localizer.getString("contactPhone").toUpperCase()))
				{
					callItem = true;
					phoneNumber = item.label;
				}
				else
				{
					String[] phones = extractPhones(selectedContact, null);
					if (phones == null)
					{
						CommandCanvas.showDialog(new MessageDialog(Localizer
								.getString("cannotCallNumber"), 1024));
					}
					else
					{
						if (phones.length > 1)
						{
							// more than one phone number
							showChooser(phones, source, command);
						}
						else
						{
							try
							{
								addToRecents(selectedContact);

								midlet.platformRequest("tel:" + LineIndex.normalizeNumber(phones[0]));
								log.info("calling to tel:" + phones[0]);
							}
							catch (ConnectionNotFoundException e)
							{
								CommandCanvas.showDialog(new MessageDialog(Localizer
										.getString("cannotCallNumber"), 1024));
							}
						}
					}
				}
				// Reached only for a phone item, so exactly one number is dialled without a
				// chooser.
				if (callItem)
				{
					// the selected item is a phone number: call it
					try
					{
						addToRecents(selectedContact);

						midlet.platformRequest("tel:" + LineIndex.normalizeNumber(phoneNumber));
						log.info("calling to PN tel:" + phoneNumber);
					}
					catch (ConnectionNotFoundException e)
					{
						CommandCanvas.showDialog(new MessageDialog(Localizer
								.getString("cannotCallNumber"), 1024));
					}
				}
				midlet.resumeRequest();
			}
			else if (command == smsCommand)
			{
				ImageLabelItem label = (ImageLabelItem)detailScreen.getSelectedItem();
				Widget item = label;

				String phoneNumber = null;
				boolean found = false;

				// A caption beginning with the localized cell word supplies the number directly;
				// otherwise the contact's cell numbers are used.
				if (label.label2.startsWith(Localizer.getString("cell")))
				{
					found = true;
					phoneNumber = item.label;
				}
				if (!found)
				{
					// list only the cell phones
					String[] phones = extractPhones(selectedContact, "CELL");

					if (phones.length > 1)
					{
						// show all cells
						showChooser(phones, source, command);
						return;
					}
					else
					{
						phoneNumber = phones[0];
					}
				}
				showTextBox(LineIndex.normalizeNumber(phoneNumber));

			}
		}
		else if (source == choiceScreen)
		{
			// showChooser always places its ChoiceItem at index 0.
			ChoiceItem ci = (ChoiceItem)choiceScreen.getItemById(0);
			if (command == okCommand)
			{
				// Adding contacts appends to the existing composer in previousScreen; sending
				// opens a new composer on the current account.
				if (pendingCommand == addContactsCommand || pendingCommand == sendToCommand)
				{
					ComposeScreen composer = null;
					// open the composer
					if (pendingCommand == addContactsCommand)
					{
						composer = ((ComposeScreen)previousScreen);
					}
					else
					{
						composer = new ComposeScreen(null, Z7Socrates
								.getInstance().appState.getCurrentAccount().getMailStore());
						// update the returning destination
						composer.displayable = choiceScreen.displayable;
					}
					// A null result means nothing was checked, so the focused entry alone is used.
					String[] selections = ci.getSelectedItems();

					if (selections == null)
					{
						// nothing selected: fall back to the focused entry
						selections = new String[1];
						selections[0] = ci.getFocusedLabel();
					}
					// From here the chooser is reached only through the shown composer.
					composer.appendRecipients(selections);
					Z7Socrates.showDisplayable(composer);
					// destroy the dialog
					choiceScreen = null;
				}
				else if (pendingCommand == callCommand)
				{
					// call the chosen phone number
					String phoneNumber = ci.getSelectedLabel();

					if (phoneNumber == null)
					{
						// nothing selected: fall back to the focused entry
						phoneNumber = ci.getFocusedLabel();
					}
					try
					{
						midlet.platformRequest("tel:" + LineIndex.normalizeNumber(phoneNumber));
					}
					catch (ConnectionNotFoundException e)
					{
						CommandCanvas.showDialog(new MessageDialog(Localizer
								.getString("cannotCallNumber"), 1024));
					}
					midlet.resumeRequest();

				}
				else if (pendingCommand == smsCommand)
				{
					// text the chosen phone number
					String phoneNumber = ci.getSelectedLabel();

					if (phoneNumber == null)
					{
						// nothing selected: fall back to the focused entry
						phoneNumber = ci.getFocusedLabel();
					}
					showTextBox(LineIndex.normalizeNumber(phoneNumber));

				}

			}
			else if (command == cancelCommand)
			{
				// Returns to the displayable the chooser was built with, then forgets the chooser.
				Z7Socrates.showDisplayable(choiceScreen.displayable);
				choiceScreen = null;

			}
		}
		else if (source == inputBox)
		{
			// Only the send command sends. Send and exit both return to the screen that was
			// current before the box opened and drop the box.
			if (command == sendCommand)
			{
				final String input = inputBox.getString();

				new Thread(new Runnable()
				{
					private final String text = input;

					public final void run()
					{
						CommonUtils.sendSms(getInputTitle(ContactSearchScreen.this), text);
					}
				}).start();
			}

			// returnScreen was captured by showTextBox before the box was shown.
			Z7Socrates.showDisplayable(returnScreen);
			inputBox = null;
		}
	}

	private static String[] extractEmails(Object c)
	{
		if (c instanceof IntObjectMap)
		{
			IntObjectMap cm = (IntObjectMap)c;

			ObjectList emails = cm.getObjectList(5);

			if (emails == null)
				return new String[0];

			// Integer division drops an unpaired trailing entry.
			int count = emails.size() / 2;
			Vector v = new Vector();
			for (int i = 0; i < count; i++)
			{
				// skip the label
				if (emails.get(i * 2 + 1) != null && ((String)emails.get(i * 2 + 1)).length() > 5)
					v.addElement((String)emails.get(i * 2 + 1));
			}
			String[] result = new String[v.size()];
			for (int i = 0; i < v.size(); i++)
			{
				result[i] = (String)v.elementAt(i);
			}
			return result;
		}
		else
		{
			String[] emails = PimContactStore.getInstance().getEmails(c);

			return (emails != null ? emails : new String[0]);
		}
	}

	/**
	 * For a field map, key 4 holds label and number pairs, where each label is a map whose key 0
	 * list holds type strings. Given [{0:[HOME]},"111",{0:[CELL]},"222"], type "CELL" gives
	 * ["222"] and a null type gives ["111","222"]. Callers must check for both null and empty
	 * results.
	 */
	private String[] extractPhones(Object c, String type)
	{
		if (c instanceof IntObjectMap)
		{
			IntObjectMap cm = (IntObjectMap)c;
			ObjectList phones = cm.getObjectList(4);

			if (phones == null)
				return new String[0];

			int count = phones.size() / 2;
			Vector v = new Vector();
			if (type != null && type.length() > 0)
			{
				for (int i = 0; i < count; i++)
				{
					// skip the label
					if (phones.get(i * 2 + 1) != null
							&& ((String)phones.get(i * 2 + 1)).length() > 0)
					{
						// The label entry is a map, and it must contain the requested type in its
						// key 0 list.
						if (((IntObjectMap)phones.get(i * 2)).getObjectList(0).contains(type))
						{
							v.addElement((String)phones.get(i * 2 + 1));
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < count; i++)
				{
					// skip the label
					if (phones.get(i * 2 + 1) != null
							&& ((String)phones.get(i * 2 + 1)).length() > 0)
					{
						v.addElement((String)phones.get(i * 2 + 1));
					}
				}
			}
			// No matching number gives null here, but a missing key 4 or a null PIM answer gives
			// an empty array.
			int size = v.size();
			if (size == 0)
				return null;
			String[] result = new String[size];
			for (int i = 0; i < size; i++)
			{
				result[i] = (String)v.elementAt(i);
			}
			return result;
		}
		else
		{
			String[] phones = PimContactStore.getInstance().getPhones(c, phoneTypeFlag(type));
			return (phones != null ? phones : new String[0]);
		}
	}
	
	// PIM attribute flag for the given phone type
	private static int phoneTypeFlag(String type)
	{
		// "cell" in any letter case maps to 16; any other value, null or empty, maps to 0.
		if (type != null && type.length() != 0)
		{
			return type.toLowerCase().equals("cell") ? 16 : 0;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Addresses are concatenated in contact order, and duplicates are kept.
	 */
	private String[] collectEmails(Object[] c)
	{
		Vector emails = new Vector();

		for (int i = 0; i < c.length; i++)
		{
			String[] cemails = extractEmails(c[i]);

			for (int j = 0; j < cemails.length; j++)

			{
				emails.addElement(cemails[j]);
			}
		}
		String[] finalEmails = new String[emails.size()];
		for (int i = 0; i < finalEmails.length; i++)
		{
			finalEmails[i] = (String)emails.elementAt(i);
		}
		return finalEmails;
	}

	private void addAllToRecents(Object[] c)
	{
		for (int i = 0; i < c.length; i++)
		{
			addToRecents(c[i]);
		}
	}

	/**
	 * PIM contacts are converted to a field map first; any other object is cast, so only the two
	 * contact kinds may be passed.
	 */
	private void addToRecents(Object c)
	{
		IntObjectMap cm = null;

		if (c instanceof Contact)
		{
			cm = PimContactStore.getInstance().toFieldMap(c);
		}
		else
		{
			cm = (IntObjectMap)c;
		}
		midlet.getStore().addContact(cm);
	}

	/**
	 * The command is stored in pendingCommand so the OK handler knows what to do with the choice.
	 */
	private void showChooser(String[] list, Displayable source, Command command)
	{
		pendingCommand = command;
		// List type 2 is used for the email commands and 3 for calling; any other command, such as
		// SMS, keeps type 1 and an empty label.
		int listType = 1;
		String label = "";
		choiceScreen = new TabbedItemForm(source);

		if (command == sendToCommand || command == addContactsCommand)
		{
			listType = 2;
			label = Localizer.getString("chooseEmails");
		}
		else if (command == callCommand)
		{
			listType = 3;
			label = Localizer.getString("choosePhone");
		}
		boolean[] selectedValues = new boolean[list.length];
		ChoiceItem element = new ChoiceItem(label, list, selectedValues,
				source.getWidth(), listType);

		choiceScreen.setItem(0, element);

		choiceScreen.addCommand(okCommand);
		choiceScreen.addCommand(cancelCommand);

		choiceScreen.setCommandListener(this);

		Z7Socrates.showDisplayable(choiceScreen);
	}

	/**
	 * Before the first refresh there is no field, so the text is not kept.
	 */
	public final void setSearchText(String text)
	{
		if (searchField != null)
			searchField.label = text;
		refresh();
	}

	/**
	 * Rebuilds the whole form. It holds the search field at slot 0 in mode 1, the contact list at
	 * slot 3 or a single label at slot 1, and the narrow-search hint at slot 2 when mode 0 has at
	 * least 25 results.
	 */
	public final void refresh()
	{

		System.gc();
		int savedIdx = -1;
		if (returning && mainScreen != null)
		{
			// The old form's heightOverride survives the rebuild only when returning.
			savedIdx = mainScreen.heightOverride;
		}

		mainScreen = new TabbedItemForm(previousScreen);

		if (savedIdx != -1)
		{
			mainScreen.heightOverride = savedIdx;
		}

		mainScreen.setTitle(Localizer.getString("contacts"));

		mainScreen.keyRepeatEnabled = true;

		String listLabel = null;

		switch (mode)
		{

			case 1:
				{
					// The text typed so far is carried from the old field into the new one.
					String searchText = "";

					if (searchField != null)
					{
						searchText = searchField.label;
					}
					// show the search and list the Contact Manager "latest"
					searchField = new EditableField(mainScreen.fireLeftSoftKey(), Localizer
							.getString("searchContacts"), searchText, 2, 0, true);
					searchField.addCommand(searchCommand);

					// add the field in the main screen
					mainScreen.setItem(0, searchField);
					searchField.setListener(this);

					// Mode 1 always replaces results with the stored recent list, discarding
					// earlier search results.
					results = midlet.getStore().getContactList();
					listLabel = Localizer.getString("recentContacts");

					if (!returning)
					{
						mainScreen.addCommand(cancelCommand);
					}
					else
					{
						mainScreen.addCommand(exitCommand);
					}
					break;
				}
			case 0:
				if (results == null || results.size() == 0)
				{
					listLabel = Localizer.getString("noContacts");
				}
				else
				{
					log.debug("Showing results with " + results.size() + " contacts");
					listLabel = Localizer.getString("searchResults");
					// the search has been executed
					mainScreen.addCommand(detailCommand);
					// Call and SMS are offered based on the first result only; onEvent adjusts
					// them as the focus moves in mode 0.
					if (previousScreen == null || (!(previousScreen instanceof ComposeScreen)))
					{
						// composing doesn't need these commands
						if (pimSupported)
						{
							mainScreen.addCommand(savePimCommand);
						}
						mainScreen.addCommand(sendToCommand);

						String[] phones = extractPhones(results.get(0), null);
						String[] cells = extractPhones(results.get(0), "CELL");

						if (phones != null && phones.length > 0)
						{
							mainScreen.addCommand(callCommand);
						}
						if (cells != null && cells.length > 0)
						{
							mainScreen.addCommand(smsCommand);
						}
					}
				}
				mainScreen.addCommand(backCommand);
				break;
		}

		// hint to narrow the search when the result limit is reached
		if (mode == 0)
		{
			// 25 is the cap that appendSorted applies, so reaching it means more matches may
			// exist.
			if (results != null && results.size() >= 25)
			{
				ImageLabelItem narrowItem = new ImageLabelItem(mainScreen.fireLeftSoftKey(), null,
						Localizer.getString("narrowSearch"), null);
				// add the item
				mainScreen.setItem(2, narrowItem);
			}
		}

		// list the contacts, or a single label when there are none
		Widget combo = null;
		// The list goes to slot 3, leaving slot 2 free for the hint; the empty-label fallback uses
		// slot 1.
		int position = 1;

		if (results != null && results.size() >= 1)
		{
			displayNames = new String[results.size()];
			selectedFlags = new boolean[displayNames.length];

			for (int i = 0; i < displayNames.length; i++)
			{
				Object c = results.get(i);
				if (c instanceof Contact)
				{
					displayNames[i] = PimContactStore.getInstance().getDisplayName(results.get(i));
				}
				else
				{
					displayNames[i] = getDisplayName((IntObjectMap)results.get(i));
				}
			}

			if (previousScreen != null && previousScreen instanceof ComposeScreen)
			{
				// several recipients may be picked
				resultsList = new ChoiceItem(listLabel, displayNames, selectedFlags, mainScreen
						.fireLeftSoftKey(), 2);
			}
			else
			{
				// a single contact is picked
				resultsList = new ChoiceItem(listLabel, displayNames, selectedFlags, mainScreen
						.fireLeftSoftKey(), 3);

			}

			resultsList.setListener(this);

			// Recent contacts start with nothing selected, and search results start focused on the
			// first entry.
			if (mode != 0 || results.size() <= 0)
			{
				resultsList.setSelectedIndex(-1);
			}
			else
			{
				resultsList.focusIndex = 0;
			}

			// add item to the panel's form
			combo = resultsList;
			position = 3;

		}
		else
		{
			combo = new ImageLabelItem(mainScreen.fireLeftSoftKey(), null, listLabel, null);
		}

		// add the combo to the form
		mainScreen.setItem(position, combo);

		// A standalone screen shows its own form; an embedded one instead transfers its commands
		// to the previous CommandCanvas and repaints it.
		mainScreen.setCommandListener(this);

		// show the panel

		if (returning == false)
		{
			Z7Socrates.showDisplayable(mainScreen);
			mainScreen.repaint();
		}
		else if (previousScreen instanceof CommandCanvas)
		{
			// inform the list we are commanding now
			mainScreen.transferCommandsTo((CommandCanvas)previousScreen);
			((CommandCanvas)previousScreen).repaint();
		}

		System.gc();
	}

	/**
	 * Lists name parts, nickname, email addresses and phone numbers of the selected contact as
	 * caption and value items; a PIM contact is converted to a field map first.
	 */
	private void showContactDetails()
	{
		log.trace("showing contact: " + selectedContact);
		detailScreen = new TabbedItemForm(mainScreen);
		CommandCanvas.clearDialogs();

		detailScreen.addCommand(backCommand);

		int i = 0;
		int normalFont = detailScreen.fireLeftSoftKey();

		IntObjectMap contact = (selectedContact instanceof Contact ? PimContactStore.getInstance()
				.toFieldMap(selectedContact) : (IntObjectMap)selectedContact);

		// set the contact name as window label
		String displayName = getDisplayName(contact);

		detailScreen.setTitle(displayName);

		// show name information
		ObjectList x = contact.getObjectList(1);
		IntObjectMap nf = null;

		// Name parts come from the map at index 1 of key 1: the given name under key 1 and the
		// family name under key 0.
		if (x != null && x.size() > 1)
		{
			// the entry after the label holds the name fields
			nf = (IntObjectMap)x.get(1);

		}

		if (nf != null)
		{
			ImageLabelItem item2 = new ImageLabelItem(normalFont, Localizer.getString("givenName")
					+ ": ", nf.getString(1, ""), null);
			item2.hasListener = true;
			detailScreen.setItem(i++, item2);

			item2 = new ImageLabelItem(normalFont, Localizer.getString("familyName") + ": ", nf
					.getString(0, ""), null);
			item2.hasListener = true;
			detailScreen.setItem(i++, item2);
		}
		// The nickname sits at index 1 of key 3, after its label.
		x = contact.getObjectList(3);
		if (x != null)
		{
			// skip the label
			ImageLabelItem item2 = new ImageLabelItem(normalFont, Localizer.getString("nickName")
					+ ": ", (String)x.get(1), null);
			item2.hasListener = true;
			detailScreen.setItem(i++, item2);
		}

		// show all email addresses and all of the phone numbers
		if (contact.containsKey(5))
		{
			ObjectList emailsn = contact.getObjectList(5);
			// Remembers where the emails start, so focus can go to the first one shown.
			int slot = i;
			String emailLabel = Localizer.getString("email");

			//  display all emails
			for (int emailIdx = 0; emailIdx < emailsn.size(); emailIdx++)
			{
				// The pre-increment plus the loop's own increment advance by two per pass, reading
				// values at 1, 3, 5 and so on.
				String eml = (String)emailsn.get(++emailIdx);
				if (eml != null && eml.trim().length() != 0)
				{
					ImageLabelItem emailLabelItem = new ImageLabelItem(normalFont, emailLabel
							+ ": ", eml, null);
					emailLabelItem.hasListener = true;

					if (previousScreen == null || (!(previousScreen instanceof ComposeScreen)))
					{
						emailLabelItem.addCommand(sendToCommand);
					}
					detailScreen.setItem(i++, emailLabelItem);
				}
			}

			// Focus moves only if at least one non-blank address was added.
			if (slot < i)
			{
				detailScreen.selectItem(slot);
			}
		}

		if (contact.containsKey(4) == true)
		{
			ObjectList phones1 = contact.getObjectList(4);

			// per number: the labels entry, then the number
			for (int pIdx = 0; pIdx < phones1.size();)
			{
				// Each pass consumes one label map and one number, so blank numbers are skipped
				// without breaking the pairing.
				ObjectList labels1 = ((IntObjectMap)phones1.get(pIdx++)).getObjectList(0);

				String label2 = Localizer.getString("contactPhone");
				String pn = (String)phones1.get(pIdx++);

				// The first matching label wins in the order FAX, CELL, HOME, WORK; otherwise the
				// localized phone caption remains.
				if (pn == null || pn.trim().length() == 0)
				{
					continue;
				}

				// pick the label by preference: "FAX", "CELL", "HOME", "WORK"
				if (labels1.contains("FAX") == true)
				{
					label2 = "FAX";
				}
				else if (labels1.contains("CELL") == true)
				{
					label2 = "CELL";
				}
				else if (labels1.contains("HOME") == true)
				{
					label2 = "HOME";

				}
				else if (labels1.contains("WORK") == true)
				{
					label2 = "WORK";
				}

				// The caption is the localized text for the lower-cased label, for example "cell"
				// for CELL.
				ImageLabelItem phoneLabelItem = new ImageLabelItem(normalFont, Localizer
						.getString(label2.toLowerCase())
						+ ": ", pn, null);
				phoneLabelItem.hasListener = true;

				// Only cell numbers get SMS; every number can be called.
				if (labels1.contains("CELL") == true)
				{
					phoneLabelItem.addCommand(smsCommand);
				}

				phoneLabelItem.addCommand(callCommand);
				detailScreen.setItem(i++, phoneLabelItem);

			}
		}
		detailScreen.setCommandListener(this);

		Z7Socrates.showDisplayable(detailScreen);

	}

	// handling the search acknowledge
	public final void onResultWithCode(CompositeId senderMailAddress, Object message, byte code)
	{
		// Each acknowledgement counts as one reply. Code 16 sets the account's state to 2 and code
		// 26 sets it to 3, each with an alert naming the account through the {0} placeholder. Any
		// other code, on the last awaited reply, shows the results.
		pendingRequests--;
		Account originAccount = Z7Socrates.getInstance().getStore().findAccountByAddress(
				senderMailAddress);

		clearAlert();

		Hashtable p = new Hashtable();
		if (originAccount != null)
		{
			p.put("{0}", originAccount.accountName);
		}

		switch (code)
		{
			case 16:

				if (originAccount != null)
					originAccount.setConnectionState((byte)2);
				showAlert(Localizer.getFormatted("connectorUnavailable", p),
						1024, null);
				break;

			case 26:
				if (originAccount != null)
					originAccount.setConnectionState((byte)3);
				LogCanvas.getShared().warn("Destination host not found");
				CommandCanvas.showDialog(new MessageDialog(Localizer.getFormatted("connectorNotFound", p),
						1024));
				break;

			default:
				if (originAccount != null)
					originAccount.setConnectionState((byte)2);

				if (pendingRequests == 0)
				{
					mode = 0;
					refresh();
				}

		}
	}

	/**
	 * Only updates the sender account's connection state; the reply count is unchanged.
	 */
	public final void onResult(CompositeId senderMailAddress, Object message)
	{

		Account originAccount = Z7Socrates.getInstance().getStore().findAccountByAddress(
				senderMailAddress);

		if (originAccount != null)
		{
			originAccount.setConnectionState((byte)1);
		}
		log.debug("Contact MGR sendSucceeded");
	}

	/**
	 * On the first error while replies are awaited, a still-queued task is cancelled and the
	 * search restarts once with a fresh state and token. Later errors count as replies: with 2
	 * awaited, one error leaves 1 and a second finishes the search.
	 */
	public final void onError(CompositeId senderMailAddress, Object message)
	{
		if (searchRetried == false && searchState != null && searchState.state == 2)
		{

			Task t = TaskScheduler.getInstance().findTask(message);

			if (t == null)
			{
				return;
			}

			TaskScheduler.getInstance().cancel(message);

			// an error occurred while launching the search
			// reset the state and try again!
			searchState = new StateHolder();
			searchState.token = Z7Socrates.nextId();
			// reschedule 
			TaskScheduler.getInstance().schedule(this);
			searchRetried = true; // the search is retried only once
		}
		else if (searchState != null && searchState.state == 2 && --pendingRequests == 0)
		{
			// the failed request no longer counts: finish the search
			mode = 0;
			finishSearch();
		}
		log.warn("TimeOut:" + senderMailAddress);
	}

	// handling the search data
	public final TagConstant handleFetch(Object message, TransportHeader transportHeader,
			short streamId, short tag, InputStream in)
	{
		// Both handlers only log and return null.
		log.debug("Contact MGR received data");
		return null;
	}

	public final TagConstant handleStore(Object message, TransportHeader transportHeader,
			short streamId, short tag, InputStream in)
	{
		log.debug("Contact MGR received request");
		return null;
	}

	/**
	 * Replies that arrive outside state 2, after a cancel or a finished search, are acknowledged
	 * and ignored.
	 */
	public final TagConstant handleUpdate(Object message, TransportHeader transportHeader,
			short streamId, short tag, InputStream in)
	{
		log.debug("Contact MGR received response");

		if (searchState.state != 2)
		{
			return TagConstant.zeroValue;
		}
		// decode the response
		--pendingRequests;

		IntObjectMap res = null;
		try
		{
			// A decoding failure leaves res null, which is handled as an error reply but still
			// counts down.
			res = (IntObjectMap)Marshaller.deserialize(in);
		}
		catch (IOException ex)
		{
			log.errorWithCause("FAILED to decode response.", ex);
		}

		// A reply is a success when key 0 is absent; its contacts sit under etaCode200.
		if (res != null && res.get(0) == null)
		{
			log.debug("RES:" + res);

			// append results to any previous items
			mode = 0;
			ObjectList data;
			if ((res instanceof IntObjectMap)
					&& (data = (ObjectList)((IntObjectMap)res)
							.get(ResourceCodes.etaCode200)) != null
					&& data.size() > 0)
			{
				appendSorted(data);
			}

			if (pendingRequests == 0)
			{
				finishSearch();
			}
			return TagConstant.zeroValue;
		}
		else
		{
			if (res != null)
				log.error("Contact search Got error: " + res.get(0));
			else
				log.error("Contact search Got error: response is null");

			if (pendingRequests == 0)
			{
				finishSearch();
			}
			// Error replies return a different tag from successful ones.
			return TagConstant.category1Sub4;
		}
	}

	/**
	 * merges the received contacts into the results, sorted by display name,
	 * keeping at most 25 of them
	 */
	private void appendSorted(ObjectList data)
	{
		// Results from a cancelled search are dropped.
		log.debug("appendSorted()");

		if (searchState.state == 3)
			return; // ignore
		ElementIterator iter = data.iterator();
		IntObjectMap newMessage = (IntObjectMap)iter.next();

		String newDisplayName;

		// A single forward merge: each incoming entry goes before the first existing entry whose
		// lower-cased name is not smaller, and the scan never moves back. For example,
		// ["ann","carl"] merged with ["bob","dave"] gives ["ann","bob","carl","dave"]. The order
		// holds only when the incoming list is itself in order, and scanning stops at index 25.
		for (int i = 0; i < 25;)
		{
			if (i < results.size())
			{
				log.debug("getting new compared size" + results.size() + " i:" + i + " "
						+ results.get(i).getClass().getName());
				if (results.get(i) instanceof IntObjectMap)
				{
					newDisplayName = getDisplayName((IntObjectMap)results.get(i)).toLowerCase();
				}
				else if (results.get(i) instanceof Contact)
				{
					newDisplayName = PimContactStore.getInstance().getDisplayName(results.get(i)).toLowerCase();
				}
				else
				{
					log.error("Wrong contact data in list");
					break;
				}

				// After an insert, i still advances, so the next incoming entry is compared with
				// the entry that was pushed down.
				if (newDisplayName.compareTo(getDisplayName(newMessage).toLowerCase()) >= 0)
				{
					// insert before the current entry
					log.debug("Adding to " + i + " ");
					results.insertAt(i, newMessage);
					// get a new message
					if (iter.hasMore())
					{
						log.debug("getting next new");
						newMessage = (IntObjectMap)iter.next();
					}
					else
					{
						// last element of the list - sorted already
						break;
					}
				}
				i++;
			}
			else
			{
				// Only the pending entry is checked for duplicates; the remaining incoming entries
				// are appended unchecked.
				if (newMessage != null && !results.contains(newMessage))
				{
					results.add(newMessage);
				}
				// add the rest of the objects in the array
				while (iter.hasMore())
				{
					log.debug("Adding new " + i);
					results.add((IntObjectMap)iter.next());

				}
				break;
			}
		}

		// check for size limit
		if (results.size() > 25)
		{
			// Anything beyond the first 25 entries is cut off.
			results = results.subList(0, 25);

		}
	}

	/**
	 * resultsList and results must come from the same refresh for the focus index to match.
	 */
	private void loadSelectedContact()
	{
		int selected = resultsList.focusIndex;
		selectedContact = results.get(selected);
	}

	/**
	 * Gives an empty array when nothing is checked; callers treat that as "use the focused
	 * contact".
	 */
	private void loadSelectedContacts()
	{
		int[] selected = resultsList.getSelectedIndices();
		selectedContacts = new Object[selected.length];
		for (int i = 0; i < selectedContacts.length; i++)
		{
			selectedContacts[i] = results.get(selected[i]);
		}
	}

	/**
	 * Commands go to mainScreen, or to the currently shown canvas when this screen is embedded in
	 * another list.
	 */
	public final void onEvent(Widget source, int eventId)
	{
		CommandCanvas canvas = mainScreen;
		if(returning) canvas = (CommandCanvas)Z7Socrates.getCurrentDisplayable();
		// An event 6 from the search field while results exist replaces the search command with
		// the contact commands.
		if (source == searchField && eventId == 6 && results != null && results.size() > 0)
		{
			// offer the commands for the listed contacts
			if (!(previousScreen instanceof ComposeScreen))
			{
				if (pimSupported)
				{
					canvas.addCommand(savePimCommand);
				}
				canvas.addCommand(callCommand);
				canvas.addCommand(sendToCommand);
			}
			canvas.removeCommand(searchCommand);

			if (!returning)
				canvas.addCommand(cancelCommand);
			canvas.addCommand(detailCommand);
			savedListIndex = 0;
		}
		else if (source == resultsList && mode != 0)
		{
			// events on the recent contacts list
			if (eventId == 1)
			{
				// If the focus has moved to a different remembered entry, only the index is
				// updated. Otherwise the search commands are restored and the index is forgotten.
				if (resultsList.focusIndex != savedListIndex && savedListIndex != -1)
				{
					savedListIndex = resultsList.focusIndex;
				}
				else
				{
					canvas.clearCommands();
					// re-add the search commands
					canvas.addCommand(searchCommand);

					if (!returning)
						canvas.addCommand(cancelCommand);
					else
						canvas.addCommand(exitCommand);

					savedListIndex = -1;
				}
			}
			else if (eventId == 6)
			{
				// remember the focused entry
				savedListIndex = resultsList.focusIndex;
			}
			else if (eventId == 2)
			{
				// move the focus back to the search field
				mainScreen.selectItem(0);
			}
			else if (eventId == 8)
			{
				// While composing, the add command appears only while at least one entry is
				// checked; otherwise the contact's details open.
				if (previousScreen instanceof ComposeScreen)
				{
					// fetch the current selection 
					if (resultsList.getSelectedIndices().length > 0)
					{
						canvas.addCommand(addContactsCommand);
					}
					else
					{
						canvas.removeCommand(addContactsCommand);
					}
				}
				else
				{
					loadSelectedContact();
					showContactDetails();
				}
			}
		}
		else if (mode == 0)
		{
			// update the commands based on the options
			int selectedIndex = resultsList.focusIndex;

			// Any other event in mode 0 recomputes the commands for the focused result: call if it
			// has any number, SMS if it has a cell number, send if it has an email and the screen
			// is not composing.
			Object contact = results.get(selectedIndex);

			// adjust commands
			String[] phones = extractPhones(contact, null);
			String[] cells = extractPhones(contact, "CELL");

			if (phones != null && phones.length > 0)
				canvas.addCommand(callCommand);
			else
				canvas.removeCommand(callCommand);

			if (cells != null && cells.length > 0)
				canvas.addCommand(smsCommand);
			else
				canvas.removeCommand(smsCommand);

			if (previousScreen instanceof ComposeScreen)
			{
				if (eventId == 8)
				{
					// fetch the current selection 
					if (resultsList.getSelectedIndices().length > 0)
					{
						canvas.addCommand(addContactsCommand);
					}
					else
					{
						canvas.removeCommand(addContactsCommand);
					}
				}
			}
			else
			{
				String[] emails = extractEmails(contact);

				if (emails != null && emails.length > 0)
					canvas.addCommand(sendToCommand);
				else
					canvas.removeCommand(sendToCommand);
			}
		}
	}

	/**
	 * Tries, in order, the full name in key 0, the given and family names in key 1, the nickname
	 * in key 3, and the value at index 1 of key 5, else "". For example, given "Ann" and family
	 * "Lee" give "Ann Lee", while an empty given name gives just "Lee".
	 */
	public static String getDisplayName(IntObjectMap contact)
	{
		ObjectList x = contact.getObjectList(0);
		if (x != null && x.size() > 1 && ((String)x.get(1)).length() > 0)
		{
			return (String)x.get(1);
		}

		x = contact.getObjectList(1);
		IntObjectMap nf = null;

		if (x != null && x.size() > 1)
		{
			// the entry after the label holds the name fields
			nf = (IntObjectMap)x.get(1);
		}

		String name = null;
		if (nf != null)
		{
			name = nf.getString(1, "") + (nf.getString(1, "").length() > 0 ? " " : "") + nf.getString(0, "");
			if (name != null && name.trim().length() > 0)
				return name;
		}

		x = contact.getObjectList(3);
		if (x != null && x.size() > 1)
		{
			// skip the label
			return (String)x.get(1);
		}

		// try the first email address
		x = contact.getObjectList(5);
		if (x != null && x.size() > 0)
		{
			return (String)x.get(1);
		}

		return "";
	}

	/**
	 * Task callback for a user cancel. The form is redrawn with whatever results have arrived, and
	 * the retry flag is reset.
	 */
	public final void cancel()
	{
		// State 3 makes appendSorted and handleUpdate ignore any later replies.
		searchState.state = 3;
		// the user cancelled the search
		clearAlert();

		refresh();
		searchRetried = false;
	}

	/**
	 * Task completion callback; the argument is not used.
	 */
	public final void handle(Object obj)
	{
		searchState.state = 4;
		searchState = null;
		searchRetried = false;
		System.gc();
	}

	/**
	 * Null once handle has run.
	 */
	public final StateHolder getResult()
	{
		return searchState;
	}

	public final int getStatus()
	{
		return 0;
	}

	/**
	 * Runs the search from the scheduler. The PIM matches are added to results first, then
	 * requests are sent to the accounts. If no connection can be made, the handler is removed and
	 * the current results are shown at once.
	 */
	public final void perform() throws Exception
	{
		try{
				// A SecurityException from PIM access is only logged, and the network search still
				// runs.
				if (pimSupported)
				{
					PimContactStore.getInstance().reset();
					PimContactStore.getInstance().findMatches(searchField.label, results);
				}
		}catch(java.lang.SecurityException se){
			log.error("No right to access local contacts");
		}
		
		// register a handler
		PacketProtocol messageBus = midlet.messageBus;
		
		// The handler is registered before any request is sent, so a reply arriving right after
		// sendRequest has a receiver.
		messageBus.putDefaultContentHandler((byte)0, (short)261, this);

		if (!Z7Socrates.getInstance().sessionManager.connect())
		{
			mode = 0;
			messageBus.putDefaultContentHandler((byte)0, (short)261, null);
			clearAlert();
			// restoring connection failed
			refresh();
			log.debug("No connection");
			return;
		}

		// send the search request
		IntObjectMap request = new IntObjectMap();
		request.put(ResourceCodes.etaCode1, new Integer(0));

		request.put(ResourceCodes.etaCode4, new Integer(0));
		request.put(ResourceCodes.etaCode5, new Integer(0));
		// A single record holding the query text is shared by every request sent below.
		MessageRecord record = new MessageRecord();

		record.setText(searchField.label);
		record.setParent(request);
		record.setState(25);
		record.put(ResourceCodes.etaCode105, new Boolean(true));

		record.setFlags(0);
		// For example, two eligible accounts raise the count from 1 to 3, and the decrement after
		// the loop leaves 2 replies to await.
		ObjectList accounts = midlet.getStore().loadAccounts(false).toList();
		// one extra count is held until every request has been sent
		pendingRequests = 1;
		// A search cancelled while it was still queued keeps state 3, so its replies stay ignored.
		if (searchState.state != 3)
		{
			searchState.state = 2;
		}

		for (int i = 0; i < accounts.size(); i++)
		{
			Account target = (Account)accounts.get(i);

			// Only accounts that are online and report state 1 for service 261 are asked.
			if (!target.offline
					&& (target.getServiceState((short)261) == 1))
			{
				// send the requests to all connectors that have the addressbook service available 
				pendingRequests++;
				messageBus.sendRequest((byte)target.accountId, target.pingSender,
						(short)261, (short)0, record, this, searchState.token);
			}
		}
		// Nothing is awaited any more (nothing was sent, or every reply already arrived), so the
		// search finishes at once with the current results.
		if (--pendingRequests == 0)
		{
			mode = 0;
			messageBus.putDefaultContentHandler((byte)0, (short)261, null);
			CommandCanvas.clearDialogs();
			refresh();
			handle(null);
		}
		System.gc();
	}

	/**
	 * Builds a field map from a mail address in the layout that getDisplayName and extractEmails
	 * read. Key 0 holds [label map, name], key 1 holds [label map, {1: name}], key 4 holds an
	 * empty list and key 5 holds [null, address]. An empty display name falls back to the address.
	 */
	public static IntObjectMap buildRequest(MailAddress sender)
	{
		IntObjectMap out = new IntObjectMap();
		String name = sender.getDisplayName();

		if (name == null || name.length() == 0)
			name = sender.getAddress();

		ObjectList fullName = new ObjectList();

		fullName.add(new IntObjectMap());
		fullName.add(name);

		out.put(0, fullName);

		ObjectList nameFields = new ObjectList();
		nameFields.add(new IntObjectMap());

		// the name goes into the given-name field
		IntObjectMap familyName = new IntObjectMap();

		familyName.put(1, name);
		nameFields.add(familyName);

		out.put(1, nameFields);

		out.put(4, new ObjectList(2));

		// extractEmails keeps this address only if it is longer than five characters.
		ObjectList emails = new ObjectList(2);
		String email = sender.getAddress();
		// no label for the address
		emails.add(null);
		emails.add(email);

		out.put(5, emails);
		return out;
	}

	/**
	 * State of the SMS text box: the box itself, the number shown as its title, and the screen to
	 * return to.
	 */
	private TextBox inputBox;
	private String inputTitle;
	private Displayable returnScreen;

	/**
	 * Under MIDP's TextBox constructor the number becomes the title, the body starts empty, and
	 * constraints 0 allow any text; the title is later read back as the SMS destination.
	 */
	private void showTextBox(String defaultNumber)
	{
		// let the user type a text message for the given number
		inputBox = new TextBox(defaultNumber, "", 65535, 0);

		inputBox.addCommand(sendCommand);
		inputBox.addCommand(exitCommand);

		inputBox.setCommandListener(this);

		inputTitle = defaultNumber;

		// Captured before the box is shown, so Send or Exit returns to the screen the user came
		// from.
		returnScreen = Z7Socrates.getCurrentDisplayable();
		// and show it
		Z7Socrates.showDisplayable(inputBox);
	}

	/**
	 * Static accessors that let the anonymous threads reach this screen's state.
	 */
	public static Object getSelectedContact(ContactSearchScreen contactSearchScreen)
	{
		return contactSearchScreen.selectedContact;
	}

	public static void showAlertFor(ContactSearchScreen contactSearchScreen, String string, int type, Task postTask)
	{
		showAlert(string, type, postTask);
	}

	public static String getInputTitle(ContactSearchScreen contactSearchScreen)
	{
		return contactSearchScreen.inputTitle;
	}
}
