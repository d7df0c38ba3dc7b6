package com.pelvitec.client;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Account;
import unnamed.AccountSession;
import unnamed.AccountSetupScreen;
import unnamed.AccountsScreen;
import unnamed.ClientConfig;
import unnamed.ClientSettingsManager;
import unnamed.Codec;
import unnamed.CommandCanvas;
import unnamed.CommonUtils;
import unnamed.CompositeId;
import unnamed.ConnectionManager;
import unnamed.ConnectionSession;
import unnamed.DataStore;
import unnamed.DatagramListener;
import unnamed.IntObjectMap;
import unnamed.LandingFlow;
import unnamed.Localizer;
import unnamed.LogCanvas;
import unnamed.MessageDialog;
import unnamed.MessageListScreen;
import unnamed.ObjectList;
import unnamed.ResourceProvisioner;
import unnamed.SendStatusListener;
import unnamed.ServerCallbackHandler;
import unnamed.SmsTriggerListener;
import unnamed.StateHolder;
import unnamed.SyncContentHandler;
import unnamed.Task;
import unnamed.TaskScheduler;
import unnamed.TextViewer;
import unnamed.TransportNackHandler;
import unnamed.UiCommands;
import unnamed.UiUtil;

/**
 * Client MIDlet. Initializes connections to server and launches GUI window
 */
public class Z7Socrates extends MIDlet implements Task, CommandListener {

    public final SendStatusListener scheduler;

    /**
     * Passed to ServerCallbackHandler when it is created in initialize().
     */
    public static int maxRetries = 15;

    public static ClientConfig appConfig;

    /** Next id handed out by nextId() */
    public static int idCounter = 1;

    /** Instance of application */
    private static Z7Socrates instance;

    /** Display class instance */
    private static Display display;

    /** GUI*/
    public MessageListScreen mainCanvas;

    /** Trigger type*/
    public int triggerType;

    public AccountSession appState;

    public ConnectionSession messageBus;
    public SyncContentHandler eventHandler;
    public ResourceProvisioner serviceHandler;
    public ConnectionManager sessionManager;
    public ServerCallbackHandler syncManager;
    public ClientSettingsManager settings;
    public StateHolder session;
    public SmsTriggerListener smsListener;
    public DatagramListener datagramListener;

    private boolean started;

    private boolean firstRun;

    private LogCanvas log;

    private TextViewer splashCanvas;

    private Displayable currentDisplayable;

    public static boolean minimizable = false;

    public static boolean autostartable = false;

    private static String AUTOSTART_PUSH_REGISTRY_URL = "autostart://:"; //$NON-NLS-1$

    private static String SMS_PUSH_REGISTRY_URL = "sms://:"; //$NON-NLS-1$

    /**
     * Construct new application
     */
    public Z7Socrates() {
        super();
        session = new StateHolder();
        this.started = false;
        this.log = LogCanvas.getInstance();
        this.firstRun = true;
        display = Display.getDisplay(this);
        instance = this;
        smsListener = null;
        datagramListener = null;
        triggerType = 0;
        scheduler = new SendStatusListener();
    }

    public final void handleServerMessage(IntObjectMap serverMessage) {
        ObjectList accountConfigList = serverMessage.getObjectList(36);
        ObjectList sgSetupConfig = serverMessage.getObjectList(27);

        // Connectors are provisioned from the account list before any screen is built from it.
        serviceHandler.provisionConnectors(accountConfigList);
        Displayable next;

        // An accounts screen already on display is reused and rebuilt in mode 1, and its dialogs
        // are cleared. Otherwise a new one is created.
        if (getCurrentDisplayable() instanceof AccountsScreen) {

            AccountsScreen screen = (AccountsScreen) getCurrentDisplayable();
            CommandCanvas.clearDialogs();
            screen.setMode(1, accountConfigList);
            screen.rebuild();
            next = screen;

        } else {
            next = new AccountsScreen(appState.dataStore, this, accountConfigList);
        }


        // Only the first setup entry is used. The setup screen is shown on top, with the accounts
        // screen as its parent.
        if (sgSetupConfig != null && sgSetupConfig.size() >= 1) {
            AccountSetupScreen setupScreen =
                new AccountSetupScreen((IntObjectMap) sgSetupConfig.get(0));
            setupScreen.displayable = next;
            next = setupScreen;
        }

        ((Canvas) next).repaint();
        showDisplayable(next);
    }

