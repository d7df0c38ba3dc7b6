/*
 * Shows and edits the settings of one mail account as a tabbed form, and also runs as a scheduled
 * task that removes the account or refreshes its data. The constructor builds a main menu whose
 * item ids 1 to 3 match section numbers, and onEvent copies the chosen index into the static
 * currentSection and builds that page. Edits go into editedSettings through beforeTabChange, and
 * Save in commandAction checks them and then stores them on the account. handleCommand answers the
 * confirmation dialogs; a refresh confirmation sets taskMode 2 and schedules this object, and
 * beginTask sets taskMode 1. perform then does the work and clears taskMode.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Acts as the form, as the listener for its own menu items, checkboxes and dialogs, as the
 * callback for the profile update, and as the Task the scheduler runs.
 */
public final class AccountSettingsDisplay extends TabbedItemForm implements CommandListener, Listener, UiCommands, ResponseCallback, Task, CommandHandler {

    /**
     * Gives the account list used to find the title icon, saves edited account data, and deletes
     * the account in taskMode 1.
     */
    private DataStore accountStore;

    public Account account;

    /**
     * Working copy built from account.settings; on a valid save it is assigned to
     * account.settings, so from then on both names refer to the same object.
     */
    public AccountSettings editedSettings;

    // 0: main menu, 1: settings, 2: status details, 3: account info
    public static int currentSection;

    /**
     * tabIcons, tabTitles and tabTypes are parallel arrays indexed by tabIndex; tabTypes picks
     * which page beforeTabChange and afterTabChange read and build.
     */
    public Image[] tabIcons;

    public String[] tabTitles;

    public int[] tabTypes = null;

    // 1: remove account, 2: refresh data
    private int taskMode = 0;

    /**
     * keepOnServer as it was stored; Save calls updatePushTrigger only when the edited value
     * differs from it.
     */
    private boolean pushWasEnabled;

    /**
     * Holds the token of the current scheduled task or profile update; cancel and onResultWithCode
     * use the token, and perform puts the removal result in its data.
     */
    private StateHolder request;

    public LogCanvas log = LogCanvas.getInstance();

    /**
     * Lets the anonymous Runnable in commandAction reach the account of the enclosing screen.
     */
    public static Account getAccount(final AccountSettingsDisplay d) {
        return d.account;
    }

    /**
     * Sets up the two tabs (Email with type 0, Push with type 3) and opens on the main menu with
     * currentSection set to 0.
     */
    public AccountSettingsDisplay(final DataStore accountStore, final Account accountData) {
        super(Z7Socrates.getCurrentDisplayable());
        currentSection = 0;
        this.accountStore = accountStore;
        account = accountData;
        editedSettings = new AccountSettings(account.settings);
        pushWasEnabled = account.settings.keepOnServer;

        tabTitles = new String[2];
        tabTypes = new int[2];
        tabIcons = new Image[2];

        tabTitles[0] = "Email";
        tabTypes[0] = 0;
        tabIcons[0] = ImageLoader.loadImage("email.png");

        tabIcons[1]  = ImageLoader.loadImage("push.png");
        tabTypes[1] = 3;
        tabTitles[1] = "Push";

        this.setTitle(Localizer.getString("settings"));
        setCommandListener(this);
        showMainMenu();
    }

