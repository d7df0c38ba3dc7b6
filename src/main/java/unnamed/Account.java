/*
 * Holds one mail account's identity, settings, connection and status, and drives its ping and sync
 * cycle. initialize() creates the MailStore; initService() then registers a settings mediator and
 * builds the SyncCounter on the shared message bus, and activateServices and updateSetting push
 * AccountSettings values through that mediator. startPingLoop hands the account to the scheduler
 * as a Task; perform connects, syncs and marks the ping as waiting, and a background thread
 * reschedules it every five minutes until handle clears it. Status and connection changes refresh
 * the accounts list or this account's settings screen, or show dialogs when a CommandCanvas is
 * current.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

public final class Account implements Task, ResponseCallback {
    
    public LogCanvas log = LogCanvas.getInstance();
    
    // We keep account information in this class
    public int requestId = -1;
    public int flags = 0;
    public int accountId;
    public int sessionId;
    public String accountName;
	public String statusText;
	public String errorText;
    public String detail;
    public String userName = "";
    public Hashtable stringOverrides;
    public Vector views;
    public String ispId = "";
    public String ispLabel = "";
    public int connectAttempts = 0;
    public boolean dirty = false;
	public AccountSettings settings;
	public boolean hasNewMail = false;
    /**
     * Each element is an int[2] of {folderId, subscriptionId}; addSubscription keeps the pairs
     * unique.
     */
    private Vector subscriptions;
    /**
     * Account status code; setStatus reacts to 3 (completes a waiting ping), 4 (authentication
     * failure) and 6 (expired), and getStatusMessage also maps 7 to a synchronizing text.
     */
    public byte status = 2;
    /**
     * The code logs a change to 1 as the endpoint going up and a change to 2 as it going down; 0
     * is the starting value, and a move from it is logged either way.
     */
    public byte connectionState = 0;
    public SyncCounter connection;
    public Profile serviceHandler;
    /**
     * Address passed with the account's byte id to the message bus, the mediator, the ping service
     * and the setup screen.
     */
    public CompositeId pingSender;
    public SDSettingsMediator serviceSession = null;
    private MailStore mailStore;
	private boolean initialized = false;
	public int syncPeriod;
	public long lastSyncTime = 0;
    private PingService pingService;    
	public int lastEventId = -1;
	public boolean enabled;
	public boolean offline = false;
	public boolean suspended = false;
    /**
     * The current ping request; its token identifies it to the TaskScheduler, and state 2 means it
     * is waiting for completion.
     */
    public StateHolder pendingPing;
    /**
     * Counts scheduled pings in the current loop; 0 means no loop is running, and startPingLoop
     * refuses to start another while it is nonzero.
     */
    public int pingAttempts = 0;
    /**
     * Decides whether perform asks the session manager for a first-time connect; it turns false
     * after the first connect that does not throw.
     */
    private boolean firstConnect = true;


    /**
     * Starts with accountId -1, which initialize() rejects, so the caller must assign a real id
     * before initializing.
     */
    public Account(String accountName) {
        this.accountName = accountName;
        settings = new AccountSettings(); 
        views = new Vector();
        accountId = -1;
        sessionId = -1;
        detail = "";
        errorText = "";
        statusText = "";
        ispLabel = "";
        subscriptions = new Vector();
        stringOverrides = null;
    }

	/**
	 * Maps availability onto connection state 1 or 2; cancel, which drops any pending ping, runs
	 * only when the endpoint is unavailable and the caller asks for it.
	 */
	public final void setConnected(boolean available, boolean cancel) {
		if(!available) {
			updateConnectionState((byte) 2);
			if(cancel) {
				cancel();
			}
		}
		else {
			updateConnectionState((byte) 1);
		}
	}

    /**
     * Sets the state without logging or dialogs; a repeated value returns early, so screens are
     * refreshed only on a real change.
     */
    public final void setConnectionState(byte state) {
        if (this.connectionState == state) {
            return;
        }
        this.connectionState = state;
        Displayable d = Z7Socrates.getCurrentDisplayable();
        if (d instanceof AccountsScreen) {
			// State 0 of the accounts screen is the only one whose labels are refreshed, and
			// returning here skips the settings-display check.
			if (((AccountsScreen) d).state == 0) {
				((AccountsScreen) d).refreshLabels();
				return;
            }
        }
        if (d instanceof AccountSettingsDisplay) {
			if (((AccountSettingsDisplay) d).account == this) {
                ((AccountSettingsDisplay) d).refreshStatus();
            }
        }
    }
    
    /**
     * Unlike setConnectionState, this logs up/down transitions and, on a move into state 2 while a
     * CommandCanvas is current, shows a dialog before refreshing screens.
     */
    public final void updateConnectionState(byte connectionState) {
        if (this.connectionState == connectionState) {
        	return;
        }
        byte oldConnectionState = this.connectionState;
        this.connectionState = connectionState;
        if (this.connectionState == 1) {
        	if (oldConnectionState == 2 || oldConnectionState == 0) {
        		log.info("Endpoint corresponding to account " + this.accountName + " is up");
            }
        } else if (this.connectionState == 2) {
        	if (oldConnectionState == 1 || oldConnectionState == 0) {
        		log.info("Endpoint corresponding to account " + this.accountName + " is down");
        		
        		if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
    				Hashtable args = new Hashtable();
    				args.put("{0}", this.accountName);
    		        String text;
    		        // An expired account (status 6) gets the expiry text instead of the generic
    		        // unavailable message, e.g. "Work " plus the accountExpired string.
    		        switch (status) {
    		        case 6:
    		        	text = accountName + " " + Localizer.getString("accountExpired");
    		        	break;
    		        default:
    		        	text = Localizer.getFormatted("connectorUnavailable", args);
    		            break;
    		        }
    		        log.debug("showing account error status:" + status);
    				CommandCanvas.showDialog(new MessageDialog(text, 1024));
        		}
            }
        }
        
    	Displayable d = Z7Socrates.getCurrentDisplayable();
        if (d instanceof AccountsScreen) {
			if (((AccountsScreen) d).state == 0) {
				((AccountsScreen) d).refreshLabels();
				return;
            }
        }
        if (d instanceof AccountSettingsDisplay) {
			if (((AccountSettingsDisplay) d).account == this) {
                ((AccountSettingsDisplay) d).refreshStatus();
            }
        }
    }

    /**
     * The waiting-ping check runs before the equality test, so reporting status 3 again still
     * completes a ping whose state is 2.
     */
    public final void setStatus(byte status) {
    	byte oldStatus = this.status;
    	this.status = status;
        if (status == 3 && pendingPing != null 
                && pendingPing.state == 2) {
            handle(new Boolean(true));
        }        
		if (oldStatus == status) {
			return;
        }
        // If the accounts screen in state 0 or this account's settings display is current, the
        // method returns after refreshing, so the expiry and authentication handling below is
        // skipped.
        Displayable d = Z7Socrates.getCurrentDisplayable();
        if (d instanceof AccountsScreen) {
			if (((AccountsScreen) d).state == 0) {
				((AccountsScreen) d).refreshLabels();
				return;
            }
        }
        if (d instanceof AccountSettingsDisplay) {
			if (((AccountSettingsDisplay) d).account == this) {
                ((AccountSettingsDisplay) d).refreshStatus();
				return;
            }
        } 
        if (status == 6) {
            // An expired account only sends the user back to the main canvas when it is the
            // current account.
            if (Z7Socrates.getInstance().appState.getCurrentAccount() == this) {
                Z7Socrates.getInstance().showMainCanvas((String) null);
            }
        } else if (status == 4) {
			// Authentication failure clears any open dialogs, shows the failure message and opens
			// the setup screen for this account.
			CommandCanvas.clearDialogs();
			Hashtable args = new Hashtable();
			args.put("{0}", accountName);
			MessageDialog dlg = new MessageDialog(Localizer.getFormatted("authenticationFailed",
                    args), 1024);
			CommandCanvas.showDialog(dlg);
			AccountSetupScreen ass = new AccountSetupScreen(pingSender, this);
			Z7Socrates.showDisplayable(ass);
        } 
	}    

    /**
     * Only statuses 4, 6 and 7 have a message; every other status yields an empty string.
     */
    public final String getStatusMessage() {
        Hashtable args = new Hashtable();
        args.put("{0}", this.accountName);
        switch (status) {
        case 4:
            return Localizer.getFormatted("authenticationFailed", args);
        case 6:
            return this.accountName + " " + Localizer.getString("accountExpired");
        case 7:
            return Localizer.getString("synchronizing");
        default:
            return "";
        }
    }
    
    /**
     * The initialized flag makes this run once. initialize() must have run first, because
     * mailStore and mailStore.listeners are read while building the SyncCounter.
     */
    public final void initService() {        
        if (!initialized) {
			// The account id is narrowed to a byte for the bus key, so ids above 127 wrap, e.g.
			// 300 becomes 44.
			serviceSession = new SDSettingsMediator((byte)accountId, 
                    pingSender, accountId, 
					Z7Socrates.getInstance().getStore(), this);
			ConnectionSession mgr = Z7Socrates.getInstance().messageBus;
			serviceSession.attach(mgr);
			serviceSession.serviceManager = this;
		    // Registers the mediator on the bus as the handler for service id 255 under this
		    // account's key.
		    mgr.putContentHandler((byte) accountId, pingSender, 
                    (short) 255, serviceSession);
            ClientMailSyncServiceInfo mgrSession;
            short state = SharedState.value;
            connection = new SyncCounter(state, null, 
                    mailStore, (mgrSession = new ClientMailSyncServiceInfo(mgr, 
                            pingSender, (byte) accountId, new ReadStatus(), 
                            null, mailStore, mailStore, state)), 
                            new ManagedOperation(mailStore, 
                                    mailStore.listeners, 
                                    new ChangeMerger()), true);               
            // The sync info is created inside the SyncCounter constructor call, so its sender can
            // only be linked back to the counter after construction.
            mgrSession.sender = connection;
			initialized = true;
        }
    }
    
	/**
	 * Reads and clears the flag in one call, so each new-mail signal is reported at most once.
	 */
	public final boolean consumeNewMailFlag() {
		if (hasNewMail) {
			hasNewMail = false;
			return true;
        }
		return false;
	}

    public final boolean hasSubscriptions() {
		if (subscriptions.size() > 0) {
			return true;
		}
		return false;
	} 

	/**
	 * Ignores a pair already stored; a new pair repaints the message list if it is the current
	 * screen.
	 */
	public final void addSubscription(int folderId, int subscriptionId) {
		int[] tmp;
		for (int i=0;i<subscriptions.size();i++) {
			tmp = (int[])subscriptions.elementAt(i);
			if (tmp[0] == folderId && tmp[1] == subscriptionId) {
				return;
            }
        }
		tmp = new int[2];
		tmp[0] = folderId;
		tmp[1] = subscriptionId;
		subscriptions.addElement(tmp);
		Displayable d = Z7Socrates.getCurrentDisplayable();
		if (d != null && d instanceof MessageListScreen) {
			((MessageListScreen)d).repaint();
        }        
	}

	/**
	 * Removes stored pairs equal to the given one, then repaints the message list if it is
	 * showing.
	 */
	public final void removeSubscription(int folderId, int subscriptionId) {
		int[] tmp;
		for (int i=0;i<subscriptions.size();i++) {
			tmp = (int[])subscriptions.elementAt(i);
			if (tmp[0] == folderId && tmp[1] == subscriptionId) {
				subscriptions.removeElementAt(i);
			}
		}
		Displayable d = Z7Socrates.getCurrentDisplayable();
		if (d != null && d instanceof MessageListScreen) {
			((MessageListScreen)d).repaint();
        }        
	}
    
	/**
	 * Replaces the list without repainting any screen.
	 */
	public final void clearSubscriptions() {		
		subscriptions = new Vector();
	}    
            
    /**
     * Order matters: the mediator handles service state and collects properties first, each
     * requested service then gets its values, and flushPending sends everything at the end.
     */
    public final void activateServices(ObjectList netServiceIds) {
        serviceSession.handleServiceState();
        serviceSession.collectProperties();
        ElementIterator i = netServiceIds.iterator();
        while(i.hasMore()) {
            short serviceId = ((Short)i.next()).shortValue();
            activateService(serviceId);
        }
        serviceSession.flushPending();
	}
    
    /**
     * Does nothing without a mediator. Service 256 gets its row 0 values from settings; 261 gets
     * none but is still applied; any other id is logged and returns before applyContext.
     */
    private void activateService(short serviceId) {
        if (serviceSession != null) {
            log.debug("activating service "
                    + PacketProtocol.describeService(serviceId)
                    + "for account " + this.accountId);
            ServiceContent service;
            switch (serviceId) {
            case 256:
                service = getServiceContent((short) 256);
                if (service != null) {
                    service.setValue(0, 4, new Integer(0));
                    service.setValue(0, 1, new Integer(settings.maxRetries));
                    service.setValue(0, 2, new Integer(2));
                    service.setValue(0, 6, settings.signature);
                    service.setValue(0, 7, new Boolean(settings.signatureEnabled));
                }
                break;
            case 261:
                break;
            default:
                log.error("ERROR attempting to activate unsupported service content id = " + serviceId);
                return;
            }

            serviceSession.applyContext(serviceId, (byte) 1);
        }        
    }

    /**
     * Connects the session before sending. For service 256, each value is sent only while its
     * AccountSettings flag is clear: flag 1 guards maxRetries, 8 the signature text and 4 the
     * signature switch.
     */
    public final void updateSetting(short serviceId) throws Exception {
        ServiceContent service;
        Z7Socrates.getInstance().sessionManager.connect(false);
		log.debug("updating setting " 
                + PacketProtocol.describeService(serviceId)
                + "for account " + this.accountId);
        switch (serviceId) {
        case 256:
        	service = getServiceContent((short) 256);
			if (service != null) {
				if (!settings.hasFlag(1)) {
          	    	service.setValue(0, 1, new Integer(settings.maxRetries));
					log.debug("Sending max age");
                }
				if (!settings.hasFlag(8)) {
					service.setValue(0, 6, settings.signature);
					log.debug("sending sig text");
                }
				if (!settings.hasFlag(4)) {
					service.setValue(0, 7, new Boolean(settings.signatureEnabled));
					log.debug("sending sig text");
                }
				// Values are collected and flushed only when a mediator exists; otherwise the
				// changes set above stay unsent.
				if (serviceSession != null) {
					serviceSession.collectValues((short) 256);
					serviceSession.flushPending();
					return;
                }
            }
            break;
        default:
            log.error("ERROR attempting to update unsupported service content id = " + serviceId);
            break;
        }
    }

    /**
     * Refuses the placeholder id -1; the MailStore constructor receives this account.
     */
    public final void initialize() throws RecordStoreFullException {
    	if (this.accountId == -1) {
    		log.error("Can't initialize account that doesn't have valid id");
    		return;
    	}
        this.mailStore = new MailStore(this);
    }

    /**
     * Returns null until initialize() has run. On first use the store is opened and loaded, and
     * every registered view is added to it.
     */
    public final MailStore getMailStore() {
    	if (this.mailStore == null) {
    		log.error("Account hasn't been initialized");
    		return null;
    	}
		if (!mailStore.ready) {
			mailStore.open();
			mailStore.load();
			for (int i = 0; i < views.size(); i++) {
				mailStore.addView((MessageListScreen) views.elementAt(i));
			}
		}

        return mailStore;
    }

    /**
     * Sync runs on a minimum-priority thread, so this returns at once; without a MailStore nothing
     * starts.
     */
    public final void syncMailStore() {
		if (mailStore != null) {
            Thread t = new Thread(new Runnable() {
                                       
                private final Account account;
                
                {
                    this.account = Account.this;
                }
                
                public final void run() {
					account.mailStore.syncMailStore();
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
	}
    
	/**
	 * Identity is the accountId alone, so two accounts that both still have id -1 compare equal.
	 */
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
        }		
		if (!(o instanceof Account)) {
			return false;
        }		
		if(((Account)o).accountId == this.accountId) {
			return true;
		}
        return false;
	}

    /**
     * Looks first for a stored resource named by ispId, then for a bundled "/<ispId>.png"; only
     * when neither exists is the generic logo loaded and tinted with color, so found icons come
     * back untinted.
     */
    public final Image getIcon(int color) {
        Z7Resource iconRsrc;
        Image icon = null;

        if ((iconRsrc = Z7Socrates.getInstance().getStore().getResource(ispId)) == null) {
            try {
                return Image.createImage("/" + ispId + ".png");
            } catch(IOException e) { //There is no icon matching the ISP. Loading generic logo.
                icon = ImageLoader.loadImage("generic_isp.png");
                icon = UiUtil.tintImage(icon, color);                    
            }
        } else {
            icon = Image.createImage(iconRsrc.data, 0, iconRsrc.data.length);
        }        
        return icon;
    }

    private ServiceContent getServiceContent(short serviceId) {
        return serviceSession.getMediator(serviceId);
    }

    /**
     * Advertises exactly two services, 256 with the poll mode and 261 with the folder mode.
     */
    public final TagConstant advertiseServices(ObjectList results) {
        results.add(new ServiceState((short) 256, 
                settings.pollMode));
        results.add(new ServiceState((short) 261,
                settings.folderMode));
    	return TagConstant.zeroValue;
    }

    /**
     * Returns -1 for any service other than 256 or 261.
     */
    public final byte getServiceState(short serviceId) {
        byte state = -1;

        switch (serviceId) {
        case 256:
            state = settings.pollMode;
            break;
        case 261:
            state = settings.folderMode;
            break;
        default:
            log.error("Trying to get service state for UNSUPPORTED service " + serviceId);
            break;
        }
        return state;
    }

    /**
     * The short state is narrowed to a byte before being saved, e.g. 300 is stored as 44; each
     * supported change is written back through updateAccountData.
     */
    public final TagConstant setServiceState(short serviceId, short state) {
        log.debug("SETTING service state of "
                + PacketProtocol.describeService(serviceId) + " to " + state);
        DataStore store = Z7Socrates.getInstance().getStore();
        switch (serviceId) {
        case 256:
            settings.pollMode = (byte)state;
            store.updateAccountData(this);
            break;
        case 261:
            settings.folderMode = (byte)state;
            store.updateAccountData(this);
            break;
        default:
            log.error("Trying to set service state for UNSUPPORTED service " + PacketProtocol.describeService(serviceId));
            break;
        }
    	return TagConstant.zeroValue;
    }

    /**
     * Only logs the advertisement and reports success.
     */
    public final TagConstant processAdvertisement(ObjectList services) {
        log.debug("Z7ServiceSetupHandler.processServiceAdvertisement " + services);
        return TagConstant.zeroValue;
    }

	public final TagConstant getOkResult() {
        return TagConstant.zeroValue;
	}

    // ping methods
    public final void pingEndpoint() {
        log.debug("Pinging endpoint for account '" + accountName + "'");
		ConnectionSession mgr = Z7Socrates.getInstance().messageBus;                  
        mgr.sendStatus(
                (byte)accountId, 
                pingSender, 
                this, 
                Z7Socrates.nextId(), true, false, false);
    }

    /**
     * For the compose and mark-unread commands an ISP-specific key is tried first, e.g. ispId
     * "abc" looks up "abc.isp.menu.compose", falling back to the plain key; these two keys never
     * consult stringOverrides, while every other key uses an override before the Localizer.
     */
    public final String getLocalizedString(String key) {
        String locString = null;
        if (null == key) {
            return null;
        }
        if (key.equals("commandCompose")) {
            locString = Localizer.getStringOrDefault(ispId + ".isp.menu.compose", (String)null);
        } else if (key.equals("commandMarkUnread")) {
            locString = Localizer.getStringOrDefault(ispId + ".isp.menu.mark_unread", (String)null);
        } else if (stringOverrides != null && stringOverrides.containsKey(key)) {
            return (String) stringOverrides.get(key);
        } else {
            return Localizer.getString(key);
        }        
        if (null == locString) {
            locString = Localizer.getString(key);
        }
        return locString;
    }
    
    /**
     * Created lazily under the object lock so only one instance is built and registered as the
     * handler for service id 254.
     */
    public final synchronized PingService getPingService() {
    	if (pingService == null) {
            pingService = new PingService(Z7Socrates.getInstance().messageBus, (byte) accountId, pingSender);
            Z7Socrates.getInstance().messageBus.putContentHandler((byte) accountId, pingSender, (short) 254, pingService);
    	}
        return pingService;
    }

    /**
     * firstConnect is reset even when a loop is already running, so the next perform still
     * requests a first-time connect.
     */
    public final void startPingLoop() {
        firstConnect = true;
    	if (pingAttempts != 0) {
    		log.debug("Already requested");
    		return;
		}
        pendingPing = new StateHolder();
        pendingPing.token = Z7Socrates.nextId();
        TaskScheduler.getInstance().schedule(this);
        incrementPingAttempts();
        // Re-schedules the ping while the previous one is still waiting
        new Thread(new Runnable() {
            private final Task task;
            {
                this.task = Account.this;
            }
            public final void run() {
                final int MAX_PING_ATTEMPTS = 5;
                final long SLEEP_TIME = 300000; // 5 minutes
                // With the first ping counted as 1, the loop reschedules at most four more times,
                // reaching 5; a reset to 0 by handle also ends it.
                while (pingAttempts < MAX_PING_ATTEMPTS && pingAttempts != 0) {
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        log.infoWithCause("Z7Account:Interrupted", e);
                    }
                    
                    StateHolder ping = pendingPing;
                    // A ping that was cleared or is not yet in state 2 ends the loop instead of
                    // being rescheduled.
                    if (ping == null || 
                            ping.state != 2) {
                        break;
                    }
					pendingPing = new StateHolder();
                    pendingPing.token = Z7Socrates.nextId();
                    TaskScheduler.getInstance().schedule(task);
                    incrementPingAttempts();
                }
                // Reached by break or by the limit, so the counter is always back at 0 when this
                // thread ends, allowing a new loop.
                resetPingAttempts();
            }
        }).start();
    }

	/**
	 * With popNew, a waiting ping is replaced and rescheduled once without counting an attempt or
	 * starting a thread; otherwise a full ping loop starts.
	 */
	public final void restartPing(boolean popNew) {
        if (popNew) {
    		if (pendingPing == null || pendingPing.state != 2) {
    			return;
    		}
			pendingPing = new StateHolder();
            pendingPing.token = Z7Socrates.nextId();
            TaskScheduler.getInstance().schedule(this);
        } else {
        	startPingLoop();
        }
    }

    /**
     * Synchronized together with resetPingAttempts because the counter is changed both by callers
     * and by the ping loop thread.
     */
    private synchronized void incrementPingAttempts() {
        pingAttempts++;
    }

    public final synchronized void resetPingAttempts() {
        pingAttempts = 0;
    }
    
    /**
     * A failed connect is only logged, so the sync still runs and firstConnect stays true for the
     * next attempt.
     */
    public final void perform() throws Exception {
        try {
            Z7Socrates.getInstance().sessionManager.connect(firstConnect);
            firstConnect = false; 
        } catch (Exception e) {
            log.errorWithCause("Failed to connect with account " + accountName, e);
        }
        TagConstant result = connection.startFullSync();
        log.debug("RESULT:" + result);
        connection.requestSync(true);
        // The ping waits (state 2) until status 3 or a notification completes it.
        StateHolder ping = pendingPing;
        if (ping != null) {
            ping.state = 2;
        }
    }
    
	/**
	 * A ClientException with codeHundredFive marks the endpoint down only while a BaseScreen is
	 * showing. This bypasses updateConnectionState, so no screen is refreshed.
	 */
	public final void handle(Object notification) {
        // This error path changes only connectionState and a dialog; any pending ping is left
        // untouched.
        if (notification instanceof ClientException) {
            ClientException error = (ClientException) notification;
            if (error.code.equals(StatusCode.codeHundredFive)) {            
                if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
                    Hashtable args = new Hashtable();
                    args.put("{0}", this.accountName);
                    this.connectionState = 2;
                    CommandCanvas.showDialog(new MessageDialog(Localizer.getFormatted("connectorUnavailable", args), 1024));
                }
            }
        } else {
            // Any other notification, including the Boolean sent by setStatus, completes the
            // pending ping and ends the attempt count.
            if (pendingPing != null) {
                // The waiting ping is done, so the scheduler no longer keeps it.
                TaskScheduler.getInstance().removeExecuting(pendingPing.token);
                resetPingAttempts();
    			if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
                    log.debug("Check email result:" + notification);
    				// The up-to-date message replaces a dialog already open; with no dialog
    				// showing, nothing is displayed.
    				if (CommandCanvas.hasDialog()) {
    		    		CommandCanvas.clearDialogs();
                        Hashtable args = new Hashtable();
                        args.put("{0}", this.accountName);
    					MessageDialog dlg = new MessageDialog(Localizer.getFormatted("accountUpToDate", args), 256);
    					CommandCanvas.showDialog(dlg);
                    }
                }
                pendingPing = null;
            }
        }
	}

    /**
     * Cancels the scheduled task by the ping's token before dropping the ping.
     */
    public final void cancel() {
        if (pendingPing != null) {
            TaskScheduler.getInstance().cancel(pendingPing.token);
        }
        pendingPing = null;
        handle((Object) null);
    }

    /**
     * Exposes the current ping request, or null when none is pending.
     */
    public final StateHolder getResult() {
		return pendingPing;
    }

    /**
     * Reports accountId, not the status byte.
     */
    public final int getStatus() {
        return accountId;
    }

    /**
     * Like onError, this marks the endpoint down directly, without the logging and screen refresh
     * of updateConnectionState.
     */
    public final void onResultWithCode(CompositeId address, Object objectID, byte reason) {
        log.info("[Z7Account] >> Send failed for PING " + objectID + " reason " + reason);
        this.connectionState = 2;
    }
    
    /**
     * Sets the state directly, so no screen is refreshed for this change.
     */
    public final void onResult(CompositeId address, Object objectID) {
        log.info("[Z7Account] >> Send Succeeded for PING " + objectID);
        this.connectionState = 1;
    }

    public final void onError(CompositeId address, Object objectID) {
        LogCanvas.getShared().info("[Z7Account] >> Send TIMEDOUT for PING" + objectID);
        this.connectionState = 2;
    }
}