    public final void showMainCanvas(String msisdn) {
        log.info("continuing to mainCanvas");   //$NON-NLS-1$
        if (mainCanvas == null) {
            mainCanvas = new MessageListScreen(appState, this);
        }
        // Force account reload if started as a result of registration
        if (msisdn != null) {
            // The accounts are reloaded before bindCurrentAccount() so the list includes the account just
            // registered.
            appState.reloadAccounts();
            // The first sign-in connects, syncs and triggers the accounts as a start with
            // accounts does.
            session.token = nextId();
            TaskScheduler.getInstance().schedule(this);
        }

        mainCanvas.bindCurrentAccount();
        if (msisdn != null) {

            Hashtable hashtable = new Hashtable();
            hashtable.put("{0}", msisdn); //$NON-NLS-1$
            String message = Localizer.getFormatted("regCongrats", hashtable); //$NON-NLS-1$
            MessageDialog registeredInfo = new MessageDialog(message, 256);
            registeredInfo.setCommands(UiCommands.okCommand, null);
            CommandCanvas.showDialog(registeredInfo);

            // Autostart is registered only after a successful registration, when the platform
            // supports it and appConfig.debug is set.
            if (autostartable && !isAutostartRegistered()) {
                if (appConfig.debug) {
                    registerAutostart();
                }
            }
        }
        showDisplayable(mainCanvas);
    }

    /**
     * @return current displayable of the application.
     */
    public static Displayable getCurrentDisplayable() {
        return instance.currentDisplayable;
    }

    /**
     * @param nextDisplayable displayable to set
     * @param manage <code>true</code> to show it even if the current displayable
     * is not shown
     */
    public static void setDisplayable(Displayable nextDisplayable, boolean manage) {
        // Without manage, the new screen is only brought forward if the current one is visible, so
        // a minimized application stays in the background. The record below is updated either way.
        if (manage || (instance.currentDisplayable == null)) {
            display.setCurrent(nextDisplayable);
        } else {
            if (instance.currentDisplayable.isShown()) {
                display.setCurrent(nextDisplayable);
            }
        }
        // Always recorded, so getCurrentDisplayable() reports the intended screen even when it was
        // not put on the display.
        instance.currentDisplayable = nextDisplayable;
    }

    /**
     * @param nextDisplayable displayable to set, always sustained by Z7Socrates.
     */
    public static void showDisplayable(Displayable nextDisplayable) {
        setDisplayable(nextDisplayable, true);
    }