    /**
     * Item ids 1, 2 and 3 equal the section numbers that onEvent takes from selectedIndex, so
     * their order must stay in step with currentSection; item 0 is a heading with no listener.
     */
    private void showMainMenu() {
        this.setTitle(account.accountName);
        headerImage = UiUtil.loadTitleImage(account.ispId);

        // Clears the previous page's items before the ids are used again.
        reset();
        setItem(0, new ImageLabelItem(fireLeftSoftKey(), null, Localizer.getString("whatToReview"),
                null));

        ImageLabelItem browse = new ImageLabelItem(fireLeftSoftKey(), null, Localizer
                .getString("settings"), ImageLoader.loadImage("settings.png"));
        browse.setListener(this);
        setItem(1, browse);

        ImageLabelItem general = new ImageLabelItem(fireLeftSoftKey(), null, Localizer
                .getString("statusInfo"), ImageLoader.loadImage("general.png"));
        general.setListener(this);
        setItem(2, general);

        ImageLabelItem info = new ImageLabelItem(fireLeftSoftKey(), null, Localizer
                .getString("accInfo"), ImageLoader.loadImage("aInfo.png"));
        info.setListener(this);
        setItem(3, info);
        clearCommands();
        addCommand(backCommand);
    }

    /**
     * Only the nickname field is editable (limit 16 chars); Save in section 3 reads item 0 back as
     * the new account name.
     */
    private void showAccountInfo() {
        setTitle(Localizer.getString("accountInfo"));
        reset();
        EditableField nick = new EditableField(fireLeftSoftKey(), Localizer.getString("accountNickName"), account.accountName, 2, 0, true);
        nick.maxChars = 16;
        setItem(0, nick);
        setItem(1, new EditableField(fireLeftSoftKey(), Localizer.getString("username"), account.statusText, 2, 0, false));
        setItem(2, new EditableField(fireLeftSoftKey(), Localizer.getString("connectorId"), account.userName, 2, 0, false));
        clearCommands();
        addCommand(saveCommand);
        addCommand(backCommand);
    }

    /**
     * Builds the Email tab from editedSettings; beforeTabChange reads back by id: 1 for the count,
     * 4 to 6 for the checkboxes, 7 for the signature text and 10 for the signature toggle.
     */
    private void showEmailSettings() {
        this.setTitle(Localizer.getString("emailSettings"));
        reset();

        // The per-ISP limit used only in the prompt text; a missing or non-numeric value falls
        // back to 100 through the empty catch, and larger values are capped, e.g. "250" gives 100
        // and "40" gives 40.
        int retries = 100;
        try {
            retries = Integer.parseInt(Localizer.getString(account.ispId + ".isp.mail.sync_max_messages"));
            if (retries > 100) {
                retries = 100;
            }
        } catch (Exception e) {
        }

        Hashtable p = new Hashtable();
        p.put("{0}", "" + retries);

        ImageLabelItem tabInfo = new ImageLabelItem(fireLeftSoftKey(), null, Localizer
                .getFormatted("howMuchMail", p), null);
        setItem(0, tabInfo);

        // Shows an empty field when maxRetries is 0 or less, so it is read back as 0, which Save
        // rejects; the field is editable only while flag 1 is clear.
        EditableField labelEdit = new EditableField(fireLeftSoftKey(), Localizer
                .getString("keepMessages"), editedSettings.maxRetries > 0 ? "" + editedSettings.maxRetries : "",
                2, 2, !editedSettings.hasFlag(1));

        setItem(1, labelEdit);

        ImageLabelItem splitter = new ImageLabelItem(fireLeftSoftKey(), null, Localizer
                .getString("howToNotify"), null);
        setItem(3, splitter);

        CheckBoxField audio = new CheckBoxField(fireLeftSoftKey(), Localizer.getString("audioNotification"), editedSettings.notifications);
        audio.setListener(this);
        setItem(4, audio);

        CheckBoxField vis = new CheckBoxField(fireLeftSoftKey(), Localizer.getString("visualNotification"), editedSettings.confirmDelete);
        vis.setListener(this);
        setItem(5, vis);

        CheckBoxField vib = new CheckBoxField(fireLeftSoftKey(), Localizer.getString("vibrateNotification"), editedSettings.useSsl);
        vib.setListener(this);
        setItem(6, vib);

        // Signature fields appear only when a signature is in use or may be changed
        if (editedSettings.signatureEnabled || !editedSettings.hasFlag(4)) {
            // The toggle (id 10) is added only while flag 4 is clear; with flag 4 set, only the
            // text is shown, so beforeTabChange's null check leaves signatureEnabled as it is.
            if (!editedSettings.hasFlag(4)) {
                CheckBoxField cb = new CheckBoxField(fireLeftSoftKey(), Localizer.getString("useSignature"),
                        editedSettings.signatureEnabled);
                setItem(10, cb);
            }
            // The signature text stays editable unless flag 8 is set.
            setItem(7, new EditableField(fireLeftSoftKey(), Localizer
                    .getString("signatureText"), "" + editedSettings.signature, 2, 0,
                    !editedSettings.hasFlag(8)));
        }

        this.clearCommands();
        addCommand(saveCommand);
        addCommand(backCommand);
    }

