/*
 * Shows either the account list with its connection status (state 0) or a paged list of brands to
 * set a new account up from (state 1), and rebuilds its items from the data store whenever state
 * or page changes. Item events and commands lead to the setup, settings, about, exit and delete
 * flows. The update check runs as a scheduled task: startUpdateCheck shows a progress dialog and
 * schedules this object, perform sends the request, and handle reads the reply and picks the next
 * dialog. scrollOffset records which confirmation dialog is open, so handleCommand knows what a
 * positive answer means.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AccountsScreen extends TabbedItemForm implements
        CommandListener, Listener, Task, UiCommands, CommandHandler {

    private LogCanvas log;

    /**
     * Store passed in as settings by both constructors; it supplies the account list, the settings
     * flags and brand image resources.
     */
    private DataStore accounts;

    private Z7Socrates client;
    
    /**
     * Brand maps shown in state 1. Key 39 holds the page a brand belongs to, key 49 its name and
     * key 11 its label.
     */
    private ObjectList brands;
    
    /** state: behave like settings (0) or choose account types (1) */
    public int state;
    /**
     * Number of brand rows on the current page, not counting the heading row that page 1 starts
     * with.
     */
    private int shownCount;
    /**
     * Account index captured when the delete dialog opens, because the confirmation arrives later
     * through handleCommand.
     */
    private int deleteIndex = 0;
    
    /**
     * One-based brand page. The "moreChoices" entry increments it and the back command decrements
     * it.
     */
    private int page = 1;
    /**
     * Shared between startUpdateCheck, perform, cancel and handle: it holds the request token, the
     * reply data and the status (2 sent, 3 cancelled, 4 handled).
     */
    private StateHolder updateCheck;
    /**
     * First id in the reply's resource list; downloadUpdate receives it when the user accepts an
     * update.
     */
    private long updateId;
    /**
     * True when the settings dirty flag is set and at least one account exists; it hides the
     * add-account entry and keeps the account commands on every row.
     */
    private boolean exclusive;
    
    /**
     * Defaults to this screen. When it is a LandingFlow, update results go back to that flow's
     * showStep instead of opening dialogs here.
     */
    public Object owner;
    
    public AccountsScreen(DataStore settings, Z7Socrates client) {
        super(Z7Socrates.getCurrentDisplayable());
        log = LogCanvas.getInstance();
        this.state = 0;
        this.client = client;
        this.accounts = settings;
        setCommandListener(this);
        // rebuild reads state, client and accounts, so it must run after they are assigned.
        rebuild();
        owner = this;
    }
    
    public AccountsScreen(DataStore settings, Z7Socrates client, ObjectList brands) {
    	super(Z7Socrates.getCurrentDisplayable());
        log = LogCanvas.getInstance();
        this.state = 1;
        this.brands = brands;
        this.client = client;
        this.accounts = settings;
        setCommandListener(this);
        rebuild();
        owner = this;
    }
    
    /**
     * Item layout is slot 0 status line, slot 1 separator, accounts from slot 2, one empty slot,
     * then the add entry. With two accounts they take slots 2 and 3 and the add entry lands in
     * slot 5, which is why callers map selectedIndex - 2 to an account.
     */
    private void buildSettingsItems() {
        reset();
                
        clearCommands();
        Widget w;
        int idx = 0;
        ImageLabelItem s;
        // A value of -1 means the session is disconnected; any other value is the connection start
        // time.
        long ts = Z7Socrates.getInstance().sessionManager.connectedSince;
        Image icon = null;            	
        Hashtable h = new Hashtable();
        h.put("{0}", UiUtil.formatDate(new Date(ts)));
        String n =  ts != -1 ? Localizer.getFormatted("connectedSince", h) : Localizer.getString("disconnected");
    	w = s = new ImageLabelItem(fireLeftSoftKey(), null, n, icon, Fonts.boldFont);
        setItem(idx++, w);
        
        w = new SeparatorItem(fireLeftSoftKey());
    	setItem(idx++, w);
        
        for (int i = 0; i < accounts.getAccounts().size(); ++i) {
            Account a = (Account)accounts.getAccounts().get(i);
            icon = a.getIcon(i);
            ImageLabelItem imageLabelItem;
            w = imageLabelItem = new ImageLabelItem(fireLeftSoftKey(), null, a.accountName, icon);
            // While disconnected, every account shows connection state 2 whatever its stored state
            // is.
            imageLabelItem.setTrailingImage(UiUtil.getStatusIcon(a.status, ts != -1 ?  a.connectionState : (byte) 2));
            w.setListener(this);
            w.addCommand(manageAccountCommand);
            w.addCommand(deleteCommand);
            setItem(idx++, w);
        }
        // one slot is skipped before the add-account entry
        idx++;
        int c = accounts.getAccounts().size();
        log.debug("Count: " + c + " excl: " + accounts.loadSettings().dirty);
        exclusive = accounts.loadSettings().dirty && c > 0;
        
        // The add entry needs fewer than three accounts and no exclusive flag, the same test
        // removeMatchingCommand uses to strip the account commands from it.
        if (!exclusive && c < 3) {
	        //addAccount is a HACK on ImageLabelItem
        	s = new ImageLabelItem(fireLeftSoftKey(), null, Localizer.getString("addAccount"), ImageLoader.loadImage("addAcct.png"));
	        s.setListener(this);
	        setItem(idx++, s);
        }
        
        addCommand(checkUpdateCommand);
        addCommand(aboutCommand);
        addCommand(generalSettingsCommand);
        // With no accounts there is nothing to go back to, so exit is offered instead.
        addCommand(accounts.getAccounts().size() > 0 ? backCommand : exitCommand);
        repaint();
	}
	
    /**
     * Page 1 starts with a heading row at slot 0; after it come only the brands whose key 39
     * equals the current page. A brand without key 39 reads as -1 and matches no page.
     */
    private void buildBrandItems() {
        reset();
        clearCommands();
        
        int idx = 0;
        Widget w;
        if (page == 1) {
	        w = new ImageLabelItem(fireLeftSoftKey(), null, Localizer.getString("getEmailFrom"), null);
	    	setItem(idx++, w);
        }
        
        for (ElementIterator iter = brands.iterator(); iter.hasMore();) {
        	IntObjectMap imap = (IntObjectMap)iter.next();
	        
	        int bpage = imap.getInt(39, -1);
	        if (page != bpage) continue;
	        
	        log.debug("BRAND NAME:" + imap.getString(49));
	        // When key 10 (default 1) is 0 or 3 and key 49 is missing, the name falls back to
	        // "brand"; in every other case key 49 is used as it is.
	        String brand = (imap.getInt(10, 1)==0 || imap.getInt(10, 1)==3) ?  imap.getString(49) == null ? "brand": imap.getString(49) : imap.getString(49);
	        String label = imap.getString(11);
	        
	        Image img = null;
            // Image lookup order: a resource stored under the brand name, then /<brand>.png in the
            // jar, then the generic image tinted.
            Z7Resource r = accounts.getResource(brand);
            if (r != null) {
                log.debug("Getting image from resources");
                img = Image.createImage(r.data, 0, r.data.length);
            } else {
            	try {
            		img = Image.createImage("/"+brand + ".png");
            		log.debug("Image opened from jar");
                } catch (IOException e1) {
                    log.error("couldn't find image /" + brand + ".png");
                    img = UiUtil.tintImage(ImageLoader.loadImage("generic_isp.png"), 0xffffffff);
                }	
            }
	        
            ObjectList resources = (ObjectList) imap.get(42);
            if (resources!=null && resources.size() > 0) {
            	log.debug("resources:" + resources.size());
            }
            w = new ImageLabelItem(fireLeftSoftKey(), null, label, img);
            w.addCommand(nextCommand);
            w.setListener(this);
            setItem(idx++, w);
        }
        
        // For example, page 1 with the heading and four brands ends with idx 5, giving shownCount
        // 4.
        this.shownCount = page == 1 ? idx - 1 : idx;
        // The "moreChoices" row appears only on page 1 and only when the list holds more brands
        // than were shown. It goes to idx + 1, so one slot is left empty before it.
        if (brands.size() > this.shownCount && page == 1) {
        	Image boxes = ImageLoader.loadImage("boxes.png");
        	ImageLabelItem s = new ImageLabelItem(fireLeftSoftKey(), null, Localizer.getString("moreChoices"), boxes);
            s.setListener(this);
            setItem(idx+1, s);
        }
        
        // Back is also offered on later pages so the user can return to the previous page.
        addCommand(accounts.getAccounts().size() > 0 || page > 1 ? backCommand : exitCommand);
    }
    
    /**
     * Doesn't rebuild; the caller has to call rebuild for the new mode to show. A null list keeps
     * the current brands.
     */
    public final void setMode(int mode, ObjectList list) {
    	if (list != null) this.brands = list;
    	state = mode;
    }
    
    /**
     * Refreshes the connection status labels.
     */
    public final synchronized void refreshLabels() {
        // Only the settings layout has a status line and account rows to refresh.
        if (state != 0) return;
        Widget w;
        Image icon = null;
        long ts = Z7Socrates.getInstance().sessionManager.connectedSince;
        String n = null;
        Hashtable h = new Hashtable();
        h.put("{0}", UiUtil.formatDate(new Date(ts)));
        n = ts != -1 ? Localizer.getFormatted("connectedSince", h) : Localizer.getString("disconnected");
        ImageLabelItem s = new ImageLabelItem(fireLeftSoftKey(), null, n, icon, Fonts.boldFont);
        setItem(0, s);
        ImageLabelItem imageLabelItem;
        for (int i = 0; i < accounts.getAccounts().size(); i++) {
            Account a = (Account)accounts.getAccounts().get(i);
            // Account i is expected at item id 2 + i, as buildSettingsItems laid it out.
            w = imageLabelItem =  (ImageLabelItem) getItemById(2 + i);
            imageLabelItem.setTrailingImage(UiUtil.getStatusIcon(a.status, ts != -1 ? a.connectionState : (byte) 2));
        }    
        repaint();    	    	
    }
    
    /**
     * Any state other than 0 or 1 is only logged, and the current items stay as they are.
     */
    public final synchronized void rebuild() {
        headerImage = UiUtil.loadTitleImage("brand");
        switch (state) {
            case 0: {
                infoLine = Localizer.getString("settings");
                buildSettingsItems();
                break;
            }
            case 1: {
                infoLine = null;
                buildBrandItems();
                setDots(3, 2);
                break;
            }
            default: {
                log.error("Wrong state");
            }
        }
    }
    
    public final void commandAction(Command c, Displayable d) {
        // Back steps through three levels: first to the previous brand page, then from the brand
        // list to settings, then to the previous displayable.
        if (c == backCommand) {
        	if (page > 1) { 
        		page--;
                rebuild();
        	} else if (state == 1) {
        		state = 0;
                rebuild();
        	} else {
				Z7Socrates.showDisplayable(super.displayable);
			}
        } else if (c == exitCommand) {
            // Marks the open dialog as the exit confirmation; a positive answer in handleCommand
            // shuts the application down.
            scrollOffset = 4;
            MessageDialog exitDialog = 
            	new MessageDialog(UiUtil.buildExitMessage(((MIDlet)client).getAppProperty("install_folder")), 1);
            CommandCanvas.showDialog(exitDialog);
        } else if (c == nextCommand) {
            Z7Socrates.showDisplayable(new AccountSetupScreen(selectedBrand()));
        } else if (c == infoCommand) {
        } else if (c == generalSettingsCommand) {
            Z7Socrates.showDisplayable(new SettingsForm(accounts, Z7Socrates.appConfig));
        } else if (c == aboutCommand) {
            Z7Socrates.showDisplayable(new AboutScreen(this));
        } else if (c == manageAccountCommand) {
            // The selected slot minus the status and separator rows gives the account index.
            Z7Socrates.showDisplayable(new AccountSettingsDisplay(accounts, (Account)accounts.getAccounts().get(selectedIndex - 2)));
        } else if (c == deleteCommand || c == deleteMenuCommand) {
            MessageDialog dialog;
            // Captured now, with scrollOffset 3, so that handleCommand deletes the account chosen
            // here.
            deleteIndex = selectedIndex - 2;
            dialog = new MessageDialog(Localizer.getString("deleteAccountConfirmation"), 32);
        	dialog.fallbackListener = this;
            scrollOffset = 3;
	        CommandCanvas.showDialog(dialog);
	    } else if (c == checkUpdateCommand) {
            startUpdateCheck();
        }
        repaint();
    }
    
    /**
     * Each call makes a new holder with a new token, so a reply to an earlier check belongs to a
     * holder that is no longer in use. A progress dialog is shown only when this screen is current
     * or the owner is a LandingFlow; otherwise the check is only scheduled, with no dialog.
     */
    public final void startUpdateCheck() {
        updateCheck = new StateHolder();
        updateCheck.token = Z7Socrates.nextId();
        MessageDialog dialog;
        //If called from settings
        if (Z7Socrates.getCurrentDisplayable() == this) {
            dialog = new MessageDialog(Localizer.getString("checkUpdate"), this);	
        } else {
        	//if called from landing flow
        	if (owner instanceof LandingFlow) {
        		dialog = new MessageDialog(Localizer.getString("connecting"), this);	
        	} else {
        		//no idea where we are
        		TaskScheduler.getInstance().schedule(this);
        		return;
        	}
        }
	    CommandCanvas.showDialog(dialog);
	    // Scheduled once the dialog is up, so that the reply's dialog comes on top of it however soon it comes.
	    TaskScheduler.getInstance().schedule(this);
    }

    /**
     * Every branch returns false; each only adds or removes commands for the selected item. In
     * state 1 the item at getSoftKeyY() - 1 on page 1 loses nextCommand. In state 0 that item
     * loses the account commands while the add entry is shown.
     */
    public final boolean removeMatchingCommand() {
        if(CommandCanvas.hasDialog()) {
            return false;
        }
        if (state == 1) {
            if ((selectedIndex == getSoftKeyY()-1 && page == 1)) {
                removeCommand(nextCommand);
                return false;
            } else {
                addCommand(nextCommand);
                return false;
            }
        } else if (!exclusive && selectedIndex == getSoftKeyY()-1 && accounts.getAccounts().size() < 3) {
            removeCommand(deleteCommand);
            removeCommand(deleteMenuCommand);
            removeCommand(manageAccountCommand);
            return false;
        } else {
            addCommand(manageAccountCommand);
            addCommand(deleteCommand);
            return false;
        }
    }

    /**
     * A positive answer acts on scrollOffset: 1 or 2 downloads the update, 3 deletes the account
     * at deleteIndex, 4 shuts down. A negative answer to the forced update (1) also shuts down;
     * any other negative answer just dismisses the dialog.
     */
    public final void handleCommand(Command cmd, MessageDialog dialog) {
        if (cmd == dialog.positiveCommand) {
            switch (scrollOffset) {
                case 1:
                case 2:
                    scrollOffset = 0;
                    Z7Socrates.getInstance().downloadUpdate(updateId);
                    break;
                case 3:
                    if (accounts.getAccounts().size() > 0) {
                        dialog.dismiss();
                        AccountSettingsDisplay accountSettingsDisplay = new AccountSettingsDisplay(accounts, (Account)accounts.getAccounts().get(deleteIndex));
                        // The deletion itself runs in the account settings display's task, started
                        // without showing that screen.
                        accountSettingsDisplay.beginTask(false);
                        scrollOffset = 0;
                    } else {
                        log.error("NO DIALOG ID SET");
                    }
                    break;
                case 4:
                    Z7Socrates.getInstance().shutDownApplication();
                    break;
                default:
                    log.error("NO DIALOG ID SET");
            }
        } else {
            if (scrollOffset == 1) {
                scrollOffset = 0;
                Z7Socrates.getInstance().shutDownApplication();
            }
            dialog.dismiss();
            dialog = null;
        }
    }

    
	/**
	 * Only event 8, picking an item, is handled; all other events are ignored.
	 */
	public final void onEvent(Widget source, int event) {
        //pick item from list
        if (event != 8) return;
        
        Account acct = null;
        
        if (state == 0) {
        	// The add entry is recognised by its localized label rather than by its slot.
        	if (source.label.equals(Localizer.getString("addAccount"))) {
        		if (accounts.hasSpaceForAccounts()) {
	        		LandingFlow flow = new LandingFlow(Z7Socrates.getInstance());
	        		CommandCanvas.showDialog(new MessageDialog(Localizer.getString("connecting"), flow));
	        		flow.startConnection();
        		} else {
        			CommandCanvas.showDialog(new MessageDialog(Localizer.getString("notEnoughMemory"), 2048));
        		}
            	return;
	        }
	        	
	        acct = (Account)accounts.getAccounts().get(selectedIndex - 2);
	        // An account with status 4 goes back to setup with its pingSender; all others open
	        // their settings.
	        TabbedItemForm f = acct.status == 4 ? 
	            (TabbedItemForm)new AccountSetupScreen(acct.pingSender, acct) :
	            (TabbedItemForm)new AccountSettingsDisplay(accounts, acct);
	        Z7Socrates.showDisplayable(f);
	    } else if (state == 1) {
	        // Like the add entry, "moreChoices" is matched by its label, so a brand whose label is
	        // the same text also pages forward.
	        if (source.label.equals(Localizer.getString("moreChoices"))) {
	        	page++;
                rebuild();
	        	return;
	        } else {
	        	Z7Socrates.showDisplayable(new AccountSetupScreen(selectedBrand()));
            }
        } 
    }
	
    /**
     * Counts the brands on the current page, starting at 1 on page 1 to skip the heading, and
     * stops when the count equals selectedIndex. On page 1, selectedIndex 2 returns the page's
     * second brand. With no match it returns the last brand iterated, or null for an empty list.
     */
    private IntObjectMap selectedBrand() {
    	int cnt = page == 1 ? 1 : 0;
    	
        IntObjectMap o = null;
    	for (ElementIterator iter = brands.iterator(); iter.hasMore();) {
        	o = (IntObjectMap)iter.next();
            int bpage = o.getInt(39, -1);
    		if (page != bpage) continue;
    		if (cnt == selectedIndex) break;
    		cnt++;
    	}
    	
    	return o;
	}

	public final void cancel() {
		// Status 3 makes handle ignore the reply and keeps perform from setting status 2.
		updateCheck.state = 3;
	}

	public final void handle(Object source) {
		refreshLabels();
		log.debug("checkUpdate results: " + source);
        // Labels are refreshed first, even when the reply is then dropped because no check exists
        // or it was cancelled.
        if (updateCheck==null || updateCheck.state == 3) return;
        // Status 4 records that the reply has been handled.
        updateCheck.state = 4;
        int resource = -1;
        Displayable current = Z7Socrates.getCurrentDisplayable();
        // Any source other than zeroValue counts as a failure and leads to "checkUpdateLater" or
        // the landing flow's next step.
        if (source == TagConstant.zeroValue) {	        
	        MessageDialog messageDialog = null;
	        IntObjectMap response = (IntObjectMap)updateCheck.data;
	        enclosing_method:
	        {
	            // Key 3 of the reply gives the kind of update: 0 is forced, 1 and 2 are optional.
	            if ((resource = response.getInt(3, -1)) == -1) break enclosing_method;
	            ObjectList resources = response.getObjectList(4);
	            log.debug("resources " + resources);
	            if (resources == null || resources.size() <= 0) { resource = -1; break enclosing_method; }
	            updateId = (Long)resources.get(0);
	            DataStore store = Z7Socrates.getInstance().getStore();
	            ClientConfig appConfig = store.loadSettings();
	            appConfig.lastUpdate = updateId;
	            // A forced update sets the connected flag and keeps scrollOffset 1, so declining
	            // it shuts the application down.
	            if (resource == 0) {
	                if (!appConfig.connected) {
	                	appConfig.connected = true;
	                	store.saveSettings(appConfig);
	                }
	                scrollOffset = 1;
	                messageDialog = new MessageDialog(Localizer.getString("forceUpdateConfirm"), 32);
	                // Clearing first removes the progress dialog, so only the confirmation
	                // remains.
	                CommandCanvas.clearDialogs();
	                CommandCanvas.showDialog(messageDialog);
	            } else if (resource == 1 || resource == 2) {	            	
	                if (appConfig.connected) {
	                	appConfig.connected = false;
	                	store.saveSettings(appConfig);
	                }
	                if (!(owner instanceof LandingFlow)) {
		                scrollOffset = 2;
		                messageDialog = new MessageDialog(Localizer.getString("normalUpdateConfirm"), 32);
		                messageDialog.fallbackListener = this;
		                CommandCanvas.clearDialogs();
		                CommandCanvas.showDialog(messageDialog);
	                } else {
	                	((LandingFlow)owner).showStep();
	                }
	            }
	            if (messageDialog != null) {
	                messageDialog.fallbackListener = this;
	            }
	        }
        } else {
            if (current == this) {
                MessageDialog laterDialog = new MessageDialog(Localizer.getString("checkUpdateLater"), 256);
                CommandCanvas.clearDialogs();
                CommandCanvas.showDialog(laterDialog);
                laterDialog.fallbackListener = this;
            } else if (owner instanceof LandingFlow) {
                ((LandingFlow)owner).showStep();
            }
            return;
        }
        // Returns after any reply whose key 3 is 0, 1 or 2. A missing or other key 3, or an empty
        // resource list, falls through to "try later".
        if (resource >= 0 && resource <= 2) return;
        if (resource == 2) {
        	log.warn("No silent upgrade supported");
        }
        if (current == this) {
            MessageDialog messageDialog = new MessageDialog(Localizer.getString("checkUpdateLater"), 256);
            CommandCanvas.clearDialogs();
            CommandCanvas.showDialog(messageDialog);
        } else {
        	if (owner instanceof LandingFlow) {
        		((LandingFlow)owner).showStep();
        	}
        }
	}


	/**
	 * Returns the holder that startUpdateCheck created, or null before the first check.
	 */
	public final StateHolder getResult() {
		return updateCheck;
	}

	public final int getStatus() {
		return 0;
	}

	/**
     * Sends the update check if the session is connected.
     * 
     * @throws Exception
     */
    
    public final void perform() 
        throws Exception {
        // When the session can't connect, nothing is sent and the status is left unchanged.
        if (!Z7Socrates.getInstance().sessionManager.connect()) return;
        sendCheckUpdate();
        if (updateCheck.state != 3) {
            updateCheck.state = 2;
        }
    }

	/**
	 * The provisioner is registered as the handler for content type (0, 7) before the request is
	 * sent, so the reply reaches it. Request keys: 1 binary version, 2 brand version, 3 model, 4
	 * build brand, 5 locale suffix.
	 */
	private void sendCheckUpdate()
        throws Exception {
        log.debug("checkUpdate");
        ResourceProvisioner resourceProvisioner = Z7Socrates.getInstance().serviceHandler;
        Z7Socrates.getInstance().messageBus.putDefaultContentHandler((byte)0, (short)7, resourceProvisioner);
        IntObjectMap binaryVersion = new IntObjectMap();
        // A non-numeric version string throws NumberFormatException here, and perform then ends
        // without setting status 2.
        binaryVersion.put(0, Integer.valueOf(Localizer.getString("product_binary_version_major")));
        binaryVersion.put(1, Integer.valueOf(Localizer.getString("product_binary_version_build_high")));
        binaryVersion.put(2, Integer.valueOf(Localizer.getString("product_binary_version_build_low")));
        binaryVersion.put(3, Integer.valueOf(Localizer.getString("product_brand_version_branch")));
        
        IntObjectMap brandVersion = new IntObjectMap();
        brandVersion.put(0, Integer.valueOf(Localizer.getString("product_brand_version_major")));
        brandVersion.put(1, Integer.valueOf(Localizer.getString("product_brand_version_build_high")));
        brandVersion.put(2, Integer.valueOf(Localizer.getString("product_brand_version_build_low")));
        brandVersion.put(3, Integer.valueOf(Localizer.getString("product_brand_version_branch")));
        IntObjectMap map = new IntObjectMap();
        map.put(1, binaryVersion);
        map.put(2, brandVersion);
        String suffix = ((MIDlet)Z7Socrates.getInstance()).getAppProperty("locales");
        if (suffix == null) {
        	suffix = "";
        }
        String model = ((MIDlet)Z7Socrates.getInstance()).getAppProperty("platform_model");
        // The suffix is appended only when it is longer than one character; "en" turns a model M
        // into "M-en".
        if (suffix.length() > 1) {
        	model = model + "-" + suffix;
        }
        
        map.put(3, (Object)model);
        map.put(4, (Object)Localizer.getString("build-brand"));
        map.put(5, (Object)suffix);
        Z7Socrates.getInstance().sessionManager.connect();
        // Passing the holder's token ties the reply to this check.
        Z7Socrates.getInstance().messageBus.sendRequest((byte)0, resourceProvisioner.destination, (short)7, (short)1, map, resourceProvisioner, updateCheck.token);
	}

	/**
	 * Runs on every showing, so the status line and account icons match the current session.
	 */
	public final void showNotify() {
		refreshLabels();
	}
}