    private static int indexOfDigit(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private void detectPlatform() {
        String jacknifeProperty = System.getProperty("com.sonyericsson.jackknifeopen"); //$NON-NLS-1$
        String javaPlatform = System.getProperty("com.sonyericsson.java.platform"); //$NON-NLS-1$
        String basePlatform = System.getProperty("microedition.platform"); //$NON-NLS-1$
        boolean isSony = basePlatform.toLowerCase().indexOf("sonyericsson") >= 0; //$NON-NLS-1$

        int majorVersion = 0;
        int minorVersion = 0;
        if (javaPlatform != null) {
            try {
                // Parses the first number after the first digit as major and the text after the
                // following dot as minor, e.g. "ABC-7.2" gives 7 and 2.
                int versionStart = indexOfDigit(javaPlatform);
                if (versionStart >= 0) {
                    int versionEnd = javaPlatform.indexOf('.', versionStart);
                    majorVersion = Integer.parseInt(javaPlatform.substring(versionStart,
                        (versionEnd > 0 ? versionEnd : javaPlatform.length())));

                    if (versionEnd > 0) {
                        minorVersion = Integer.parseInt(javaPlatform.substring(versionEnd + 1)
                            .trim());
                    }
                }
            } catch (NumberFormatException nfe) {
                ;
            }
        }

        // Minimizable when the jackknife property is non-empty, or on a Sony Ericsson platform
        // with Java platform major version 6 or higher.
        minimizable = (jacknifeProperty != null && jacknifeProperty.length() > 0) || ((majorVersion >= 6) && isSony);

        // Autostart needs a Sony Ericsson platform with major version 7 or higher.
        autostartable = isSony && majorVersion >= 7;

        log.debug("Platform properties:");                                   //$NON-NLS-1$
        log.debug("Platform:      " + basePlatform);                         //$NON-NLS-1$
        log.debug("Java Platform: " + javaPlatform);                         //$NON-NLS-1$
        log.debug("Java version:  " + majorVersion + "." + minorVersion);    //$NON-NLS-1$
        log.debug("Minimizable:   " + minimizable);                          //$NON-NLS-1$
        log.debug("Autostartable: " + autostartable);                        //$NON-NLS-1$
        log.debug("Autostarted:   " + isAutostarted());                      //$NON-NLS-1$
    }

    /**
     * Start or reopenApplication is called.
     */
    @Override
    public void startApp() throws MIDletStateChangeException {

        try {
            // startApp is called again when the application resumes. Initialization runs only
            // once, and started is set only after it completes.
            if (!started) {
                detectPlatform();

                splashCanvas = new TextViewer();
                splashCanvas.loadText(Localizer.getString("starting")); //$NON-NLS-1$
                splashCanvas.addCommand(new Command("", Command.SCREEN, 2)); //$NON-NLS-1$
                splashCanvas.setTitle(Localizer.getString("starting")); //$NON-NLS-1$
                splashCanvas.headerImage = UiUtil.loadTitleImage("brand"); //$NON-NLS-1$
                showDisplayable(splashCanvas);

                log.trace("Starting Z7Socrates...");  //$NON-NLS-1$
                this.initialize();
                started = true;

            }
        } catch (SecurityException se) {
            log.error(se.getMessage());
            MessageDialog errorDialog = new MessageDialog(Localizer.getString("notAllowedtoRead"), 4096); //$NON-NLS-1$
            errorDialog.setCommands(UiCommands.exitCommand, null);
            CommandCanvas.showDialog(errorDialog);
            se.printStackTrace();

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Another application has been started on top of this MIDlet.
     */
    @Override
    public void pauseApp() {

    }

    /**
     * Shut down the application and notify the application manager
     */
    public final void shutDownApplication() {
        log.trace("shutDownApplication() and notifyDestroyed();"); //$NON-NLS-1$
        // Resources are released before notifyDestroyed, because destroyApp is not called after
        // notifyDestroyed.
        releaseResources();
        this.notifyDestroyed();
    }

    /**
     * Prepare MIDlet to shut down by releasing the resources held by this midlet.
     */
    @Override
    public void destroyApp(boolean unconditional) {
        log.trace("destroyApp()"); //$NON-NLS-1$
        releaseResources();
    }

    private void releaseResources() {
        log.trace("releaseResources()");    //$NON-NLS-1$
        // Each release step has its own try block, so a failed or null sessionManager does not
        // prevent the listeners from being stopped.
        try {
            sessionManager.close();
        } catch (Exception e) {
            log.error(e);
        }

        try {
            stopServices();
        } catch (Exception e) {
            log.error(e);
        }
    }

    public final void checkForUpgrades() {
        // A timestamp of 0 disables the check altogether, and nothing runs before the main canvas
        // exists.
        if (appConfig.timestamp != 0 && mainCanvas != null) {
            long now = System.currentTimeMillis();
            // 25 * 60 * 60 * 1000 is 90,000,000 ms (25 hours), which still fits in an int. A check
            // runs on every call while appConfig.connected is set, otherwise only once more than
            // 25 hours have passed since the stored timestamp.
            if (appConfig.connected || (now - appConfig.timestamp) > 25 * 60 * 60 * 1000) {
                log.debug("Checking for upgrades"); //$NON-NLS-1$
                // The timestamp is saved before the check starts, so a check that fails is not
                // retried until the next 25-hour window.
                appConfig.timestamp = now;
                appState.dataStore.saveSettings(appConfig);
                AccountsScreen as = new AccountsScreen(appState.dataStore, this);
                as.owner = this;
                as.startUpdateCheck();
            }
        }
    }

    public final void stopServices() {
        if (datagramListener != null) {
            datagramListener.stop();
        }

        if (smsListener != null) {
            smsListener.stopListening();
        }
    }

    public final void initialize() {
        instance = this;

        try {
            appState = new AccountSession();
        } catch (OutOfMemoryError e) {
            log.error("Not Enough Memory"); //$NON-NLS-1$
            Alert errorAlert =
                new Alert(Localizer.getString("error"), Localizer //$NON-NLS-1$
                    .getString("notEnoughMemory"), null, AlertType.ERROR); //$NON-NLS-1$
            errorAlert.setTimeout(Alert.FOREVER);
            errorAlert.addCommand(UiCommands.exitCommand);
            errorAlert.setCommandListener(this);
            showDisplayable(errorAlert);
            return;
        }
        settings = new ClientSettingsManager(appState.dataStore);

        log.debug("settings got"); //$NON-NLS-1$


        // SMS trigger registration is attempted only when the brand sets "push.enable_trigger" to
        // "1".
        if ("1".equals(Localizer.getString("push.enable_trigger"))) { //$NON-NLS-1$ //$NON-NLS-2$
            this.determineTriggerType();
            // An existing SMS registration from an earlier run is kept, and a new one is tried
            // only when none is found.
            if (!isSmsTriggerRegistered()) {
                boolean smsTriggerEnabled = registerSmsTriggers();

                // A failed registration only shows a warning, and startup continues.
                if (!smsTriggerEnabled) {
                    MessageDialog smsPushWarning =
                        new MessageDialog(Localizer.getString("noSMSPush"), 1024); //$NON-NLS-1$
                    CommandCanvas.showDialog(smsPushWarning);
                }
            } else {
                log.info("SMS triggers already registered, type:" + triggerType);  //$NON-NLS-1$
            }
        } else {
            log.info("No SMS triggers enabled in brand"); //$NON-NLS-1$
        }


        boolean isFirstRun;
        if (appState.getAccounts().size() > 0) {
            isFirstRun = false;

            // On an autostart launch the main canvas is not shown here. perform() shows it and then
            // minimizes.
            if (!isAutostarted()) {
                showMainCanvas(null);
            }
        } else {
            isFirstRun = true;
        }

        // The connection objects are created after the main screen is shown, so the user sees the
        // UI before networking is set up; the landing flow needs them, so it starts after them.
        this.messageBus = new ConnectionSession(null, null, settings);
        this.sessionManager = new ConnectionManager(messageBus, appState.dataStore);
        this.syncManager =
            new ServerCallbackHandler(messageBus, settings, Z7Socrates.maxRetries, sessionManager);

        this.eventHandler = new SyncContentHandler(messageBus);
        this.serviceHandler = new ResourceProvisioner(messageBus, settings);
        // Content handlers are registered before either listener starts, so incoming triggers find
        // them in place.
        messageBus.putDefaultContentHandler((byte) 0, (short) 256, eventHandler);
        messageBus.putDefaultContentHandler((byte) 0, (short) 6, serviceHandler);

        messageBus.setTransportObserver(new TransportNackHandler());

        if (isFirstRun) {
            new LandingFlow(this).advance();
        }



        // triggerType stays 0 when push triggers are disabled in the brand, and then no listener
        // is started.
        if (this.triggerType == 2) {

            smsListener = new SmsTriggerListener(this, settings, appConfig.retryCount);

            smsListener.startListening();

        } else if (this.triggerType == 1) {

            datagramListener = new DatagramListener(this, settings, appConfig.retryCount);

            datagramListener.start();

        }

        // The task that runs perform() is scheduled only when accounts exist. On a first run the
        // landing flow takes over instead.
        if (!isFirstRun) {
            session.token = nextId();
            TaskScheduler.getInstance().schedule(this);

        }

        // Repaints the current canvas every minute
        java.util.Timer timer = new java.util.Timer();

        TimerTask updateSenderTimeDisplayTask = new TimerTask() {
            private final Z7Socrates app = Z7Socrates.this;

            @Override
            public void run() {
                try {
                    Displayable current = Z7Socrates.getDisplayableOf(app);
                    if (current instanceof Canvas) {
                        ((Canvas) Z7Socrates.getDisplayableOf(app)).repaint();
                    }

                } catch (NullPointerException e) {
                    Z7Socrates.getLogOf(app).errorWithCause("Current displayable null for timed repaint", e); //$NON-NLS-1$
                }

            }
        };

        // The first run is delayed to one second past the next whole minute, then repeats every 60
        // s. For example, if now % 60000 is 42500, the delay is 60000 - 42500 + 1000 = 18500 ms.
        timer.scheduleAtFixedRate(updateSenderTimeDisplayTask, 60000L - System
            .currentTimeMillis() % 60000L + 1000L, 60000L);

    }

    /**
     * Minimize application if supported by platform.
     */
    public static void minimize() {
        if (minimizable) {
            // Setting a null displayable asks the platform to move the application to the
            // background.
            display.setCurrent(null);
        } else {
            instance.log.info("Platform does not support minimize"); //$NON-NLS-1$
        }
    }

    /**
     * @return return <code>true</code> if the SMS triggers were successfully registered
     */
    public static boolean registerSmsTriggers() {

        instance.log.info("Registering SMS Triggers..."); //$NON-NLS-1$

        int port = 4010;
        int n = port;

        try {
            // Ports 4010 to 4999 are tried in order. An IOException means that port could not be
            // registered, so the next one is tried.
            while (n < 5000) {
                try {
                    LogCanvas.getShared().debug("Trying port:" + n); //$NON-NLS-1$
                    PushRegistry.registerConnection(SMS_PUSH_REGISTRY_URL + n,
                        Z7Socrates.class.getName(), "*"); //$NON-NLS-1$
                    // The registered port is kept in appConfig.retryCount and saved.
                    // getRegisteredPort() returns it, and the listeners receive it in
                    // initialize().
                    appConfig.retryCount = n;
                    getInstance().appState.dataStore.saveSettings(appConfig);
                    break;

                } catch (ConnectionNotFoundException cnfe) {
                    instance.log.warn("SMS Triggers not supported with protocol '" //$NON-NLS-1$
                        + SMS_PUSH_REGISTRY_URL + "'"); //$NON-NLS-1$
                    return false;
                } catch (IOException ioe) {
                    n += 1;
                    continue;
                }
            }
        } catch (SecurityException se) {
            instance.log.warn("Not allowed to register SMS Triggers with protocol '" //$NON-NLS-1$
                + SMS_PUSH_REGISTRY_URL + "'"); //$NON-NLS-1$
            return false;
        } catch (Exception e) {
            instance.log.errorWithCause("Unexpected error with SMS Triggers registration", (e)); //$NON-NLS-1$
            return false;
        }

        if (n >= 5000) {
            instance.log.warn("No free port for SMS Triggers"); //$NON-NLS-1$
            return false;
        }

        instance.log.debug("SMS Triggers registered to port:" + appConfig.retryCount);//$NON-NLS-1$
        return true;

    }

    /**
     * Registers the autostart push connection.
     */
    public static boolean registerAutostart() {
        instance.log.debug("Registering autostart..."); //$NON-NLS-1$
        if (isAutostartRegistered()) {
            instance.log.debug("Autostart already registered"); //$NON-NLS-1$
            return true;
        }

        try {
            PushRegistry.registerConnection(AUTOSTART_PUSH_REGISTRY_URL, Z7Socrates.class.getName(),
                "*"); //$NON-NLS-1$
        } catch (SecurityException se) {
            instance.log.debug("Not allowed to register autostart with protocol '" //$NON-NLS-1$
                + AUTOSTART_PUSH_REGISTRY_URL + "'"); //$NON-NLS-1$
            return false;
        } catch (ConnectionNotFoundException cnfe) {
            instance.log.debug("Autostart not supported with protocol '" //$NON-NLS-1$
                + AUTOSTART_PUSH_REGISTRY_URL + "'"); //$NON-NLS-1$
            return false;
        } catch (Exception e) {
            instance.log.errorWithCause("Unexpected error with autostart registration", e); //$NON-NLS-1$
            return false;
        }

        instance.log.debug("Autostart registered."); //$NON-NLS-1$
        return true;
    }

    /**
     * Unregisters autostart connection.
     */
    public static void unregisterAutostart() {
        instance.log.debug("Unregistering autostart..."); //$NON-NLS-1$
        try {
            if (PushRegistry.unregisterConnection(AUTOSTART_PUSH_REGISTRY_URL)) {
                instance.log.debug("Autostart unregistered."); //$NON-NLS-1$
            } else {
                instance.log.debug("Autostart unregister failed."); //$NON-NLS-1$
            }
        } catch (Exception e) {
            instance.log.debug("Autostart unregistering threw exception: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Checked autostart status
     */
    public static boolean isAutostartRegistered() {
        // listConnections(false) lists every connection registered for this MIDlet.
        String[] pushRegistries = PushRegistry.listConnections(false);
        for (int i = 0; i < pushRegistries.length; i++) {
            if (pushRegistries[i].startsWith(AUTOSTART_PUSH_REGISTRY_URL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if SMS trigger type is present in push registry
     *
     */
    public static boolean isSmsTriggerRegistered() {
        String[] pushRegistries = PushRegistry.listConnections(false);
        for (int i = 0; i < pushRegistries.length; i++) {
            if (pushRegistries[i].startsWith(SMS_PUSH_REGISTRY_URL)) {
                LogCanvas.getShared().debug("Found SMS trigger connection:" + pushRegistries[i]); //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    public static boolean isAutostarted() {
        // listConnections(true) lists only connections with pending input, so this is true when
        // the launch came from the autostart push.
        String[] pushRegistries = PushRegistry.listConnections(true);
        for (int i = 0; i < pushRegistries.length; i++) {
            if (pushRegistries[i].startsWith(AUTOSTART_PUSH_REGISTRY_URL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the trigger type from the push URL: 2 for SMS, 1 for datagram, 3 otherwise.
     */
    private void determineTriggerType() {
        // The only value assigned to this URL is the "sms" prefix, so whenever push triggers are
        // enabled the type is 2.
        final String name = Z7Socrates.SMS_PUSH_REGISTRY_URL;

        if (name != null) {
            String lowerCase = name.toLowerCase();

            if (lowerCase.startsWith("sms")) { //$NON-NLS-1$
                this.triggerType = 2;
            } else if (lowerCase.startsWith("datagram")) { //$NON-NLS-1$
                this.triggerType = 1;
            } else {
                this.triggerType = 3;
            }
        }
    }

    /**
     * @return Port registered for the application
     */
    public static int getRegisteredPort() {
        return appConfig.retryCount;
    }

    /** @return the next id in sequence */
    public static synchronized Integer nextId() {
        // Post-increment, so the first id returned is 1.
        return new Integer(idCounter++);
    }

    public static Z7Socrates getInstance() {
        return instance;
    }

    public final DataStore getStore() {
        return (appState == null ? null : appState.dataStore);
    }

    // ===========================================
    // =
    // = TASK INTERFACE METHODS
    // =
    // ===========================================

    /**
     * Cancels execution of the task.
     */
    public final void cancel() {

    }

    /**
     * Not used by this task.
     */
    public final void handle(Object target) {
    }

    /**
     * Returns the result of the task, that is the StateHolder object.
     *
     * @return The state holder that holds the results of the task's work.
     */
    public final StateHolder getResult() {
        return session;
    }

    /**
     * Returns the status of the task.
     *
     * @return a Task status code
     */
    public final int getStatus() {
        return 0;
    }

    /**
     * Synchronized like nextId(), so the change to firstRun goes through the object lock.
     */
    private synchronized void markNotFirstRun() {
        this.firstRun = false;
    }

    /**
     * Connects, shows the main canvas when autostarted and syncs the accounts
     * once connected.
     */
    public final void perform() throws Exception {
        ObjectList accounts = appState.getAccounts();
        // Each account's service is initialized before connecting.
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            account.initService();
        }

        // now, connect
        boolean connected = sessionManager.connect(false);

        // firstRun makes the autostart show-and-minimize happen only once, even if perform() runs
        // again.
        if (isAutostarted() && firstRun) {
            showMainCanvas(null);
            if (!CommandCanvas.hasDialog()) {
                // Minimize only if there are no dialogs on top
                minimize();
            }
            markNotFirstRun();
        }

        // Upgrade checks, account sync and MSISDN validation run only after a successful connect.
        if (connected) {
            checkForUpgrades();
            for (int i = 0; i < accounts.size(); i++) {
                Account account = (Account) accounts.get(i);
                account.pingEndpoint();
                account.syncMailStore();
                account.getMailStore().flush();
            }
            sessionManager.checkTriggerConnections();
            // HTTP validation at startup runs only when the brand sets this key to "1". The
            // default is off.
            if ("1".equals(Localizer.getStringOrDefault("general.msisdn_validation_at_startup", "0"))) { //$NON-NLS-1$ //$NON-NLS-2$
                validate("http", null); //$NON-NLS-1$
            }
        }
    }

    public final void downloadUpdate(long timestamp) {
        String url = Localizer.getString("download.url") + timestamp; //$NON-NLS-1$
        log.debug("Update client with URL: " + url); //$NON-NLS-1$

        // Reset the update timestamp and locale.
        appConfig.lastUpdate = 0;
        appConfig.locale = ""; //$NON-NLS-1$
        getStore().saveSettings(appConfig);

        try {
            this.platformRequest(url);
            try {
                // Waits one second after handing the URL to the platform, then shuts down. With no
                // connection the application keeps running.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            shutDownApplication();

        } catch (ConnectionNotFoundException e) {
            log.debugWithCause("No connection!", e); //$NON-NLS-1$
        }
    }

    public static void repaintCurrent() {
        if (getCurrentDisplayable() instanceof CommandCanvas) {
            ((CommandCanvas)getCurrentDisplayable()).repaint();
        }
    }

    public final String getHardwareId() {

        String imei = null;
        if (System.getProperty("com.sonyericsson.imei") != null) { //$NON-NLS-1$
            imei = System.getProperty("com.sonyericsson.imei"); //$NON-NLS-1$
        } else if (System.getProperty("com.nokia.mid.imei") != null) { //$NON-NLS-1$
            imei = System.getProperty("com.nokia.mid.imei"); //$NON-NLS-1$
        } else if (System.getProperty("phone.imei") != null) { //$NON-NLS-1$
            imei = System.getProperty("phone.imei"); //$NON-NLS-1$
        }  else if (System.getProperty("IMEI") != null) { //$NON-NLS-1$
            imei = System.getProperty("IMEI"); //$NON-NLS-1$
        } else if (System.getProperty("imei") != null) { //$NON-NLS-1$
            imei = System.getProperty("imei"); //$NON-NLS-1$
        }

        // Without any known IMEI property, the id falls back to the identity prefix followed by
        // the platform name.
        if (imei == null) {
            imei = appState.getIdentity().idPrefix + System.getProperty("microedition.platform"); //$NON-NLS-1$
        }

        log.debug("Hardware id :" + imei); //$NON-NLS-1$

        return imei;

    }

    /**
     * Generates a code to be used for validating the MSISDN.
     *
     * @return the encoded code.
     */
    public final String createValidationCode() {

        //The first byte is a random mask, which is stored as is
        byte random = (byte) new Random().nextInt();

        CompositeId cid = settings.relayAddress;
        byte[] bytes = new byte[9];
        // The mask goes unmasked into byte 0, so the 9-byte result carries everything needed to
        // undo the XOR.
        bytes[0] = random;
        byte[] address = new byte[8];
        cid.writeToArray(address, 0);
        for (int i = 0; i < 8; ++i) { // Encode compositeID with the mask
            // The compound assignment also overwrites address[i] with the masked value. Each byte
            // is XORed with the mask, e.g. mask 0x5A and address byte 0x12 give 0x48. XORing with
            // the stored mask again restores the address.
            bytes[i + 1] = address[i] ^= random;
        }

        // Encoded from the bytes themselves: a String of them would lose every byte above 0x7F on a
        // host whose default charset is not ISO-8859-1.
        return new String(Codec.encode(bytes));
    }


    /**
     * Performs MSISDN Validation either via SMS or HTTP depending on the
     * given type and returns null in case of SMS validation or the actual
     * HTTP response from the server in case of HTTP validation.
     *
     * @param type Either of http or sms
     * @param bcode Code to be sent as part of HTTP validation
     * @return The actual HTTP response from the server in case of
     *         HTTP validation, null otherwise
     */
    public final String validate(String type, String bcode) {

        // A null type returns null without generating a code. An unrecognized type still generates
        // one and returns null.
        if (type == null) {
            return null;
        }

        String response = null;


        String sendCode = createValidationCode();

        if ("sms".equals(type)) { //$NON-NLS-1$
            // SMS validation sends the keyword, a space, then the code, and always returns null.
            String keyword = Localizer.getStringOrDefault("general.validation_keyword", ""); //$NON-NLS-1$ //$NON-NLS-2$
            CommonUtils.sendSms(Localizer.getString("general.validation_phonenumber"), keyword + " " + sendCode); //$NON-NLS-1$ //$NON-NLS-2$
        } else if ("http".equals(type)) { //$NON-NLS-1$
            response = sendHttpValidation(sendCode, bcode);
        }

        return response;
    }

    private String sendHttpValidation(String sendCode, String bcode) {

        String response = null;

        try {
            String url = Localizer.getStringOrDefault("general.msisdn_validation_url", null); //$NON-NLS-1$

            // Without a configured validation URL nothing is sent and null is returned.
            if (url != null) {

                if (bcode != null) {
                    // bcode is appended after an "&" separator.
                    sendCode = sendCode + "&" + bcode;
                }

                response = CommonUtils.httpGet(url, sendCode);
            }

        } catch (Exception e) {
            log.error("Exception while sending HTTP Validation "); //$NON-NLS-1$
        }

        return response;
    }

    //==========================================
    // CommandListener implementation
    //#=========================================
    /**
     * Listens to commands of Canvas object
     */
    public void commandAction(Command c, Displayable d) {
        // Only the exit command is handled here. All other commands are ignored.
        if (c == UiCommands.exitCommand) {
            shutDownApplication();
            return;
        }
    }

    /**
     * @return underlying displayable from the application instance
     */
    public static Displayable getDisplayableOf(Z7Socrates app) {
        return app.currentDisplayable;
    }

    /**
     * @return underlying log from the application instance
     */
    public static LogCanvas getLogOf(Z7Socrates app) {
        return app.log;
    }
}