    /**
     * When connectedSince is -1 the icon uses state 2 in place of the account's own
     * connectionState.
     */
    private void showStatusDetails() {
        long connectTime = Z7Socrates.getInstance().sessionManager.connectedSince;
        this.setTitle(Localizer.getString("statusDetails"));
        reset();

        setItem(0,
                new ImageLabelItem(fireLeftSoftKey(), null, buildStatusText(),
                        UiUtil.getStatusIcon(account.status, connectTime != -1L ? account.connectionState : (byte) 2)));
        setItem(1, new ImageLabelItem(fireLeftSoftKey(), null, account.getStatusMessage(),
                null));

        // This page is the only one with the log and refresh commands, and it has no Save.
        clearCommands();
        addCommand(viewLogCommand);
        addCommand(sendLogCommand);
        addCommand(refreshDataCommand);
        addCommand(backCommand);
    }

    /**
     * Rebuilds only while the status page is showing; showNotify calls it when the screen comes
     * back.
     */
    public final void refreshStatus() {
        if (currentSection == 2) {
            showStatusDetails();
            this.repaint();
        }
    }

    /**
     * A single checkbox with id 8; pushWasEnabled is reloaded from the stored value, so Save
     * compares against what is saved, not against an earlier edit. Commands are not changed, so
     * Save and Back stay from the email page.
     */
    private void showPushSettings() {
        this.reset();
        this.setTitle(Localizer.getString("pushSettings"));
        CheckBoxField cb = new CheckBoxField(fireLeftSoftKey(), Localizer.getString("enablePush"), editedSettings.keepOnServer);

        pushWasEnabled = account.settings.keepOnServer;
        setItem(8, cb);

    }

    /**
     * Listener for the confirmation dialogs; the section decides what the positive answer means:
     * on the status page it starts the refresh task, and on the settings or account-info page it
     * drops the edits and returns to the menu.
     */
    public final void handleCommand(final Command command, final MessageDialog messageDialog) {
        if (command == messageDialog.positiveCommand) {
            if (currentSection == 2) {
                log.debug("REFRESH DATA");
                request = new StateHolder();
                request.token = Z7Socrates.nextId();
                // perform reads this mode when the scheduler runs the task; the wait dialog stays
                // up until perform clears dialogs.
                taskMode = 2;
                MessageDialog d = new MessageDialog(Localizer.getString("pleaseWait"), this);
                CommandCanvas.showDialog(d);
                TaskScheduler.getInstance().schedule(this);
            } else {
                if (currentSection == 1 || currentSection == 3) {
                    // When the dialog's checkbox is ticked, its type is added to the app config
                    // flags and saved.
                    if (messageDialog.isChecked()) {
                        Z7Socrates.appConfig.addFlags(messageDialog.type);
                        Z7Socrates.getInstance().appState.dataStore.saveSettings(Z7Socrates.appConfig);
                    }
                    this.clearTabs();
                    showMainMenu();
                    // Selects the page just left before currentSection goes back to 0, so the menu
                    // highlights it.
                    this.selectItem(currentSection);
                    currentSection = 0;

                    this.repaint();
                }
            }
        }
        // The dialog is removed for any command, including the negative one.
        CommandCanvas.removeDialog(messageDialog);
    }

