/*
 * Runs the first-start setup as a numbered state machine: license, wireless disclaimer, relay host
 * and port form, phone number or landing page, then a connection for registration. nextStep and
 * previousStep compute a new state from the current one, mostly through switch fall-through driven
 * by localized flags and relay values from the application properties. showStep puts up the screen
 * for a state, and commandAction reads the pressed command for the current state, moves the state
 * and redisplays. The connection work runs as a Task passed to the TaskScheduler: perform either
 * fetches the landing page (state 4) or connects and sends the first request, and handle receives
 * either an error or a server result. Host, port and phone number are kept in the stored
 * ClientConfig's userName, sequence and serverUrl fields.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class LandingFlow implements CommandListener, Task, UiCommands {

    /**
     * Step codes used by the switches: -1 before start, 0 license, 1 disclaimer, 2 relay form, 4
     * phone form or landing fetch, 5 error, 6 landing page, 7 landing error, 8 validation number
     * form, 99 connecting; 3 shows nothing.
     */
    public int state;

    private Z7Socrates midlet;

    private LogCanvas config = LogCanvas.getInstance();

    /**
     * Form last shown; showStep and showWaitDialog check it, together with infoScreen, before
     * putting a dialog on screen.
     */
    private SetupForm currentForm;

    private TextViewer infoScreen;

    private String relayHost = ""; // default relay host
    private int relayPort = 0; // default relay port
    private String msisdn = ""; // default phone number

    // relay address from the jad file, if any
    private String appRelayHost = null;
    /**
     * -1 means relay_port was missing or not a number; that, or a null appRelayHost, makes
     * nextStep and previousStep route through the relay form.
     */
    private int appRelayPort = -1;

    private Image brandImage;

    /**
     * One per connection; its state is set to 3 by cancel, 2 after the request is sent and 4 after
     * the landing page is fetched.
     */
    private StateHolder session;

    /**
     * Null unless a number was entered on the validation form (state 8); fetchLandingPage sends it
     * as a parameter.
     */
    private String validationMsisdn = null;

    /**
     * Relay values are resolved in rising priority: an empty host and port 0, then the relay_host
     * and relay_port properties, then non-empty or non-zero values from the saved configuration.
     * For example, a property port of 8080 with a stored sequence of 9000 ends with relayPort
     * 9000.
     */
    public LandingFlow(Z7Socrates midlet) {
        this.midlet = midlet;
        appRelayHost = this.midlet.getAppProperty("relay_host");
        if (appRelayHost != null) {
            relayHost = appRelayHost; //load the relay host from jad file
        }

        try {
            // Integer.parseInt throws NumberFormatException on a null or non-numeric string, so a
            // missing relay_port leaves appRelayPort at -1.
            appRelayPort = Integer.parseInt(midlet.getAppProperty("relay_port"));
        } catch (NumberFormatException e) {
            //no port set
        }
        if (appRelayPort > 0) {//load the relay port from jad file
            relayPort = appRelayPort;
        }

        ClientConfig clientConfig = midlet.getStore().loadSettings();
        //take msisdn from config
        msisdn = clientConfig.serverUrl;
        if (!clientConfig.userName.equals("")) {
            //take relay host address from config
            relayHost = clientConfig.userName; 
        }
        if (clientConfig.sequence != 0) {
            // take relay host port from config
            relayPort = clientConfig.sequence;
        }
        brandImage = UiUtil.loadTitleImage("brand");
    }

    public void advance() {
        // Resetting to -1 makes nextStep start from the first step, skipping license and
        // disclaimer when their flags are "0".
        state = -1;
        state = nextStep();
        showStep();
    }

    public void showStep() {
        switch (state) {
            case 0:
                showLicense();
                break;

            case 1:
                showDisclaimer();
                break;

            case 2:
                showRelayForm();
                break;

            case 3:
                break;

            case 4:
                
                // The landing page path is taken only when the localized protocol is exactly
                // "http"; a missing key yields null and the editable phone form.
                if("http".equals(Localizer.getStringOrDefault("general.msisdn_validation_protocol",null))){
                     showLanding();
                     break;                    
                }else{
                    showPhoneForm(true);
                }
                break;

            case 99:
                
                // The connecting dialog is shown only when a form or text screen exists behind it;
                // the connection starts either way.
                if (currentForm != null) {
                    MessageDialog dialog = new MessageDialog(Localizer.getString("connecting"), this);
                    CommandCanvas.showDialog(dialog);
                } else {
                    if(infoScreen!= null){
                        MessageDialog dialog = new MessageDialog(Localizer.getString("connecting"), this);
                        CommandCanvas.showDialog(dialog);                       
                    }
                }
                startConnection();
                break;
        }
    }

    public void startConnection() {
        // A fresh holder and token for each connection; cancel removes the scheduled task by this
        // token.
        session = new StateHolder();
        session.token = Z7Socrates.nextId();
        TaskScheduler.getInstance().schedule(this);
    }
    
    private void showLicense() {
        infoScreen = new TextViewer();
        String message = Localizer.getString("license_page.tb.text");
        
        showInfo(message, acceptCommand, declineCommand);
    }

    private void showDisclaimer() {
        infoScreen = new TextViewer();
        String message = Localizer.getString("gprsDisclaimer");
        
        showInfo(message, okCommand, cancelCommand);
    }

    private void showLanding() {
        // State 6 makes commandAction treat OK and Cancel here as answers to the landing page.
        state = 6;
        infoScreen = new TextViewer();
        String message = Localizer.getString("landing_page_text");
        
        showInfo(message, okCommand, cancelCommand);
    }
    private void showLandingError() {
        infoScreen = new TextViewer();
        String message = Localizer.getString("landing_page_error");
        
        // Only OK is offered; with state 7, set in perform, OK shuts the application down.
        showInfo(message, okCommand, null);
    }
    
    private void showInfo(String text, Command firstCommand, Command secondCommand) {
    	// Without a brand image, the application name is used as the title.
    	if (brandImage == null) {
    		infoScreen.setTitle(Localizer.getString("j2me.jad.midlet_name"));
    	} else {
    		infoScreen.headerImage = brandImage;
    	}
        infoScreen.loadText(text);
        infoScreen.addCommand(firstCommand);
        if (secondCommand != null) {
        	infoScreen.addCommand(secondCommand);
        }
        infoScreen.setCommandListener(this);
        Z7Socrates.showDisplayable(infoScreen);
    }

    private void showRelayForm() {
        
        final Hashtable properties = new Hashtable();
        properties.put("host", (relayHost == null)? "" : relayHost);
        // Hashtable holds only objects, so the port is boxed.
        properties.put("port", new Integer(relayPort));
        currentForm = new SetupForm(this, properties);
        currentForm.setCommandListener(this);
        Z7Socrates.showDisplayable(currentForm);
    }

    /**
     * perform passes false after a successful landing page fetch, which has just set msisdn from
     * the server reply.
     */
    private void showPhoneForm(boolean editable) {
        final Hashtable properties = new Hashtable();
        properties.put("phone", msisdn);
        properties.put("editable", new Boolean(editable));
        currentForm = new SetupForm(this, properties);
        currentForm.setDots(3, 1);
        currentForm.setCommandListener(this);
        Z7Socrates.showDisplayable(currentForm);
    }

    /**
     * Used as the number entry screen for validation (state 8); commandAction reads item 2 from
     * it.
     */
    private void showEmptyForm() {
        currentForm = new SetupForm(this, null);
        currentForm.setCommandListener(this);
        Z7Socrates.showDisplayable(currentForm);
    }

    /**
     * Moves the flow according to the command pressed on the current state's screen, then calls
     * showStep for the new state. Branches that return early leave the current screen, a dialog,
     * or an already started connection in front instead.
     */
    public void commandAction(Command c, Displayable d) {
        switch (state) {
            case 0: // license screen
                if (c == acceptCommand || c == agreeCommand) {
					state = nextStep();
                } else if (c == cancelCommand || c == declineCommand) {
                     Z7Socrates.getInstance().shutDownApplication();
                     return;
                 }
                break;

            case 1:
                if (c == okCommand) {
                    state = nextStep();
                } else {
                    Z7Socrates.getInstance().shutDownApplication();
                    return;
                }
                break;

            case 2: // relay data
                // Item 1 holds the host and item 2 the port text; on Back an unparsable port
                // leaves relayPort unchanged.
                relayHost = currentForm.getItemOffset(1);
                try {
                    relayPort =
                        Integer.parseInt(currentForm.getItemOffset(2));
                } catch (NumberFormatException e) {
                    // invalid port: keep the relay form open on Next and say so
                    if (c == nextCommand) {
                        CommandCanvas.showDialog(new MessageDialog(Localizer.getString("checkValues"), 1024));
                        return;
                    }
                }

                if (c == nextCommand) {
                    currentForm = null;
                	state = nextStep();
                } else {
                    state = previousStep();
                }
                break;

            case 7: // landing page error
                if (c == okCommand) {
                    Z7Socrates.getInstance().shutDownApplication();
                    return;
                }
                // falls through to the phone form handling

            case 4: // phone form
                // Read on every command, so going back also keeps what was typed.
                msisdn = currentForm.getItemOffset(2);

                if (c == nextCommand) {
            		// An empty number leaves the form up with a prompt. Otherwise nextStep moves 4
            		// to 99 and registration starts; the return skips showStep, so no connecting
            		// dialog is drawn.
            		if (msisdn.length() <= 0) {
            			CommandCanvas.showDialog(new MessageDialog(Localizer.getString("enterPhone"), 1024));
            		} else {
						state = nextStep();
						startRegistration();
            		}
                    return;
                }
				state = previousStep();
                break;

            case 5: // error handling
                state = previousStep();
                break;
                
            case 6:
                if (c == okCommand) {
                	// With no validation number, fetchLandingPage sends no msisdn parameter.
                	validationMsisdn = null;
					// When validation is on, the helper has already switched to state 8 and shown
					// the number form.
					if (isMsisdnValidationEnabled()) {
						return;
					}
					else {
	                	showWaitDialog();
					}
                }else{
                     Z7Socrates.getInstance().shutDownApplication();
                     return;
                 }
                return;
                
            case 8:
                if (c == okCommand) {
                	validationMsisdn  = currentForm.getItemOffset(2);
                	showWaitDialog();
                	return;
                }
                Z7Socrates.getInstance().shutDownApplication();
                return;                
            case 99:        
                // Any other command keeps state 99, so showStep below shows the connecting dialog
                // again and starts a new connection.
                if (c == backCommand) {
                	state = previousStep();
                }     
                break;
        }
        showStep();
    }

    /**
     * Saves relay host, port and number, then hands over to an accounts screen owned by this flow
     * to run the update check.
     */
    private void startRegistration() {

        ClientConfig clientConfig = midlet.getStore().loadSettings();

        clientConfig.userName = relayHost;
        clientConfig.sequence = relayPort;
        clientConfig.serverUrl = msisdn;
        // Sets the stored time 25 hours back: 25*60*60*1000 = 90,000,000 ms, which fits in int,
        // subtracted from the current long time.
        clientConfig.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000;

        midlet.getStore().saveSettings(clientConfig);

        AccountsScreen accounts = new AccountsScreen(Z7Socrates.getInstance().getStore(),
            Z7Socrates.getInstance());
        accounts.owner = this;
        accounts.startUpdateCheck();
    }

    /**
     * Each case is a point where a step may be chosen or skipped, falling through to later cases
     * otherwise. Trace from -1 with the license flag "0" and the disclaimer flag "1": case -1
     * falls into case 0 and returns 1. From 1 with both relay properties set and the msisdn screen
     * flag "0", cases 6/8/2 and 3 fall through to 99. Unlisted states give -1.
     */
    private int nextStep() {
        switch (state) {
            case -1:
                if (!Localizer.getString("client.show_license_agreement").equals("0")) { // show license
                    return 0;
                }

            case 0:
                if (!Localizer.getString("client.show_wireless_disclaimer").equals("0")) { // show disclaimer
                    return 1;
                }

            case 1:
                // no relay address in the jad file: ask for it
                if(appRelayHost == null ||  appRelayPort == -1){
                    return 2;
                }
                // use the relay address from the jad file
                relayHost = appRelayHost;
                relayPort = appRelayPort;

            case 6:
            case 8:
            case 2: // host/port
				if (!Localizer.getString("client.show_msisdn_input_screen").equals("0")) { // show msisdn form
                    return 4;
                }
                
            case 3:
				if (!Localizer.getString("client.show_msisdn_input_screen").equals("0")) { // show msisdn form
                    return 4;
                }

            case 4: // phone form
            case 5: // error handling
                return 99; // connecting for registration/update

            case 99:
                return -1;
        }

        return -1;
    }

    /**
     * Back navigation: from 4, 3 or 99 it goes to the relay form only when the relay properties
     * are incomplete, otherwise to the disclaimer or license depending on the disclaimer flag.
     * State 0 and unlisted states give -1.
     */
    private int previousStep() {
        switch (state) {
            case 5: // error handling
                return 4; // go back to phone form

            case 4: // phone form
                // no relay address in the jad file
                if(appRelayHost == null ||  appRelayPort == -1){
                    return 2; // go back to relay form
                }else{
                    if (!Localizer.getString("client.show_wireless_disclaimer").equals("0")) {
                        return 1; //go back to disclaimer
                    }else{
                        return 0; // go back to license
                    }                    
                }

            case 2: // relay form
                if (!Localizer.getString("client.show_wireless_disclaimer").equals("0")) {
                    return 1; //go back to disclaimer
                }else{
                   return 0; // go back to license
                }

            case 3:
            case 99: // connecting for update
                // no relay address in the jad file
                if(appRelayHost == null ||  appRelayPort == -1){
                    return 2; //go back to relay form
                }else{
                    if (!Localizer.getString("client.show_wireless_disclaimer").equals("0")) {
                        return 1; //go back to disclaimer
                    }else{
                        return 0; // go back to license
                    }                    
                }
            case 1: // disclaimer screen
                return 0; // back to license screen
                
            case 0: // license
        }

        return -1;
    }

    /**
     * Needs a non-null session, so it is valid only between startConnection and handle. State 3
     * makes perform and handle drop late results, and the current step is redisplayed unless the
     * accounts screen is in front.
     */
    public void cancel() {
        session.state = 3;
        TaskScheduler.getInstance().cancel(session.token);

        Displayable current = Z7Socrates.getCurrentDisplayable();

        if (current == null || !(current instanceof AccountsScreen)) {
            showStep();
        } 
    }

    /**
     * Clears dialogs first. An error is logged and shown, and the flow is reset to state 4. A
     * server result is passed to the midlet unless the session was cancelled. The session is
     * released afterwards.
     */
    public void handle(Object data) {
       
        CommandCanvas.clearDialogs();
                
        if (data instanceof ClientException) {
            ClientException ex = (ClientException) data;
            config.error(ex);
            
            Displayable current = Z7Socrates.getCurrentDisplayable();

            if (current != null && current instanceof CommandCanvas) {
                CommandCanvas.showDialog(new MessageDialog(Localizer.getString(ex.description), 1024));                       
            }
            
            // The flow returns to state 4 and that step is redisplayed, unless the accounts screen
            // started this connection (adding an account) and stays in front.
            state = 4;
            if (!(current instanceof AccountsScreen)) {
                showStep();
            }
        } else  if (data instanceof IntObjectMap) {
            // This return skips the release below, so a cancelled session stays set.
            if (session.state == 3) {
                return;
            }
            IntObjectMap result = (IntObjectMap) data;
            midlet.handleServerMessage(result);
        }

        session = null;
    }

    /**
     * In state 4 it fetches the landing page, then moves to the error screen (7), the read-only
     * phone form, or state 99 and registration. In any other state it saves the relay address,
     * connects and sends the first request with the session token.
     */
    public void perform()
        throws Exception {
        if (state == 4) {//run landing page task            
            boolean ok = fetchLandingPage();
            // Leaves the UI untouched when cancel ran during the fetch.
            if (session.state == 3) {
                return;
            }
            CommandCanvas.clearDialogs();
            session.state = 4;
            if (!ok) {
                state = 7;
                showLandingError();
            }else{
                if("1".equals(Localizer.getString("enter_number_page.show_phonenumber_screen"))){
                    showPhoneForm(false);
                }else{
                    state = 99;
                    startRegistration();
                }
            }
        }else{
            Z7Socrates.appConfig.userName = relayHost;
            Z7Socrates.appConfig.sequence = relayPort;
            midlet.getStore().saveSettings(Z7Socrates.appConfig);
            
            // A failed connect returns without changing session.state.
            if (!midlet.sessionManager.connect()) {
                return;
            }

            midlet.syncManager.sendRequest((byte) 0,
                session.token, null);
            // cancel may run while the request is sent; its state 3 is not overwritten.
            if (session.state != 3) {
                session.state = 2;
            }
        }
    }

    public StateHolder getResult() {
        return session;
    }

    public int getStatus() {
        return 0;
    }
    /**
     * Besides answering, it switches to state 8 and shows the empty number form when
     * validate_msisdn is exactly "true". Any other value, or no property, returns false with no
     * change.
     */
    private boolean isMsisdnValidationEnabled() {
    	String doValidation = midlet.getAppProperty("validate_msisdn");
    	if (doValidation == null || !"true".equals(doValidation)) {
    		return false;
    	}

        state = 8;
        showEmptyForm();
        return true;
    }

	/**
	 * From 6 or 8, nextStep gives 4 when the msisdn input flag is not "0" and 99 otherwise.
	 * perform fetches the landing page only in 4.
	 */
	private void showWaitDialog() {
		state = nextStep();
		if (currentForm == null && infoScreen == null) {
			config.warn("No displayable to show dialog on");
		} else {
        MessageDialog dialog = new MessageDialog(Localizer.getString("landing_page_wait"), this);
        CommandCanvas.showDialog(dialog);
		}
        startConnection();
	}
	
	/**
	 * Saves the relay address to the shared config, connects, and asks the midlet to validate over
	 * "http". A failed or throwing connect, a null result, or one starting with "Error" gives
	 * false; otherwise the result becomes msisdn. Example: validationMsisdn "123" sends params
	 * "msisdn=123".
	 */
	private boolean fetchLandingPage() {
    	Z7Socrates.appConfig.userName = relayHost;
    	Z7Socrates.appConfig.sequence = relayPort;
        midlet.getStore().saveSettings(Z7Socrates.appConfig);
        try{
        	if (!midlet.sessionManager.connect()) {
         		return false;
        	}
        }catch(Exception e){
        	    return false;
        }
		String validationProtocol = "http";
		String params = null;
		if (validationMsisdn != null) {
			params = new StringBuffer().append("msisdn=").append(validationMsisdn).toString();
		}
   		String result = midlet.validate(validationProtocol, params);
   		if (result == null || result.startsWith("Error")) {
			return false;
   		}
   		else {
   			msisdn = result;
   		}
		return true;
    } 
}