    /**
     * Every event clears the header image and sets the title icon from the account's position in
     * the store. Only events on the main menu change page; checkbox events arrive with
     * currentSection 1 and do nothing else.
     */
    public final void onEvent(final Widget widget, final int event) {
        headerImage = null;
        ObjectList accounts = accountStore.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i) == account) {
                titleIcon = account.getIcon(i);
                break;
            }
        }
        if (currentSection == 0) {
            // selectedIndex equals the item id; picking the heading (0) leaves the menu as it is.
            currentSection = this.selectedIndex;
            if (currentSection == 1) {
                // Tabs are set only for the settings page; tabIndex 0 picks the Email tab (type
                // 0), which beforeTabChange later reads.
                this.setTabs(tabIcons, new String[tabIcons.length]);
                showEmailSettings();
                this.tabIndex = 0;

                return;
            } else if (currentSection == 3) {
                showAccountInfo();
                this.tabIndex = 0;

                return;
            } else if (currentSection == 2) {
                showStatusDetails();
            }
        }
    }

    /**
     * Does nothing when the localized push.enable_trigger is "0". Otherwise it connects, puts the
     * trigger type (or 0 when doStop is false) under key 109 and the registered port under key
     * 108, and sends them with updateProfile. The reply comes back to the ResponseCallback
     * methods, and exceptions go up to Save's catch blocks.
     */
    private void updatePushTrigger(final boolean doStop) throws Exception {
        if ("0".equals(Localizer.getString("push.enable_trigger"))) {
            return;
        }
        Z7Socrates socrates      = Z7Socrates.getInstance();
        ProvisioningHandler     provisioningHandler = socrates.syncManager;
        ConnectionManager          sessionManager = socrates.sessionManager;

        sessionManager.connect(false);

        request = new StateHolder();
        request.token = Z7Socrates.nextId();
        ClientSettingsManager csm = socrates.settings;
        ClientInfo ci = csm.getClientInfo();
        ci.put(109, new Integer(doStop ? socrates.triggerType : 0));
        ci.put(108, new Integer(Z7Socrates.getRegisteredPort()));

        provisioningHandler.updateProfile((byte) account.accountId, this, request.token, null, ci);
    }

    /**
     * Drops the executing task by its token and clears request, so a later cancel does nothing.
     */
    public final void onResultWithCode(final CompositeId id, final Object result, final byte state) {
        log.debug("SettingsDisplayAccount: Send Failed");
        if (request != null) {
            TaskScheduler.getInstance().removeExecuting(request.token);
            request = null;
        }
    }

    /**
     * Only logs; request is kept.
     */
    public final void onResult(final CompositeId id, final Object result) {
        log.debug("SettingsDisplayAccount: Send Succeeded");
    }

    public final void onError(final CompositeId id, final Object result) {
        log.debug("SettingsDisplayAccount: Send Timed Out");
    }

    /**
     * Handles every command on this screen; Save and unknown commands fall through to the last
     * line and leave the screen.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == backCommand) {
            // Back on the settings or account-info page asks for confirmation (answered in
            // handleCommand); from the status page it goes straight to the menu; from the menu it
            // leaves the screen.
            if (currentSection != 0 && currentSection != 2) {
                MessageDialog md = new MessageDialog(Localizer
                        .getString("settingsDiscardConfirmation"),
                        8);
                md.fallbackListener = this;
                CommandCanvas.showDialog(md);
                return;
            }
            if (currentSection != 0) {
                showMainMenu();
                this.selectItem(currentSection);
                currentSection = 0;

                return;
            }
            Z7Socrates.showDisplayable(this.displayable);
            return;
        }
        if (command == saveCommand) {
            // Saving account info only renames the account and stores it; nothing is checked.
            if (currentSection == 3) {
                account.accountName = ((EditableField) this.getItemById(0)).label;
                accountStore.updateAccountData(account);
            } else {
                // Copies the visible tab's fields into editedSettings first, so the checks see the
                // current input.
                beforeTabChange();
                // Per-ISP day limit, falling back to 365 and capped there. Example: with a limit
                // of 30, entering 45 shows timeWindowLess with {0}=30; an empty field gives 0 and
                // shows checkValues.
                int maxDays = 365;

                try {
                    maxDays = Integer.parseInt(Localizer.getString(account.ispId + ".isp.mail.sync_maxdays_limit"));
                    if (maxDays > 365) {
                        maxDays = 365;
                    }
                } catch (Exception e) {
                }

                if (editedSettings.maxRetries <= 0 || editedSettings.maxRetries > maxDays) {
                    log.debug("SHOW DIALOG");
                    MessageDialog md;
                    if (editedSettings.maxRetries > maxDays) {
                        Hashtable p = new Hashtable();
                        p.put("{0}", "" + maxDays);
                        md = new MessageDialog(Localizer.getFormatted("timeWindowLess", p), 1024);
                    } else {
                        md = new MessageDialog(Localizer.getString("checkValues"), 1024);
                    }
                    CommandCanvas.showDialog(md);

                    // Goes back to the Email tab and rebuilds it so the value that failed is
                    // shown; nothing has been stored at this point.
                    this.tabIndex = 0;

                    this.afterTabChange();
                    this.repaint();
                    return;
                }
            }

            try {
                // Send the changed push setting to the server
                if (pushWasEnabled != editedSettings.keepOnServer) {
                    // Runs before the settings are stored, so an exception here leaves
                    // account.settings as it was.
                    updatePushTrigger(editedSettings.keepOnServer);
                }
                boolean shrunkMaxRetriies = false;
                int oldMax = account.settings.maxRetries;
                String oldS = account.settings.signature;
                boolean oldBS = account.settings.signatureEnabled;

                // Checked before the assignment below, because afterwards both names refer to the
                // same object. Example: 30 lowered to 7 causes syncMailStore after the save.
                if (editedSettings.maxRetries < account.settings.maxRetries) { // shrink range
                    shrunkMaxRetriies = true;
                }

                account.settings = editedSettings;
                accountStore.updateAccountData(account);
                ConnectionManager sessionManager = Z7Socrates.getInstance().sessionManager;

                sessionManager.checkTriggerConnections();
                // updateSetting(256) runs only when the count, signature text or signature toggle
                // changed; push or notification changes alone do not cause it.
                if (oldMax != editedSettings.maxRetries || !oldS.equals(editedSettings.signature) || oldBS != editedSettings.signatureEnabled) {
                    account.updateSetting((short) 256);
                }
                if (this.displayable instanceof AccountsScreen) {
                    AccountsScreen accountsScreen = (AccountsScreen) this.displayable;

                    accountsScreen.rebuild();
                }
                if (shrunkMaxRetriies) {
                    account.syncMailStore();
                }
            } catch (ClientException cex) {
                MessageDialog md = new MessageDialog(Localizer.getString(cex.code),
                        1024);
                CommandCanvas.showDialog(md);
            } catch (Exception ex) {
                MessageDialog md = new MessageDialog(Localizer.getString("connectionFailure"),
                        1024);
                CommandCanvas.showDialog(md);
                return;
            }
        } else if (command == viewLogCommand) {
            log.show(Display.getDisplay(Z7Socrates.getInstance()));

            return;
        } else if (command == sendLogCommand) {
            // Shows a wait dialog, then builds the log mail on a new thread: subject is the brand
            // plus " Log", body is LogCanvas.removeMatchingCommand(), and the localized logEmail
            // address goes to recipient slot 1.
            MessageDialog d = new MessageDialog(Localizer.getString("pleaseWait"), 128);
            CommandCanvas.showDialog(d);
            this.repaint();

            Runnable r = new Runnable() {

                public final void run() {
                    MailMessage lm = new MailMessage((short) 2);
                    lm.subject = Z7Socrates.appConfig.buildBrand + " Log";
                    String logEmail[] = { Localizer.getString("logEmail") };
                    ComposeScreen ls = new ComposeScreen(lm, getAccount(AccountSettingsDisplay.this).getMailStore());

                    ls.setBody(LogCanvas.removeMatchingCommand(), true);
                    ls.appendRecipientsAt(logEmail, 1);
                    CommandCanvas.clearDialogs();
                    Z7Socrates.showDisplayable(ls);
                }
            };
            new Thread(r).start();
            return;
        } else if (command == refreshDataCommand) {
            // The positive answer reaches handleCommand while currentSection is 2 and starts the
            // refresh.
            MessageDialog md = new MessageDialog(Localizer.getString("refreshData"),
                    32);
            md.fallbackListener = this;
            CommandCanvas.showDialog(md);
            return;
        }
        Z7Socrates.showDisplayable(this.displayable);
    }

    /**
     * Must run while the current tab's items still exist, since it reads them by id. An empty
     * count becomes 0, and non-numeric text makes parseInt throw NumberFormatException out of this
     * method.
     */
    public final void beforeTabChange() {
        switch (tabTypes[this.tabIndex]) {
        case 0:
            this.editedSettings.maxRetries = ((EditableField) this.getItemById(1)).label
                    .length() > 0 ? Integer.parseInt(((EditableField) this.getItemById(1)).label)
                    : 0;
            // Ids 10 and 7 are checked for null because showEmailSettings adds them only in some
            // cases.
            if (this.getItemById(10) != null) {
                this.editedSettings.signatureEnabled = ((CheckBoxField) this.getItemById(10)).checked;
            }
            if (this.getItemById(7) != null) {
                this.editedSettings.signature = ((EditableField) this.getItemById(7)).label;
            }
            this.editedSettings.notifications = ((CheckBoxField) this.getItemById(4)).checked;
            this.editedSettings.confirmDelete = ((CheckBoxField) this.getItemById(5)).checked;
            this.editedSettings.useSsl = ((CheckBoxField) this.getItemById(6)).checked;
            break;
        case 3:
            this.editedSettings.keepOnServer = ((CheckBoxField) this.getItemById(8)).checked;
            break;
        }

        this.repaint();
    }

    /**
     * Rebuilds the page for the new tab from editedSettings, so together with beforeTabChange
     * edits survive tab switches.
     */
    public final void afterTabChange() {
        switch (tabTypes[this.tabIndex]) {
        case 0:
            showEmailSettings();
            break;
        case 3:
            showPushSettings();
            break;
        }
        this.repaint();
    }

    /**
     * Uses the session state: 0 or 3 read as disconnected, 1 as registering, 2 as connected only
     * when account.connectionState is 1. Any other value adds no word, and a trailing space is
     * always added, e.g. state 2 with account state 0 gives the status label, " disconnected" and
     * a space.
     */
    private String buildStatusText() {
        StringBuffer sb    = new StringBuffer();
        ConnectionManager sm  = Z7Socrates.getInstance().sessionManager;
        byte           top = sm.connectionState;

        sb.append(Localizer.getString("status")).append(" ");
        switch (top) {
        case 0:
        case 3:
            sb.append(Localizer.getString("disconnected"));
            break;
        case 1:
            sb.append(Localizer.getString("registering"));
            break;
        case 2:
            if (account.connectionState != 1) {
                sb.append(Localizer.getString("disconnected"));
                break;
            }
            sb.append(Localizer.getString("connected"));
            break;
        }

        sb.append(' ');
        return sb.toString();
    }

    /**
     * Starts account removal (taskMode 1); passing true skips the wait dialog. The scheduler later
     * calls perform.
     */
    public final void beginTask(final boolean b) {
        request = new StateHolder();
        request.token = Z7Socrates.nextId();
        taskMode = 1;
        if (!b) {
            MessageDialog d = new MessageDialog(Localizer.getString("pleaseWait"), this);
            CommandCanvas.showDialog(d);
        }

        TaskScheduler.getInstance().schedule(this);
    }

    /**
     * Connects first in both modes. Mode 1 sends the removal with the account id, this callback,
     * the token and pingSender, and deletes the account locally only when the reply is not a
     * ClientException. Mode 2 resets the connection, resyncs the mail store, sets lastSyncTime to
     * 0 and returns to the main canvas.
     */
    public final void perform() throws Exception {
        ConnectionManager sessionManager = Z7Socrates.getInstance().sessionManager;

        sessionManager.connect(false);
        switch (taskMode) {
        case 1:
            ProvisioningContentHandler      provisioningContentHandler;
            CompositeId     id;
            StateHolder     stateHolder;

            provisioningContentHandler = Z7Socrates.getInstance().syncManager;
            id = account.pingSender;
            stateHolder = request;
            stateHolder.data = provisioningContentHandler.sendReply((byte) account.accountId, this, stateHolder.token, id);

            if (!(stateHolder.data instanceof ClientException)) {
                accountStore.deleteAccount(account);
                handle(stateHolder.data);
            }
            break;
        case 2:
            account.connection.reset();
            account.syncMailStore();
            account.lastSyncTime = 0L;
            CommandCanvas.clearDialogs();
            Z7Socrates.getInstance().showMainCanvas((String) null);
            break;
        default:
            log.error("No task mode set");
        }
        taskMode = 0;
    }

    /**
     * Runs after the account is deleted; a Throwable result is only logged. With accounts left it
     * refreshes app state and notifies the main canvas with event 3; with none it unregisters
     * autostart and logs any failure. The accounts screen is taken from the current displayable
     * first, then from the one this screen returns to.
     */
    public final void handle(final Object result) {
        if (result instanceof Throwable) {
            log.error("Removing account resulted:" + result);
        } else {
            log.debug("RemoveAccount(Logout) result:" + result);
            if (accountStore.getAccounts().size() > 0) {
                Z7Socrates.getInstance().appState.refresh();
                Z7Socrates.getInstance().mainCanvas.onDataChanged(account.accountId, null, 3);
            } else {
                try {
                    Z7Socrates.unregisterAutostart();
                } catch (Exception e) {
                    log
					.debug("Exception while unregistering autostart: "
                            + e.getMessage());
                }
            }
            AccountsScreen accountsScreen    = null;

            if (Z7Socrates.getCurrentDisplayable() instanceof AccountsScreen) {
                accountsScreen = (AccountsScreen) Z7Socrates.getCurrentDisplayable();
            } else if (this.displayable instanceof AccountsScreen) {
                accountsScreen = (AccountsScreen) this.displayable;
            }

            if (accountsScreen != null) {
                // With no accounts left, the accounts screen is put in mode 0 with a null list
                // before it is rebuilt.
                if (accountStore.getAccounts().size() == 0) {
                    accountsScreen.setMode(0, (ObjectList) null);
                }
                CommandCanvas.clearDialogs();
                accountsScreen.rebuild();
                Z7Socrates.showDisplayable(accountsScreen);
                accountsScreen.repaint();
            } else {
                Z7Socrates.showDisplayable(this.displayable);
            }
        }
    }

    /**
     * The scheduler gets the holder whose data perform filled in mode 1.
     */
    public final StateHolder getResult() {
        return request;
    }

    /**
     * Sets the state to 3 and cancels by token; does nothing when no request is pending.
     */
    public final void cancel() {
        if (request != null) {
            request.state = 3;
            TaskScheduler.getInstance().cancel(request.token);
        }
    }

    /**
     * Returns the account id, not a task state.
     */
    public final int getStatus() {
        return account.accountId;
    }

    public final void showNotify() {
        this.refreshStatus();
    }
}
