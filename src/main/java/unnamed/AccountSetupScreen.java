/*
 * Runs a multi-screen wizard that collects credentials for a mail account and then signs it in
 * through a chain of asynchronous server phases. Each show method rebuilds the one form with items
 * keyed by id, sets screenState and swaps the commands, and commandAction reads screenState to
 * decide where Next, Back and sign-in lead; some steps instead show a separate TextViewer that
 * reports to the same listener. Typed values are copied into the connector map by saveField and
 * into reused fields of the placeholder account, and perform later sends both. Signing in sets
 * loginPhase and schedules this object as a Task; perform issues the request for that phase,
 * handle receives the reply or a ClientException, and nextPhase picks the following phase until
 * DONE. A fresh StateHolder with a new token is made before each scheduling, and cancel schedules
 * a cleanup phase that releases the temporary account, except during reauthentication and the OWA
 * URL check.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Implements Listener so widgets report to onEvent, CommandListener for the commands of the form
 * and of the message viewer, CommandHandler for dialog answers, and Task so the scheduler runs
 * perform and handle for each login phase. One constructor starts a new account from a connector
 * map; the other re-enters the credentials of an existing account.
 */
public final class AccountSetupScreen extends TabbedItemForm implements Listener, Task, CommandListener, UiCommands, CommandHandler
{
    /**
     * Separate text displayable for the message steps (enter credentials, email sent, sign-in
     * ready); it is recreated each time and its commands come back to commandAction.
     */
    private TextViewer infoScreen;
    private LogCanvas logger = LogCanvas.getShared();
    /**
     * State of the run that is scheduled now: perform sends task.token with each request, handle
     * reads task.value for redirect and authentication addresses, and getResult returns it. It
     * gets a new token before every scheduling and is set to null by cancel.
     */
    private StateHolder task;
    /**
     * Placeholder account filled step by step. The debug log in perform shows how fields are
     * reused: statusText is logged as the user name, errorText as the password, detail as the
     * email, ispLabel as the OWA URL, lastEventId as the ISP server id, userName as the enterprise
     * value, connectAttempts as the ISP mode and dirty as the certificate flag.
     */
    private Account account;
    /**
     * Current screen, one of the state constants below. It starts at 0, SIGN_IN_FORM, and
     * showCredentialsForm does not change it, so sign-in from that form takes the SIGN_IN_FORM
     * branch in commandAction.
     */
    private int screenState = 0;
    /**
     * Set in buildForm from connectAttempts 2 or 3; it picks the default ports and is written into
     * the connector under deltaCode11 for the update request.
     */
    private int mailMode; //0 = pop 1 = imap
    /**
     * True when the connector carries key 28; the wizard then opens on the staged-account notice,
     * and sign-in reuses the connector's user name and id, reading only the password from the
     * form.
     */
    private boolean editing = false;
    /**
     * Set on the sign-in-ready path so that Back from the credentials message returns there
     * instead of to the brand choice.
     */
    private boolean fromSignUp = false;

    /**
     * Built by showDisclaimer with localized labels; commandAction compares commands by identity,
     * so these stay null until a disclaimer has been shown.
     */
    private Command disclaimerOk;
    private Command disclaimerCancel;

    private Command backCommand3 = new Command(Localizer.getString("commandBack"), Command.BACK, 1);

    /**
     * Connector map the wizard reads labels and lists from and writes typed server settings into.
     * After the reauthentication constructor it is null until showReauthenticate puts an empty map
     * in its place.
     */
    private IntObjectMap connector;
    /**
     * Entry picked from the connector list (key 63). While set, sign-in reads the server list,
     * user name, server id and session from it instead of connector; Back to the list clears it.
     */
    private IntObjectMap altConnector;
    private DataStore accountStore;
    private Z7Socrates app;

    /**
     * Phase that the next perform call runs and the next handle call interprets; handle moves it
     * on with nextPhase after each successful reply.
     */
    private int loginPhase = LOGIN_PHASE_TODO;

    /**
     * Address typed on the enter-email step; kept so the field is refilled after Back and
     * substituted into the email-sent text.
     */
    private String email = "";
    /**
     * Server id read from the chosen entry of the server list or from the update reply, then
     * copied into account.lastEventId before authentication.
     */
    private int ispServerId = -1;

    /**
     * The numbers are not in running order; nextPhase defines the order, and DONE ends the chain
     * without another scheduling.
     */
    private static final int LOGIN_PHASE_TODO = 0;
    private static final int LOGIN_PHASE_OWA_UPDATE_DATA = 6;
    private static final int LOGIN_PHASE_UPDATE_DATA = 7;
    private static final int LOGIN_PHASE_REGISTER = 8;
    private static final int LOGIN_PHASE_CREATE_TEMP = 9;
    private static final int LOGIN_PHASE_AUTHENTICATE = 10;
    private static final int LOGIN_PHASE_SYNC = 13;
    private static final int LOGIN_PHASE_DONE = 11;
    private static final int LOGIN_PHASE_CANCEL_CLEANUP = 12;

    /**
     * Focus indices pushed when Next leaves the brand choice or the connector list, and popped by
     * the show methods of those lists to preselect an entry.
     */
    private Stack history;

    /**
     * States stored in screenState and used by commandAction for Next, Back and sign-in. At
     * sign-in, any state above PROVISION_FORM other than OWA_LOGIN is handled as the manual
     * summary.
     */
    private static final int SIGN_IN_FORM = 0;
    private static final int BRAND = 1;
    private static final int CREDENTIALS = 2;
    private static final int DETAILS = 3;
	private static final int ENTER_EMAIL = 5;
    private static final int EMAIL_SENT = 6;
    private static final int PROVISION_FORM = 7;
    private static final int INCOMING_SERVER = 8;
    private static final int OUTGOING_SERVER = 9;
    private static final int SUMMARY = 10;
    private static final int REAUTHENTICATE = 11;
    private static final int SIGN_IN_READY = 12;
    private static final int CONNECTOR_LIST = 13;
    private static final int OWA_INFO = 14;
    private static final int OWA_INFO_CREDENTIALS = 15;
    private static final int OWA_LOGIN = 16;
    private static final int OWA_URL = 17;
    private static final int STAGED_INFO = 18;
    
    /**
     * Service list from the authentication reply; finishLogin activates it, and the cleanup phase
     * sets it to null so a later attempt cannot reuse it.
     */
    public ObjectList services;

    public AccountSetupScreen(IntObjectMap connector)
    {
        // Hands the screen that was current before the wizard to the superclass.
        super(Z7Socrates.getCurrentDisplayable());
        setTitle(connector.getString(11));
        history = new Stack();

        logger.debug("CONNECTOR:" + connector);

        app = Z7Socrates.getInstance();
        accountStore = app.getStore();
        // In the sign-up case the wizard works on a separate map filled by putAll, so later put
        // calls for server fields go to that map and not to the one the caller passed in.
        if (connector.get(63) != null) //sign up
        {
            this.connector = new IntObjectMap();
            this.connector.putAll(connector);
        }
        else //normal login
        {
            this.connector = connector;
        }
        editing = (connector.get(28) != null);

        // The store supplies a placeholder named after the connector; the cancel and Back paths
        // hand it back through cycleTempAccount.
        account = accountStore.createPlaceholderAccount(
          this.connector.getString(11));
        // Key 50 defaults to 1, the credentials-form case in buildForm; 2 and 3 open the POP and
        // IMAP provisioning forms.
        account.connectAttempts = connector.getInt(50, 1);
        // The session id chooses the first screen in buildForm: 0 the brand choice, 3 the OWA
        // info, any other the connectAttempts switch.
        account.sessionId = connector.getInt(10, 1);
        // Sessions 0, 3 and 1 use the generic brand for images and do not set lastEventId here;
        // other sessions take brand and server id from keys 49 and 34.
        if(account.sessionId == 0 ||
           account.sessionId == 3  || 
		   account.sessionId == 1)
        {
            logger.debug("WORK BRAND:" + connector.getString(49));
            account.ispId = "brand";
        }
        else
        {
            account.ispId = connector.getString(49);
            account.lastEventId = this.connector.getInt(34, -1);
        }
        headerImage = UiUtil.loadTitleImage(account.ispId);
        logger.debug("Connector brand:" + account.ispId);
        // Session 2 allows 7 retries, every other session 4.
        account.settings.maxRetries = (account.sessionId == 2 ? 7 : 4);
        // The localized flag must be exactly "1" to turn on keepOnServer by default.
        if ("1".equals(Localizer.getString("client.enable_push_by_default")))
        {
            account.settings.keepOnServer = true;
        }
        // Keys 16 and 17 default to -1 and form the first ping address; the reply to the
        // create-temp phase replaces it.
        int sender1 = this.connector.getInt(16, -1);
        int sender2 = this.connector.getInt(17, -1);
        account.pingSender = new CompositeId(sender1, sender2, (byte) 0);
        account.userName = this.connector.getString(38, "");
        setCommandListener(this);
        buildForm();
    }

    /**
     * Entry for reauthenticating an existing account: screenState is REAUTHENTICATE before
     * buildForm, so the user name and password form appears, and connector stays null here.
     */
    public AccountSetupScreen(CompositeId address, Account account)
    {
        super(Z7Socrates.getCurrentDisplayable());
        screenState = REAUTHENTICATE;
        app = Z7Socrates.getInstance();
        accountStore = app.getStore();
        this.account = account;
        // The given address becomes the ping address and is saved at once through
        // updateAccountData.
        this.account.pingSender = address;
        Z7Socrates.getInstance().getStore().updateAccountData(this.account);
        setTitle(this.account.accountName);
        headerImage = UiUtil.loadTitleImage(this.account.ispId);
        buildForm();
        setCommandListener(this);
    }

    /**
     * Chooses the first screen. editing wins over REAUTHENTICATE, which wins over the session and
     * connectAttempts checks; for example session 1 with connectAttempts 3 sets mailMode 1 and
     * opens the provisioning form.
     */
    private void buildForm()
    {
        reset();
        if (editing)
        {
            showStagedInfo();
        }
        else if (screenState == REAUTHENTICATE)
        {
            showReauthenticate();
        }
        else
        {
            if (account.sessionId == 0)
            {
                showBrandChoice();
                setDots(3, 2);
            }
            else if(account.sessionId == 3)
			{
                showOwaInfo();
            }
            else
            {
                // A connectAttempts value other than 1, 2 or 3 adds no items, leaving only the
                // dots.
                switch (account.connectAttempts)
                {
                    case 1:
                        // When a disclaimer is shown the method returns before setDots, so the
                        // dots are set later, when disclaimerOk opens the credentials form.
                        boolean disclaimerDisplayed = showDisclaimer();
                        if (!disclaimerDisplayed)
                        {
                            showCredentialsForm();
                        }
                        else
                        {
                            return;
                        }
                        break;
                    case 2:
                        mailMode = 0; //pop
                        showProvisionForm();
                        break;
                    case 3:
                        mailMode = 1;  //imap
                        showProvisionForm();
                        break;
                }
                
                setDots(3, 3);
            }
        }
    }

    /**
     * Looks up the disclaimer by the connector brand (key 49) plus a fixed suffix; without one it
     * returns false and leaves the form cleared by reset for the caller to fill. With one, the OK
     * and cancel labels fall back to the generic strings, the text goes to item 6, and only the
     * two disclaimer commands remain.
     */
    private boolean showDisclaimer()
    {
        reset();
        String disclaimer = Localizer.getStringOrDefault(connector.getString(49) + ".isp.disclaimer.text", null);
        if (disclaimer == null)
        {
            return false;
        }
        
        String okText = Localizer.getStringOrDefault(connector.getString(49) + ".isp.disclaimer.textok", null);
        if (okText == null)
        {
            okText = Localizer.getString("commandOk");
        }
        
        disclaimerOk = new Command(okText, Command.OK, 1);
        
        String cancelText = Localizer.getStringOrDefault(connector.getString(49) + ".isp.disclaimer.textcancel", null);
        if (cancelText == null)
        {
            cancelText = Localizer.getString("commandCancel");
        }
        
        disclaimerCancel = new Command(cancelText, Command.CANCEL, 1);
        
        setItem(6, new ImageLabelItem(fireLeftSoftKey(),
                                      null,
                                      disclaimer,
                                      null)); 
        clearCommands();
        this.addCommand(disclaimerOk);
        this.addCommand(disclaimerCancel);
        
        return true;
    }
    

    /**
     * Notice for a staged account. Next leads to showConnectorDetails; Back has no STAGED_INFO
     * case, so it takes the default path that hands back the temporary account and leaves the
     * wizard.
     */
    private void showStagedInfo()
    {
        logger.trace("ShowStagedInfo()");
        screenState = STAGED_INFO;
        setTitle("");
        reset();
        setItem(0, new ImageLabelItem(fireLeftSoftKey(),
                                                    null,
                                                    Localizer.getString("stagedAccountExist"), 
                                                    null)); 
        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
    }
    
    /**
     * Form for re-entering credentials, with item 2 prefilled from statusText (user name) and item
     * 3 from errorText (password). OK calls startLogin; cancel disables the account.
     */
    private void showReauthenticate()
    {
        logger.debug("initReauthenticate() " + " " + account.accountName +
                     " un:" + account.statusText + " pw:" + ((account.errorText) != null));

        String label = null;
        // connector is null after the reauthentication constructor; the empty map is needed
        // because perform reads deltaCode9 and deltaCode8 from it when sending the authentication
        // message.
        if(connector != null)
        {
            label = Localizer.getStringOrDefault(connector.getString
                      (49) + ".credentials_page.lb.user_name", null);
        }
        else
        {
            connector = new IntObjectMap();
        }

        if(label == null)
        {
            label = Localizer.getString("username");
        }

        setItem(2, new EditableField(fireLeftSoftKey(),
                                     label, 
                                     account.statusText, 
                                     2, 
                                     0, true)); 
        setItem(3, new EditableField(fireLeftSoftKey(),
                                     Localizer.getString("password"), 
                                     account.errorText, 
                                     2, 
                                     65536, true)); 
        clearCommands();
        addCommand(okCommand);
        addCommand(cancelCommand);
    }


    /**
     * Sign-in form for a connector: item 2 user name, item 3 password, item 4 service choice and
     * an email field, the last two optional. screenState is left as it was, so sign-in runs the
     * SIGN_IN_FORM branch.
     */
    private void showCredentialsForm()
    {
        String label;

        account.accountName = connector.getString(11);
        // The user name label may be brand specific, keyed by connector key 49, and falls back to
        // the generic label.
        label = Localizer.getStringOrDefault(connector.getString(49) +
          ".credentials_page.lb.user_name", null);
        if (label == null)
        {
            label = Localizer.getString("username");
        }
        setItem(2, new EditableField(fireLeftSoftKey(),
                                     label, 
                                     "", 
                                     2, 
                                     0, true)); 
        setItem(3, new EditableField(fireLeftSoftKey(),
                                     Localizer.getString("password"), 
                                     "", 
                                     2, 
                                     65536, true));

        // The service choice appears only for more than one entry in list 46; with a single entry
        // sign-in uses index 0 of that list.
        if(connector.getObjectList(46) != null &&
                    connector.getObjectList(46).size() > 1)
        {
            setItem(4, buildServiceChoice());
        }

        // Key 68 asks for an email and key 69 gives the prefill. A value without '@' is taken as
        // the domain part, so "host" becomes "@host", while an empty value stays empty.
        if (connector.getBoolean(68, false))
        {
            String initialEmail = connector.getString(69, ""); 
            if(initialEmail.indexOf('@') == -1 && initialEmail.length() > 0)
            {
                initialEmail = '@' + initialEmail;
            }
            // Stored under deltaCode4, the id that sign-in checks to decide whether an email must
            // be validated.
            setItem(ResourceCodes.deltaCode4,  new EditableField(fireLeftSoftKey(),
                                         Localizer.getString("opi_creds_page.lb.text_email"), 
                                         initialEmail, 
                                         2, 
                                         0, true)); 
        }

        clearCommands();
        addCommand(signInCommand);
        addCommand(backCommand);
    }

    /**
     * Short provisioning form with email, password and user name, each prefilled from the
     * connector so that values saved earlier reappear after Back from the incoming-server form.
     */
    private void showProvisionForm()
    {
        screenState = PROVISION_FORM;
        // mailMode is written into the connector so the later sendUpdate request carries it.
        connector.put(ResourceCodes.deltaCode11, new Integer(mailMode));

        reset();
        String text = connector.getString(ResourceCodes.deltaCode4);

        setItem(0, new ImageLabelItem(fireLeftSoftKey(), null, 
                                                   Localizer.getString("provEnterCredentialsText"), 
                                                   null)); 

        // Items use the connector keys as their ids, which lets saveField copy each one back under
        // the same key.
        setItem(ResourceCodes.deltaCode4, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("email"), 
                                                  (text == null ? "" : text), 
                                                  2, 
                                                  1, true)); 

        text = connector.getString(ResourceCodes.deltaCode7);
        setItem(ResourceCodes.deltaCode7, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("password"), 
                                                  (text == null ? "" : text), 
                                                  2, 
                                                  65536, true)); 

        text = connector.getString(ResourceCodes.deltaCode13);
        setItem(ResourceCodes.deltaCode13, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("username"), 
                                                  (text == null ? "" : text), 
                                                  2, 
                                                  0, true)); 

	    setDots(3,3);


        clearCommands();
        addCommand(signInCommand);
        addCommand(backCommand);
    }

    /**
     * First of three manual server forms, reached when authentication reports no known ISP.
     * Server, port, SSL and, in IMAP mode, NTLM are prefilled from the connector.
     */
    private void showIncomingServer()
    {
        screenState = INCOMING_SERVER;
        reset();
        setItem(0, new ImageLabelItem(fireLeftSoftKey(), 
                                                   null, 
                                                   Localizer.getString("provAccountDetails") + "(1 of 3)", 
                                                   null)); 

        String text = connector.getString(ResourceCodes.deltaCode5);
        setItem(ResourceCodes.deltaCode5, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("provIncomingServer"), 
                                                  (text == null ? "" : text), 
                                                  2, 
                                                  0, true)); 

        // The port defaults to 110 for POP and 143 for IMAP when the connector has none, and is
        // turned into text for the field.
        setItem(ResourceCodes.deltaCode3, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("port"), 
      			    connector.getInt(ResourceCodes.deltaCode3, 
                                            (mailMode == 0 ? 110 : 143)) 
                                                             + "", 
                                                  2, 
                                                  2, true)); 
        CheckBoxField useSSL = new CheckBoxField(fireLeftSoftKey(),
                                                  Localizer.getString("provUseSSL"),
                                                  connector.getBoolean
                                                  (ResourceCodes.deltaCode12, false));
        // The SSL box reports to onEvent, which rewrites the port field when the box is toggled.
        useSSL.setListener(this);
        setItem(ResourceCodes.deltaCode12, useSSL);

        // The NTLM box is added only in IMAP mode (connectAttempts 3).
        if(account.connectAttempts == 3) //imap
        {
            setItem(ResourceCodes.deltaCode16, new CheckBoxField(fireLeftSoftKey(),
                Localizer.getString("provUseNTLMauth"),
                connector.getBoolean(ResourceCodes.deltaCode16, false)));
        }

        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
    }

    /**
     * Second server form: SMTP server, a port that defaults to 25, SSL and authentication boxes.
     * In IMAP mode it adds SMTP credentials and a 'same as incoming' box with id 6.
     */
    private void showOutgoingServer()
    {
        screenState = OUTGOING_SERVER;
        reset();
        setItem(0, new ImageLabelItem(fireLeftSoftKey(), 
                                                   null, 
                                                   Localizer.getString("provAccountDetails") + "(2 of 3)", 
                                                   null)); 

        String text = connector.getString(ResourceCodes.deltaCode6);
        setItem(ResourceCodes.deltaCode6, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("provOutgoingServer"), 
                                                  (text == null ? "" : text), 
                                                  2, 
                                                  0, true)); 

        setItem(ResourceCodes.deltaCode10, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("port"), 
                                                  "" +
                                                  connector.getInt(ResourceCodes.deltaCode10, 25), 
                                                  2, 
                                                  2, true)); 

        CheckBoxField useSSL = new CheckBoxField(fireLeftSoftKey(),
                                                  Localizer.getString("provUseSSL"),
                                                  connector.getBoolean(ResourceCodes.deltaCode14, false));
        useSSL.setListener(this);
        setItem(ResourceCodes.deltaCode14, useSSL);

        setItem(ResourceCodes.deltaCode15, new CheckBoxField(fireLeftSoftKey(),
                                                  Localizer.getString("provReqAuthentication"),
                                                  connector.getBoolean(ResourceCodes.deltaCode15, false)));
        if(account.connectAttempts == 3)
        {
           setItem(5, new ImageLabelItem(fireLeftSoftKey(),
                                                     null, 
                                                     Localizer.getString("provSMTPAuthDetails"), 
                                                     null)); 
           // The box starts checked when no SMTP user name (deltaCode9) is stored; Next copies the
           // incoming credentials while it is checked.
           setItem(6, new CheckBoxField(fireLeftSoftKey(),
                                            Localizer.getString("provUseSameSettingsIncoming"),
                                            (connector.get(ResourceCodes.deltaCode9) == null))
                                        );
           setItem(7, new ImageLabelItem(fireLeftSoftKey(),
                                                 null, 
                                                 Localizer.getString("provOrUse"), 
                                                 null));

           text = connector.getString(ResourceCodes.deltaCode9);
           setItem(ResourceCodes.deltaCode9, new EditableField(fireLeftSoftKey(),
                                                     Localizer.getString("username"), 
                                                     (text == null ? "" : text), 
                                                     2, 
                                                     0, true)); 

           text = connector.getString(ResourceCodes.deltaCode8);
           setItem(ResourceCodes.deltaCode8, new EditableField(fireLeftSoftKey(),
                                                     Localizer.getString("password"), 
                                                     (text == null ? "" : text), 
                                                     2, 
                                                     65536, true)); 
        }


        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
    }

    /**
     * Read-only summary of the saved values, one label per row; sign-in from here runs the chain
     * with an extra update phase that sends the connector.
     */
    private void showSummary()
    {
        screenState = SUMMARY;
        reset();
        ImageLabelItem item;
        // i is both the item id and the row position; optional rows take an id only when present,
        // so later rows move up.
        int i = 0;

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("provAccountDetails") + "(3 of 3)", 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("email") + ":\n" + 
                                                      connector.getString(ResourceCodes.deltaCode4), 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        // The password appears as stars of the same length; this needs a stored deltaCode7, which
        // the provisioning step saves.
        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("password") + ":\n" + 
                                                    maskPassword(connector.getString(ResourceCodes.deltaCode7).length()),
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("accountNickName") + ":\n" + 
                                                      account.accountName, 
                                                    null);
        item.setListener(this);
        setItem(i++, item);


        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("provIncomingServer"), 
                                                    null, Fonts.boldFont);
        item.setListener(this);
        setItem(i++, item);

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("server") + ":" + 
                                                      connector.getString(ResourceCodes.deltaCode5), 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("port") + ":" + 
                                                      connector.getInt(ResourceCodes.deltaCode3, -1), 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("username") + ":" + 
                                                      connector.getString(ResourceCodes.deltaCode13), 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        // The security line appears only when SSL or NTLM is set; with both it reads the SSL
        // label, a comma and then the NTLM label.
        if (connector.getBoolean(ResourceCodes.deltaCode12, false) || 
            connector.getBoolean(ResourceCodes.deltaCode16, false))
        {
            String protocol = (connector.getBoolean(ResourceCodes.deltaCode12, false) ?
                               Localizer.getString("provUseSSL") : "");
            protocol += 
                (connector.getBoolean(ResourceCodes.deltaCode16, false) ?
                 ((protocol.length() != 0 ? ", " : "") + Localizer.getString("provUseNTLMauth")) : "");

            item = new ImageLabelItem(fireLeftSoftKey(), 
                                                        null,
                                                        protocol,
                                                        null);
            item.setListener(this);
            setItem(i++, item);
        }


        item = new ImageLabelItem(fireLeftSoftKey(), 
                                  null, 
                                  Localizer.getString("provOutgoingServer"), 
                                  null, Fonts.boldFont);
        item.setListener(this);
        setItem(i++, item); 

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("server") + ":" + 
                                                      connector.getString(ResourceCodes.deltaCode6), 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("port") + ":" + 
                                                      connector.getInt(ResourceCodes.deltaCode10, -1), 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        item = new ImageLabelItem(fireLeftSoftKey(), 
                                                    null, 
                                                    Localizer.getString("username") + ":" + 
                                                      connector.getString(ResourceCodes.deltaCode9), 
                                                    null);
        item.setListener(this);
        setItem(i++, item);

        if (connector.getBoolean(ResourceCodes.deltaCode14, false) || 
            connector.getBoolean(ResourceCodes.deltaCode15, false))
        {
            String protocol = (connector.getBoolean(ResourceCodes.deltaCode14, false) ?
                               Localizer.getString("provUseSSL") : "");
            protocol += 
                (connector.getBoolean(ResourceCodes.deltaCode15, false) ?
                 ((protocol.length() != 0 ? ", " : "") + Localizer.getString("provReqAuthentication")) : "");

            item = new ImageLabelItem(fireLeftSoftKey(), 
                                                        null,
                                                        protocol,
                                                        null);
            item.setListener(this);
            // Last row, so i is not advanced.
            setItem(i, item);
        }


        clearCommands();
        addCommand(signInCommand);
        addCommand(backCommand);
    }

    /**
     * Appends one '*' per character, so 5 gives "*****"; 0 or a negative length gives an empty
     * string.
     */
    private static String maskPassword(int pswLength)
    {
        StringBuffer mask = new StringBuffer();
        for(int i = 0; i < pswLength; i++)
        {
            mask.append('*');
        }
        return mask.toString();
    }

    /**
     * Two-way choice between getting the brand service and signing in on this device; Next reads
     * the focused index and pushes it onto history.
     */
    private void showBrandChoice()
    {
        screenState = BRAND;
        int selected = 0;

        // Restores the focus pushed by the last Next and defaults to the first entry.
        if (!history.empty())
        {
            Integer hist = (Integer)history.pop();
            selected = hist.intValue();
        }
        reset();

        int layout = fireLeftSoftKey();
        setTitle(connector.getString(11));
        headerImage = UiUtil.loadTitleImage(account.ispId);
        String[] choices = new String[] { Localizer.getString("provGetBrand"),
            Localizer.getString("provSignInThisDevice") };
        boolean[] selects = new boolean[] { true, false };
        ChoiceItem choice = new ChoiceItem(choices, selects, layout, 3);
        choice.setSelectedIndex(selected);
        choice.setListener(this);
        setItem(0, choice);
        setItem(1, new ImageLabelItem(layout,
                                      null,
                                      Localizer.getString("provGetInfo"), 
                                      null)); 
        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
        setDots(3, 2);
    }

    /**
     * Show a list of existing mail connectors.
     */
    private void showConnectorList()
    {
        screenState = CONNECTOR_LIST;
        reset();
        ElementIterator list;
        ItemCollection connectors = connector.getObjectList(63);
        list = connectors.iterator();
        // One slot more than the connectors for the sign-up entry: with 2 connectors the array
        // holds 3 names and index 2 is sign-up, which Next recognises as the last index.
        String[] connectorNames = new String[connectors.size() + 1]; //extra for sign up
        boolean[] selected = new boolean[connectors.size() + 1];
        int i = 0;

        while (list.hasMore())
        {
            connectorNames[i] = ((IntObjectMap)list.next()).getString(11);
            // Only the first connector starts selected; with an empty list, index 0 is the sign-up
            // slot and the line below clears it again.
            selected[i] = (i == 0);
            i++;
        }
        connectorNames[connectorNames.length - 1] = Localizer.getString("signUpNow");
        selected[selected.length - 1] = false;

        int selection = 0;
        if (!history.empty())
        {
            Integer hist = (Integer)history.pop();
            selection = hist.intValue();
        }
        ChoiceItem choiceItem = new ChoiceItem(connectorNames, selected, fireLeftSoftKey(), 3);
        choiceItem.setSelectedIndex(selection);
        choiceItem.setListener(this);
        setItem(0, choiceItem);
        setItem(1, new ImageLabelItem(fireLeftSoftKey(), null,
                                                       Localizer.getString("provAllowOWA"), 
                                                       null)); 

        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
        setDots(3,2);
    }

    /**
     * Work sign-in form: item 1 user name from connector key 20, item 2 password, item 3 connector
     * id. When editing, the id comes from connector key 38, the user name and id fields get
     * !editing as their last argument where the password gets true, and focus moves to the
     * password.
     */
    private void showConnectorDetails()
    {
        screenState = DETAILS;
        reset();
        setItem(0, new ImageLabelItem(fireLeftSoftKey(), 
                                                   null, 
                                                   Localizer.getString("provEnterCredentialsText"), 
                                                   null)); 

        account.statusText = connector.getString(20);
        if (account.statusText == null)
        {
            account.statusText = "";
        }
        EditableField fpath = new EditableField(fireLeftSoftKey(), 
                                                Localizer.getString("username"),
                                                account.statusText, 
                                                2, 
                                                0, 
                                                !editing);
        fpath.inputMode = "MIDP_LOWERCASE_LATIN";
        setItem(1, fpath);
        EditableField fpass = new EditableField(fireLeftSoftKey(), 
                                                Localizer.getString("password"),
                                                "", 
                                                2, 
                                                65536, 
                                                true);
        fpass.inputMode = "MIDP_LOWERCASE_LATIN";
        setItem(2, fpass);
        EditableField fsdomain = new EditableField(fireLeftSoftKey(), 
                                                   Localizer.getString("connectorId"),
                                                   (editing? connector.
                                                    getString(38) : 
                                                    account.userName), 
                                                   2, 
                                                   0, 
                                                   !editing);
        fsdomain.inputMode = "MIDP_LOWERCASE_LATIN";
        setItem(3, fsdomain);
        setPageInfo(-1, -1);
        setDots(3, 3);
        if (editing)
        {
            selectItem(2); //focus on pass
        }
        clearCommands();
        addCommand(signInCommand);
        addCommand(backCommand);

    }

	/**
	 * Email step of sign-up; Next validates item 2 and sends the sign-up email through its own
	 * task.
	 */
	private void showEnterEmail()
	{
        screenState = ENTER_EMAIL;
        setTitle(connector.getString(11));
        headerImage = UiUtil.loadTitleImage(account.ispId);
        reset();

        setItem(0, new ImageLabelItem(fireLeftSoftKey(), null, 
                                                   Localizer.getString("provEnterEmail"), 
                                                   null)); 

        setItem(2, new EditableField(fireLeftSoftKey(),
                                                  Localizer.getString("email"), 
                                                  email, 
                                                  2, 
                                                  1, true)); 
        setPageInfo(3, 1);

        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
	}

    /**
     * First OWA screen; it sets sessionId to 3, the value buildForm and the brand step treat as
     * OWA.
     */
    private void showOwaInfo()
    {
        logger.trace("ShowOWAInfo()"+Localizer.getString("owaInfo"));
        screenState = OWA_INFO;
        account.sessionId = 3;
        setTitle("");
        reset();

        setItem(0, new ImageLabelItem(fireLeftSoftKey(), null, 
                                                      Localizer.getString("owaInfo"), null)); 
        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
    }

	/**
	 * URL entry at item 20, prefilled with ispLabel so the value returned by the server check
	 * reappears after Back.
	 */
	private void showOwaUrl()
	{
        screenState = OWA_URL;
      setTitle(connector.getString(11));
        reset();

        setItem(20, new EditableField(fireLeftSoftKey(),
                                                      Localizer.getString("enterServerAddress"), 
                                                      account.ispLabel, 
                                                      2, 
                                                      4, true)); 

        setItem(21, new ImageLabelItem(fireLeftSoftKey(), null, 
                                                       Localizer.getString("owaUrlInfo"), null)); 

        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
	}

    /**
     * Shown after the URL check succeeds; Next opens the OWA login form.
     */
    private void showOwaCredentialsInfo()
    {
        screenState = OWA_INFO_CREDENTIALS;
        setTitle("");
        reset();

        setItem(0, new ImageLabelItem(fireLeftSoftKey(), null,
                                                      Localizer.getString("owaCredentialsInfo"), null)); 
        clearCommands();
        addCommand(nextCommand);
        addCommand(backCommand);
    }

    /**
     * OWA credentials use items 2 and 3 like the sign-in form; sign-in from here also takes the
     * SIGN_IN_FORM branch.
     */
    private void showOwaLogin()
    {
        screenState = OWA_LOGIN;
        setTitle("");
        reset();

        setItem(2, new EditableField(fireLeftSoftKey(),
                                                    Localizer.getString("username"), 
                                                    account.statusText, 
                                                    2, 
                                                    0, true));
        setItem(3, new EditableField(fireLeftSoftKey(),
                                                    Localizer.getString("password"), 
                                                    account.errorText, 
                                                    2, 
                                                    65536, true));
        clearCommands();
        addCommand(signInCommand);
        addCommand(backCommand);
    }

    /**
     * Shows the info viewer instead of this form. Its commands reach commandAction because
     * showMessageScreen sets this as listener, and Next then builds the details form and switches
     * back to this displayable.
     */
    private void showEnterCredentials()
    {
        screenState = CREDENTIALS;
        infoScreen = new TextViewer();
        infoScreen.setTitle(connector.getString(11));
        showMessageScreen(Localizer.getString("provEnterCredentials"), nextCommand, backCommand);
    }


    /**
     * The sent-email text has {0} replaced by the stored address.
     */
    private void showEmailSentScreen()
    {
        screenState = EMAIL_SENT;
        Hashtable vars = new Hashtable();
        vars.put("{0}", email);
        infoScreen = new TextViewer();
        infoScreen.setTitle(connector.getString(11));
        infoScreen.setDots(3, 2);
        infoScreen.setPageInfo(3, 2);
        showMessageScreen(Localizer.getFormatted("provEmailSent", vars), 
                          nextCommand, backCommand);
    }



    private void showSignInReady()
    {
        screenState = SIGN_IN_READY;
        infoScreen = new TextViewer();
        infoScreen.setTitle(connector.getString(11));
        infoScreen.setDots(3, 2);
        infoScreen.setPageInfo(3, 3);
        showMessageScreen(Localizer.getString("provSignInReady"), nextCommand, backCommand);
    }

    /**
     * Shared setup for the viewer steps: brand header image, text, both commands and this
     * listener; the viewer then replaces the form on screen.
     */
    private void showMessageScreen(String message, Command next, Command back)
    {
        infoScreen.headerImage = UiUtil.loadTitleImage(account.ispId);
        infoScreen.loadText(message);
        infoScreen.addCommand(next);
        infoScreen.addCommand(back);
        infoScreen.setCommandListener(this);
        Z7Socrates.showDisplayable(infoScreen);
    }

    /**
     * Names come from key 52 of each entry in list 46, in list order, so the selected index
     * matches the server-list index that sign-in reads.
     */
    private ChoiceField buildServiceChoice()
    {
        String[] serviceNames;
        ItemCollection serviceList = connector.getObjectList(46);
        serviceNames = new String[serviceList.size()];

        ElementIterator it = serviceList.iterator();
        int i = 0;
        while(it.hasMore())
        {
            IntObjectMap entry = (IntObjectMap)it.next();
            System.out.println("multi server data " + entry.size);
            serviceNames[i] = entry.getString(52);
            i++;
        }
 
        return new ChoiceField(Localizer.getString("services"), serviceNames,
                               fireLeftSoftKey(),(short)4,0);
    }

    /**
     * Handle a dialog command
     *
     * @param command
     * @param dialog the dialog displayed when the command came in
     */
    public final void handleCommand(Command command, MessageDialog dialog)
    {
        // Only the OWA login screen acts on the dialog. A positive answer marks the account dirty,
        // which perform sends as the last argument of sendMessage, and reruns the task. A negative
        // answer closes all dialogs.
        if (screenState == OWA_LOGIN)
        {
            if (command == dialog.positiveCommand)
            {
                account.dirty = true;
                // loginPhase is unchanged, so the rerun repeats the phase that reported the
                // certificate error, now with the flag set.
                task = new StateHolder();
                task.token = Z7Socrates.nextId();
                CommandCanvas.removeDialog(dialog);
                TaskScheduler.getInstance().schedule((Task)this);
            }
            else
            {
                CommandCanvas.clearDialogs();
            }
            return;
        }
        CommandCanvas.removeDialog(dialog);
    }

    /**
     * Reacts to widget events by screen. On the two choice screens, events 1 and 6 swap the text
     * under the list and event 8 acts as Next. On the server forms, event 8 from the SSL box
     * resets the port field.
     */
    public final void onEvent(Widget wid, int eventId)
    {
        if (screenState == BRAND || screenState == CONNECTOR_LIST)
        {
            if (eventId == 1)
            {
                String msg = Localizer.getString(screenState == BRAND ? "provGetInfo" : "provAllowOWA");
                setItem(1, new ImageLabelItem(fireLeftSoftKey(),
                                                               null,
                                                               msg, 
                                                               null));
            }
            else if (eventId == 6)
            {
                // Event 6 shows the alternate text: installed info on the brand screen, the
                // install prompt on the connector list.
                String msg = Localizer.getString(screenState == BRAND ? "provInstalledInfo" : "provWantToInstall");

                setItem(1,
                        new ImageLabelItem(fireLeftSoftKey(),
                                           null,
                                           msg, 
                                           null));
            }
            else if(eventId == 8)
            {
                commandAction(nextCommand, this);
            }
        }
        if (screenState == INCOMING_SERVER)
        {
            if (wid == getItemById(ResourceCodes.deltaCode12) && eventId == 8)
            {
                //set port value:
                int port = ((CheckBoxField)wid).checked ?
                    (mailMode == 0 ? 995 : 993) :
                    (mailMode == 0 ? 110 : 143);

                // Worked values: POP gives 995 with SSL and 110 without, IMAP gives 993 and 143. A
                // new field replaces the old one, so a port typed before is overwritten.
                EditableField field = new EditableField(fireLeftSoftKey(),
                                                        Localizer.getString("port"),
                                                        port + "", 
                                                        2, 
                                                        2, true);
                setItem(ResourceCodes.deltaCode3, field);
            }
        }
        else if (screenState == OUTGOING_SERVER)
        {
            if (wid == getItemById(ResourceCodes.deltaCode14) && eventId == 8)
            {
                //set port value:
                boolean isSSLChecked = ((CheckBoxField)wid).checked;

                // Outgoing port: 465 with SSL, 25 without; the field is replaced the same way.
                int port = isSSLChecked ? 465 : 25;

                EditableField field = new EditableField(fireLeftSoftKey(),
                                                        Localizer.getString("port"),
                                                        port + "", 
                                                        2, 
                                                        2, true);
                setItem(ResourceCodes.deltaCode10, field);
            }
        }
    }


    /**
    * Commands for this Display are wired to this, events are reported back through
    * the commandAction.
    */
    public final void commandAction(Command command, Displayable displayable)
    {
        // disclaimerOk swaps the disclaimer for the credentials form; screenState stays as it was.
        if (command == disclaimerOk)
        {
            reset();
            showCredentialsForm();
            setDots(3, 3);
        }
        else if (command == signInCommand)
        {
            // Editing reads only the password from item 2; user name and id come from connector
            // keys 20 and 38.
            if (editing)
            {
                account.errorText = getItemById(2).label;
                account.statusText = connector.getString(20);
                account.userName = connector.getString(38);
                loginPhase = LOGIN_PHASE_CREATE_TEMP;
            }
            else
            {
                loginPhase = LOGIN_PHASE_CREATE_TEMP;
                IntObjectMap source;
                // A connector picked from the list overrides the main connector for server id,
                // user name and session.
                if (altConnector != null)
                {
                    account.lastEventId = altConnector.getInt(34, -1);
                    account.userName = altConnector.getString(38, "");
                    source = altConnector;
                }
                else
                {
                    account.lastEventId = connector.getInt(34, -1);
                    account.userName = connector.getString(38, "");
                    source = connector;
                }
                // The session defaults to 1 when key 10 is missing.
                account.sessionId = source.getShort(10, (short) 1);
                logger.debug("Login w/connector " + connector.getString(11) + " isp server id:" + account.lastEventId);
                // Sign-in form and OWA login: the trimmed user name from item 2 is required, and
                // an email field, when present, must hold a valid address.
                if (screenState == SIGN_IN_FORM || screenState == OWA_LOGIN)
                {
                    logger.debug("OWA Login");
                    account.statusText = getItemById(2).label.trim();
                    if (account.statusText.length() == 0)
                    {
                        MessageDialog fillIn = new MessageDialog(Localizer.getString("fillInValues"), 1024);
                        fillIn.setCommands(okCommand, (Command) null);
                        CommandCanvas.showDialog(fillIn);
                        return;
                    }
                    if (getItemById(ResourceCodes.deltaCode4) != null)
                    {
                        // saveField runs before validation, so the typed email is stored in the
                        // connector even when it is rejected.
                        saveField(ResourceCodes.deltaCode4);
                        account.detail = connector.getString(ResourceCodes.deltaCode4, "");
                        if (!EmailValidator.isValidAddress(account.detail))
                        {
                            CommandCanvas.showDialog(new MessageDialog(Localizer.getString("checkEmail"), 1024));
                            return;
                        }
                    }
                    ObjectList serverList = (altConnector == null ? connector : altConnector).getObjectList(46);
                    int serverIndex = 0;
                    // With a service choice, the chosen option is appended to the user name, so
                    // "user" and "svc" give "user@svc", and its index picks the server id.
                    if (getItemById(4) != null)
                    {
                        ChoiceField serviceChoice = (ChoiceField)getItemById(4);
                        serverIndex = serviceChoice.getSelectedIndex();
                        account.statusText = account.statusText + "@" + serviceChoice.getOption(serverIndex);
                    }
                    // Without a server list, ispServerId keeps its last value, -1 when none was
                    // ever set.
                    if (serverList != null)
                    {
                        ispServerId = ((IntObjectMap)serverList.get(serverIndex)).getInt(34, -1);
                    }
                    account.errorText = getItemById(3).label;
                    // The server id from the list replaces the lastEventId read from the connector
                    // above.
                    account.lastEventId = ispServerId;
                }
                else if (screenState > PROVISION_FORM)
                {
                    // A state above PROVISION_FORM here is the summary: its values are already in
                    // the connector, and errorText still holds the password set at the
                    // provisioning step.
                    account.statusText = connector.getString(ResourceCodes.deltaCode13);
                    account.detail = connector.getString(ResourceCodes.deltaCode4);
                }
                else if (screenState == PROVISION_FORM)
                {
                    // The address is read from the field before saving, so a rejected address
                    // leaves the connector unchanged.
                    String address = getItemById(ResourceCodes.deltaCode4).label;
                    if (!EmailValidator.isValidAddress(address))
                    {
                        CommandCanvas.showDialog(new MessageDialog(Localizer.getString("checkEmail"), 1024));
                        return;
                    }
                    saveField(ResourceCodes.deltaCode4);
                    saveField(ResourceCodes.deltaCode7);
                    saveField(ResourceCodes.deltaCode13);
                    connector.put(ResourceCodes.deltaCode6,
                                  "smtp." + address.substring(address.indexOf('@') + 1));
                    if (account.connectAttempts == 3)
                    {
                        connector.put(ResourceCodes.deltaCode5,
                                      "imap." + address.substring(address.indexOf('@') + 1));
                    }
                    else
                    {
                        connector.put(ResourceCodes.deltaCode5,
                                      "pop." + address.substring(address.indexOf('@') + 1));
                    }
                    connector.put(ResourceCodes.deltaCode3, (mailMode == 0 ? 110 : 143) + "");
                    connector.put(ResourceCodes.deltaCode10, "25");
                    connector.put(ResourceCodes.deltaCode12, new Boolean(false));
                    connector.put(ResourceCodes.deltaCode14, new Boolean(false));
                    connector.put(ResourceCodes.deltaCode15, new Boolean(false));
                    connector.put(ResourceCodes.deltaCode16, new Boolean(false));
                    account.statusText = connector.getString(ResourceCodes.deltaCode13);
                    account.detail = connector.getString(ResourceCodes.deltaCode4);
                    account.errorText = connector.getString(ResourceCodes.deltaCode7);
                }
                else
                {
                    // Work sign-in from the details form: all three fields must be non-empty after
                    // trimming, and the store rejects an account it already holds.
                    logger.debug("WORK LOGIN");
                    if (getItemById(3).label.trim().length() <= 0 ||
                        getItemById(1).label.trim().length() <= 0 ||
                        getItemById(2).label.trim().length() <= 0)
                    {
                        CommandCanvas.showDialog(new MessageDialog(Localizer.getString("fillInValues"), 1024));
                        return;
                    }
                    account.accountName = connector.getString(11);
                    account.statusText = getItemById(1).label.trim();
                    account.userName = getItemById(3).label.trim();
                    account.errorText = getItemById(2).label;
                    if (Z7Socrates.getInstance().getStore().hasDuplicateAccount(account))
                    {
                        CommandCanvas.showDialog(new MessageDialog(Localizer.getString("alreadyProvisioned"), 1024));
                        return;
                    }
                    loginPhase = LOGIN_PHASE_CREATE_TEMP;
                }
            }
            // Every sign-in path that did not return starts the chain at LOGIN_PHASE_CREATE_TEMP
            // with a fresh token and shows the signing-in dialog while it runs.
            task = new StateHolder();
            task.token = Z7Socrates.nextId();
            CommandCanvas.showDialog(new MessageDialog(Localizer.getString("signingIn"), this));
            TaskScheduler.getInstance().schedule((Task)this);
        }
        else if (command == disclaimerCancel || command == cancelCommand)
        {
            // Cancel during reauthentication only disables the account; elsewhere the temporary
            // account goes back to the store.
            if (screenState == REAUTHENTICATE)  
            {
				account.enabled = false;
            }
            else
            {
				accountStore.cycleTempAccount(account);
            }
            Z7Socrates.showDisplayable(super.displayable);   //return to original screen
        }
        else if (command == backCommand3)
        {
            // Disables the account and closes dialogs; outside reauthentication, a brand with a
            // disclaimer gets it rebuilt and the wizard stays open.
            account.enabled = false;
            CommandCanvas.clearDialogs();
            if (screenState != REAUTHENTICATE && showDisclaimer())
            {
                return;
            }
            headerImage = null;
            Z7Socrates.showDisplayable(super.displayable);
        }
        else if (command == nextCommand)
        {
            switch (screenState)
            {
            // Focus 0 means getting the brand: with a connector list go there, else by session to
            // email sign-up (0) or the OWA URL (3); other sessions do nothing. Focus 1 goes to the
            // credentials message.
            case BRAND:
                int focused = ((ChoiceItem)getItemById(0)).focusIndex;
                history.push(new Integer(focused));
                if(focused == 0)
                {
                    ItemCollection companyList = connector.getObjectList(63);
                    if(companyList != null) //has connectors
                    {
                        showConnectorList();
                    }
                    else
                    {
                        if (account.sessionId == 0)
                        {
                            showEnterEmail();
                        }
                        else if (account.sessionId == 3)
                        {
                            showOwaUrl();
                        }
                    }
                }
                else
                {
                    fromSignUp = false;
                    showEnterCredentials();
                }
                break;
            case CREDENTIALS:
                // The message viewer was on screen, so the form is rebuilt and made current again.
                screenState = DETAILS;
                showConnectorDetails();
				Z7Socrates.showDisplayable(this);
                break;
			case ENTER_EMAIL:
                email = getItemById(2).label;
                MessageDialog send;
                // A valid address schedules a separate anonymous Task and hands it to the sending
                // dialog; an invalid one only gets the check-email dialog.
                if (EmailValidator.isValidAddress(email))
                {
                    task = new StateHolder();
                    // The sign-up email runs as its own task with its own StateHolder. Status 3
                    // marks it cancelled, and perform sets status 2 only if no cancel arrived during
                    // the request.
                    Task sendTask = new Task()
                    {
                        public void perform() throws Exception
                        {
                            ServerCallbackHandler manager = Z7Socrates.getInstance().syncManager;
                            task.token = Z7Socrates.nextId();
                            Z7Socrates.getInstance().sessionManager.connect();
                            manager.sendRequestWithName((byte)0, task.token,
                                                email);
                            if(task.state != 3)
                            {
                                task.state = 2;
                            }
                        }

                        public void handle(Object result)
                        {
                            // An error shows the localized message for its code; success closes
                            // the sending dialog and moves to the email-sent screen.
                            if (result instanceof ClientException)
                            {
                                logger.error(result);
                                String text = Localizer.errorMessage
        						                        (((ClientException)result).code);
	                            CommandCanvas.showDialog(new MessageDialog
                                                        (text, 1024));
                            }
                            else
                            {
                                CommandCanvas.clearDialogs(); //sending email
                                showEmailSentScreen();
                            }
                            task = null;
                        }

                        public void cancel()
                        {
                            task.state = 3;
                            TaskScheduler.getInstance().cancel(task.token);
                        }

                        public StateHolder getResult()
                        {
                            return task;
                        }

                        public int getStatus()
                        {
                            return 0;
                        }
                    };
                    task.token = Z7Socrates.nextId();
                    TaskScheduler.getInstance().schedule((Task)sendTask);
                    send = new MessageDialog(Localizer.getString("sendingEmail"),
                                             sendTask);
                }
                else
                {
                    send = new MessageDialog(Localizer.getString("checkEmail"), 
                                             1024);
                }
                CommandCanvas.showDialog(send);
                break;
            case EMAIL_SENT:
                   showSignInReady();
                 break;
            case INCOMING_SERVER:
                 // The server is saved first because validation reads it back from the connector;
                 // a bad domain keeps the form and saves nothing further.
                 saveField(ResourceCodes.deltaCode5);
                 if(!EmailValidator.isValidDomain(connector.getString(
                     ResourceCodes.deltaCode5)))
                 {
                     CommandCanvas.showDialog(new MessageDialog
                     (Localizer.getString("invalidServer"), 1024));
                     break;
                 }
                 saveField(ResourceCodes.deltaCode3);
                 saveField(ResourceCodes.deltaCode12);
                 saveField(ResourceCodes.deltaCode16);
                 showOutgoingServer();
                 break;
            case OUTGOING_SERVER:
                 saveField(ResourceCodes.deltaCode6);
                 if(!EmailValidator.isValidDomain(connector.getString(
                     ResourceCodes.deltaCode6)))
                 {
                     CommandCanvas.showDialog(new MessageDialog
                     (Localizer.getString("invalidServer"), 1024));
                     break;
                 }
                 saveField(ResourceCodes.deltaCode10);
                 saveField(ResourceCodes.deltaCode14);
                 saveField(ResourceCodes.deltaCode15);
                 saveField(ResourceCodes.deltaCode9);
                 saveField(ResourceCodes.deltaCode8);
                 // With SMTP authentication on, a missing SMTP user name, or in POP mode one that
                 // differs from the incoming user name, is replaced by the incoming user name and
                 // password. Example: POP, incoming "a", SMTP "b" gives SMTP "a".
                 if(connector.getBoolean(ResourceCodes.deltaCode15, false) )
                 {
                      logger.debug("SMTP USERNAME:" + connector.getString(ResourceCodes.deltaCode9));
                      saveField(ResourceCodes.deltaCode9);
                      saveField(ResourceCodes.deltaCode8);

                      if(connector.get(ResourceCodes.deltaCode9) == null ||
                         (!connector.getString(ResourceCodes.deltaCode9).equals
                          (connector.getString(ResourceCodes.deltaCode13)) && mailMode == 0))
                      {
                           connector.put(ResourceCodes.deltaCode9, 
                                         connector.get(ResourceCodes.deltaCode13));
                           connector.put(ResourceCodes.deltaCode8, 
                                         connector.get(ResourceCodes.deltaCode7));
                      }
                 }
                 // The 'same as incoming' box exists only in IMAP mode; when checked it copies the
                 // incoming credentials over anything typed.
                 if(getItemById(6) != null &&
                    getItemById(6) instanceof CheckBoxField &&
                    ((CheckBoxField)getItemById(6)).checked)
                 {
                      connector.put(ResourceCodes.deltaCode9,
                                    connector.get(ResourceCodes.deltaCode13));
                      connector.put(ResourceCodes.deltaCode8,
                                    connector.get(ResourceCodes.deltaCode7));
                 }
                 showSummary();
                 break;
            case SIGN_IN_READY:
                 fromSignUp = true;
                 showEnterCredentials();
                 break;
            case CONNECTOR_LIST:
                 ChoiceItem choice = (ChoiceItem)getItemById(0);
                 focused = choice.focusIndex;
                 history.push(new Integer(focused));
                 // The last entry is the sign-up slot added by showConnectorList.
                 if (focused == choice.selected.length - 1)   //sign up entry
                 {
                     showEnterEmail();
                 }
                 else
                 {
                     altConnector = (IntObjectMap)connector.getObjectList(63).get(focused);
                     // A picked connector whose key 10 is 3 starts the OWA screens; otherwise its
                     // key 38 becomes the user name before the details form.
                     if(altConnector.getInt(10, 1) == 3) //OWA
                     {
                         showOwaInfo();
                     }
                     else
                     {
                         account.userName = altConnector.getString(38);
                         showConnectorDetails();
                     }
                 }
                 break;
            case OWA_INFO:
                 showOwaUrl();
                 break;
            case OWA_INFO_CREDENTIALS:
                 showOwaLogin();
                 break;
            case OWA_URL:
                 // The phase is set before scheduling, so perform sends the URL and handle stores the
                 // reply in ispLabel. Input counts as valid if it starts with "http" or is a valid
                 // domain.
                 loginPhase = LOGIN_PHASE_OWA_UPDATE_DATA;
                 task = new StateHolder();
                 task.token = Z7Socrates.nextId();
                 account.ispLabel = getItemById(20).label;
                 account.ispLabel = account.ispLabel.trim();
                 if (account.ispLabel.startsWith("http") ||
                     EmailValidator.isValidDomain(account.ispLabel))
                 {
                     // This object goes to the dialog, and the task is scheduled before the dialog
                     // is shown.
                     MessageDialog validate = 
                         new MessageDialog(Localizer.getString("checkingUrl"), this);
                     TaskScheduler.getInstance().schedule((Task)this);
                     CommandCanvas.showDialog(validate);
                 }
                 else
                 {
                     MessageDialog message = new MessageDialog(Localizer.getString("invalidServer"),
                                        1024);
                     CommandCanvas.showDialog(message);
                 }
                 break;
            case STAGED_INFO:
                 showConnectorDetails();
                 break;
            }
        }
        else if (command == backCommand)
        {
            switch (screenState)
            {
            // Back from the credentials message: to sign-in ready on the sign-up path, else to the
            // brand choice, switching the display back to this form.
            case CREDENTIALS:                        
                if(fromSignUp)
                {
                    showSignInReady();
                    break;
                }
                screenState = BRAND;
				showBrandChoice();
                Z7Socrates.showDisplayable(this);
                break;
            // Back from details goes to the staged notice when editing, otherwise to the
            // credentials message shown in the viewer.
            case DETAILS: 
                if(editing)
                {
                    showStagedInfo();
                }
                else
                {
                    showEnterCredentials();
                }
                break;
            case 4:
                showSignInReady();
                break;
            // The manual forms step back one at a time, and the incoming form leads back to the
            // provisioning form.
            case INCOMING_SERVER:
                  showProvisionForm();
                  break;
            case OUTGOING_SERVER:
                  showIncomingServer();
                  break;
            case SUMMARY:
                  showOutgoingServer();
                  break;
            // From the email step, return to the connector list when there is one, forgetting any
            // picked connector and its user name, else to the brand choice.
            case ENTER_EMAIL:
                  if(connector.get(63) != null)
                  {
                      altConnector = null;
                      account.userName = "";
                      showConnectorList();
                  }
                  else 
                  {
                      showBrandChoice();
                  }
				Z7Socrates.showDisplayable(this);
                break;
            case EMAIL_SENT:
				showEnterEmail();
                Z7Socrates.showDisplayable(this);
                break;
            case SIGN_IN_READY:
				showEmailSentScreen();
                break;
            case CONNECTOR_LIST:
                showBrandChoice();
                break;
            case REAUTHENTICATE:
                CommandCanvas.clearDialogs();
			    account.enabled = false;
                Z7Socrates.showDisplayable(super.displayable);
                break;
            // Without a connector list the OWA info screen is the first one, so Back hands back
            // the temporary account and leaves the wizard.
            case OWA_INFO:
                if(connector.get(63) == null)
                {
                    accountStore.cycleTempAccount(account);
                    Z7Socrates.showDisplayable(super.displayable);
                }
                else
                {
                    altConnector = null;
                    account.userName = "";
                    showConnectorList();
                }
                break;
            case OWA_INFO_CREDENTIALS:
                showOwaUrl();
                break;
            case OWA_LOGIN:
                showOwaCredentialsInfo();
                break;
            case OWA_URL:
                showOwaInfo();
                break;
            // Any other state, such as the first sign-in form, the provisioning form or the staged
            // notice, hands back the temporary account and returns to the screen shown before the
            // wizard.
            default:
                 accountStore.cycleTempAccount(account);
                 Z7Socrates.showDisplayable(super.displayable);
                 break;
            }
        }
        else if (command == okCommand)
        {            
            switch(screenState)
            {
            // OK on the reauthentication form goes straight to authentication, without the create
            // and register phases.
            case REAUTHENTICATE:
                startLogin(true,false);
                break;
            case OWA_INFO: 
                showOwaUrl();
                break;
            }
        }
    }

    /**
     * Starts the chain at REGISTER when signIn is true, else at AUTHENTICATE. The password is read
     * from item 3 and saved with the account first; draw decides whether the login dialog appears.
     */
    public final void startLogin(boolean draw, boolean signIn)
    {
        account.errorText = getItemById(3).label;
        accountStore.updateAccountData(account);
        task = new StateHolder();
        task.token = Z7Socrates.nextId();
        loginPhase = signIn ? LOGIN_PHASE_REGISTER : LOGIN_PHASE_AUTHENTICATE;
        if(draw)
        {
            CommandCanvas.showDialog(new MessageDialog(
                                     Localizer.getString("login"), this));
        }
        TaskScheduler.getInstance().schedule((Task)this);
    }

    /**
     * Copies one form item into the connector under its own id. EditableFields with index 2 store
     * an Integer when the text parses, so "993" becomes 993 while "99x" stays text; other fields
     * store their text and check boxes a Boolean. A missing item leaves the connector value as it
     * was.
     */
    private void saveField(int id)
    {
        Widget wid = getItemById(id);
        if (getItemById(id) != null)
        {
            if(wid instanceof EditableField)
            {
                if(wid.index == 2)
                {
                    try
                    {
                        int numVal = Integer.parseInt(wid.label);
                        connector.put(id, new Integer(numVal));
                    }
                    catch(NumberFormatException e)
                    {
                        connector.put(id, getItemById(id).label);
                    }
                }
                else
                {
                    connector.put(id, getItemById(id).label);
                }
            }
            else if(wid instanceof CheckBoxField)
            {
                connector.put(id, new Boolean(((CheckBoxField)wid).checked)); 
            }
        }
    }

    private void saveConnector(Account toSave)
    {
        accountStore.saveAccount(toSave);
    }

    /**
     * Last step for a new account: sync the store, close dialogs and show the main canvas with the
     * title. The settings flag saved during authentication decides whether the exclusive-account
     * message appears, worded by whether the store holds accounts, and whether the other accounts
     * are reconfigured. The endpoint is pinged last.
     */
    private void completeSetup(String title)
    {
        accountStore.syncAccounts();
        CommandCanvas.clearDialogs();
        app.showMainCanvas(title);
        ClientConfig settings = accountStore.loadSettings();
        if (settings.dirty)
        {
            ObjectList list;
            list = accountStore.getAccounts();
            CommandCanvas.showDialog((list.size() == 0) ? new MessageDialog(Localizer.getString(
              "exclusive_account.enable_without_previous_text"), 256) :
              new MessageDialog(Localizer.getString(
              "exclusive_account.enable_text"), 256));
            // iterate over all accounts and start a task for each one but the current one
            for (int i = 0; i < list.size(); i++)
            {
                Account currExclusiveAccount = (Account)list.get(i);
                if (!account.equals(currExclusiveAccount))
                {
                    AccountSettingsDisplay accDisplay = new AccountSettingsDisplay(accountStore, currExclusiveAccount);
                    accDisplay.beginTask(true);
                }
            }
        }
        account.pingEndpoint();
    }

    /**
     * Cancel a task. Implement where the task can be cancelled mid-run
     */
    public final void cancel()
    {
        TaskScheduler.getInstance().cancel(task.token);
        task = null;
        // Reauthentication and the OWA URL check only stop the run. Other states schedule
        // LOGIN_PHASE_CANCEL_CLEANUP so perform hands back the temporary account and sends the
        // closing request.
        if (screenState != REAUTHENTICATE && screenState != OWA_URL)
        {
            loginPhase = LOGIN_PHASE_CANCEL_CLEANUP;
            task = new StateHolder();
            task.state = 0;
            task.token = Z7Socrates.nextId();
            TaskScheduler.getInstance().schedule((Task)this);
        }
    }

    /**
     * Moves the account to a new server address: null or the current address is ignored; otherwise
     * the address is set on the account and on the session peer, ping service and mail transport
     * where each exists.
     */
    private void updateAddress(CompositeId address)
    {
        if(address == null)
        {
            if(LogCanvas.isTraceEnabled())
            {
                logger.trace("trying to update with null address");
            }
            return;
        }
        else if(address.equals(account.pingSender))
        {
            if(LogCanvas.isTraceEnabled())
            {
               logger.trace("trying to update with equal address");
            }
            return;
        }


        logger.debug("Updating " + account.accountName + " address to:" + address);
        account.pingSender = address;
        if(account.serviceSession != null)
        {
            account.serviceSession.peer = address;
        }
        if(account.getPingService() != null)
        {
            account.getPingService().setTarget(address);
        }
        if(account.connection != null && account.connection.getTransport() != null)
        {
            ((ClientMailSyncServiceInfo)account.connection.getTransport()).setTarget(address);
        }
    }

    /**
     * Handle returned result
     */
    public final void handle(Object result)
    {
        logger.debug("LOGIN TASK DONE CALLED Phase:" + loginPhase + " RES:" + result);
        // Errors are handled by phase and never advance the chain; only the register retry, the
        // certificate answer, the redirect and the cleanup schedule another run.
        if (result instanceof ClientException)
        {
            StatusCode error = ((ClientException)result).code;
            String text = Localizer.errorMessage(error);
            switch (loginPhase)
            {
                // A failed URL check shows the error and stays on the URL form.
                case LOGIN_PHASE_OWA_UPDATE_DATA:
                    CommandCanvas.clearDialogs();
                    CommandCanvas.showDialog(new MessageDialog(text, 1024));
                    break;
                case LOGIN_PHASE_REGISTER:
                    // If registering fails while an endpoint for this account and address is
                    // stored, it is removed and REGISTER runs again with a fresh token; without
                    // one the error is shown.
                    ClientSettingsManager settings = Z7Socrates.getInstance().settings;
                    if(settings.getEndpointInfo((byte)account.accountId, account.pingSender) != null)
                    {
                        settings.removeEndpoint((byte)account.accountId, account.pingSender);
                        account.serviceHandler = null;
                        task = new StateHolder();
                        task.token = Z7Socrates.nextId();
                        TaskScheduler.getInstance().schedule((Task)this);
                        return;
                    }
                    else
                    {
                        CommandCanvas.clearDialogs();
                        CommandCanvas.showDialog(new MessageDialog
                                                 (text, 1024));
                    }
                    break;
                case LOGIN_PHASE_SYNC:
                case LOGIN_PHASE_AUTHENTICATE:
                    // This code asks the user to accept a certificate; the answer reaches
                    // handleCommand through fallbackListener, and no cleanup is scheduled while
                    // the question is open.
                    if (error.equals(StatusCode.codeFiveHundredTen))
                    {
                        MessageDialog certConfirm = 
                         new MessageDialog(Localizer.getString("certConfirm"), 32);
                        certConfirm.setCommands(yesCommand, noCommand);
                        certConfirm.fallbackListener = this;
                        CommandCanvas.showDialog(certConfirm);
                        return;
                    }
                    else if (error.equals(StatusCode.codeThreeHundredEight))
                    {
                        logger.trace("RedirectRequested " + task.value);
                        // A redirect to a new address updates every target and restarts from
                        // REGISTER. A redirect to the current address is logged and then reaches
                        // the cleanup below without a dialog.
                        if (!account.pingSender.equals(task.value))  //prevent infinite loop
                        {
                            updateAddress((CompositeId)task.value);
                            loginPhase = LOGIN_PHASE_REGISTER;
                            task = new StateHolder();
                            task.token = Z7Socrates.nextId();
                            TaskScheduler.getInstance().schedule((Task)this);
                            return; //prevent dialog from popping up
                        }
                        else
                        {
                            logger.error("Requested redirect to same address. Failing to avoid infinite loop");
                        }
                    }
                    else if ((screenState == PROVISION_FORM && error.equals(StatusCode.codeHundred)) ||
                    error.equals(StatusCode.codeThreeHundredFour))
                    {
                        logger.error("No ISP, forwarding to extra details");
                        TaskScheduler.getInstance().removeExecuting(task.token);
                        CommandCanvas.clearDialogs();
                        showIncomingServer();
                    }
                    else if ((screenState == REAUTHENTICATE) && error.equals(StatusCode.codeThreeHundredOne))
                    {
                        CommandCanvas.clearDialogs();
                        account.setStatus((byte) 4);
                        showReauthenticate();
                        Z7Socrates.showDisplayable(this);    //show login
                        Hashtable data = new Hashtable();
                        data.put("{0}", account.accountName);
                        CommandCanvas.showDialog(new MessageDialog(
                                                 Localizer.getFormatted("authenticationFailed", data), 1024));
                    }
                    else
                    {
                        // Any other error clears the certificate flag, so the next attempt does
                        // not send it.
                        account.dirty = false;
                        CommandCanvas.clearDialogs();
                        CommandCanvas.showDialog(new MessageDialog(
                                                 text, 1024));
                    }
                    if (screenState != REAUTHENTICATE)
                    {
                        //cancel any previous steps
                        loginPhase = LOGIN_PHASE_CANCEL_CLEANUP;
                        task = new StateHolder();
                        task.token = Z7Socrates.nextId();
                        TaskScheduler.getInstance().schedule((Task)this);
                    }
                    return;
                default:
                    CommandCanvas.clearDialogs();
                    CommandCanvas.showDialog(new MessageDialog(text, 1024));
                    break;
            }
            return;
        }
        // Continue the workflow
        switch (loginPhase)
        {
        // The update reply is merged into the connector, and its key 34 becomes the server id used
        // for authentication.
        case LOGIN_PHASE_UPDATE_DATA:
            connector.putAll((IntObjectMap)result);
            ispServerId = connector.getInt(34, -1);
            account.lastEventId = ispServerId;
            break;
        case LOGIN_PHASE_OWA_UPDATE_DATA:
            // The server's reply replaces the typed URL in ispLabel before the credentials info
            // screen.
            account.ispLabel = (String)result;
            CommandCanvas.clearDialogs();
            showOwaCredentialsInfo();
            break;
        case LOGIN_PHASE_REGISTER:
            logger.debug(account.pingSender + "-Registration complete.");
            break;
        case LOGIN_PHASE_CREATE_TEMP:
            // The create phase returns the address that registering and the later phases send to.
            account.pingSender = (CompositeId)result;
            break;
        case LOGIN_PHASE_AUTHENTICATE:
            // Reauthentication success points the session, ping service and transport at the
            // address, returns to the previous screen and requests a sync; it returns before
            // nextPhase, so no SYNC phase follows.
            if (screenState == REAUTHENTICATE)
            {
                CommandCanvas.clearDialogs();
                // Taken before the screen switch: true when this form was not current, in which
                // case folders are not refreshed.
                boolean clear = Z7Socrates.getCurrentDisplayable() != this;
                account.serviceSession.peer = account.pingSender;
                if(account.getPingService() != null)
                {
                    account.getPingService().setTarget(account.pingSender);
                    DefaultTransferSession session = (DefaultTransferSession)
                             account.getPingService().createListener(
                             (short) 256, (byte)account.accountId, 
                                                                  account.pingSender);
                    session.clearListeners();
                }
                ((ClientMailSyncServiceInfo)account.connection.getTransport()).setTarget(account.pingSender);
                Z7Socrates.showDisplayable(displayable);
                account.enabled = false;
                account.setStatus((byte) 3);
                account.updateConnectionState((byte) 1); 
                Z7Socrates manager = Z7Socrates.getInstance();
                if(account.connection != null && 
                    !account.connection.requestSync(true))
                {
                    if(!clear)
                    {
                        account.getMailStore().refreshFolders();
                    }
                }
              TaskScheduler.getInstance().removeExecuting(account.accountId);
              return;
            }
            StateHolder oldTask = task;
			// task still holds the finished authentication run, whose value carries the address to
			// use.
			updateAddress((CompositeId)oldTask.value);
            // The reply is an array: a Boolean at 0, saved as the settings dirty flag that
            // completeSetup reads, and at 1 the service list for finishLogin.
            Object[] results = (Object[])result;
            boolean certsPresent = ((Boolean)results[0]).booleanValue();
            services = (ObjectList)results[1];

            ClientConfig info = accountStore.loadSettings();
            // Settings are written only when the flag changes.
            if(info.dirty != certsPresent)
            {
                info.dirty = certsPresent;
                accountStore.saveSettings(info);
            }
            if (LogCanvas.isDebugEnabled())
            {
                logger.debug("isExclusive: " + certsPresent +
                             " services: " + services);
            }

            // Runs while the signing-in dialog is still up; completeSetup closes dialogs later, in
            // the SYNC phase.
            checkMsisdnValidation();
            saveConnector(account);
            break;
        }
        // Each finished phase schedules this same object again, and perform then dispatches on the
        // new loginPhase.
        loginPhase = nextPhase();
        // With DONE no further run is scheduled, and the task field keeps the last StateHolder.
        if(loginPhase != LOGIN_PHASE_DONE)
        {
            task = new StateHolder();
            task.token = Z7Socrates.nextId();
            TaskScheduler.getInstance().schedule((Task)this);
        }
    }

    /**
     * Scope 0 gets the suite name as the main title,
     * and other scopes get the account name.
     */
    private void finishLogin()
    {
        // services holds the list from the authentication reply; initService runs before the
        // services are activated.
        account.initService();
        account.activateServices(services);
        account.getMailStore();
        // Only a new account goes on to completeSetup and the main canvas.
        if (screenState != REAUTHENTICATE)
        {
            String title;
            if (account.sessionId == 0)
            {
                title = Localizer.getString("suite_name_full");
            }
            else
            {
                title = account.accountName;
            }
            completeSetup(title);
        }
        logger.debug("Login done");
    }

    /**
     * Success chain: CREATE_TEMP, REGISTER, then UPDATE_DATA (only from SUMMARY) or AUTHENTICATE,
     * then AUTHENTICATE, SYNC, DONE. Any phase not listed, including OWA_UPDATE_DATA and
     * CANCEL_CLEANUP, maps to LOGIN_PHASE_TODO, which has no case in perform.
     */
    private int nextPhase()
    {
        switch(loginPhase)
        {
        case LOGIN_PHASE_UPDATE_DATA:
            return LOGIN_PHASE_AUTHENTICATE;
        case LOGIN_PHASE_REGISTER:
            return (screenState == SUMMARY ? LOGIN_PHASE_UPDATE_DATA :
                                             LOGIN_PHASE_AUTHENTICATE);
        case LOGIN_PHASE_CREATE_TEMP:
            return LOGIN_PHASE_REGISTER;
        case LOGIN_PHASE_AUTHENTICATE:
            return LOGIN_PHASE_SYNC;
        case LOGIN_PHASE_SYNC:
            return LOGIN_PHASE_DONE;
        }
        return LOGIN_PHASE_TODO;
    }


    /**
    * Implement where the body of the task should be
    * @throws Exception in case an error occurs
    */
    public final void perform() throws Exception
    {
        ServerCallbackHandler manager;
        manager = Z7Socrates.getInstance().syncManager;
        // Each phase connects first, cleanup included.
        Z7Socrates.getInstance().sessionManager.connect();
        logger.trace("Running LoginTask in phase " + loginPhase);
        switch(loginPhase)
        {
        case LOGIN_PHASE_REGISTER:
            // task.state is set to 2 before each request.
            task.state = 2;
            manager.registerDiffieHellman((byte)account.accountId, task.token, account.pingSender);
            break;
        case LOGIN_PHASE_AUTHENTICATE:
            task.state = 2;
            logger.debug("AccountId:" + account.accountId);
            logger.debug("Scope:" + account.sessionId);
            logger.debug("Token:" + task.token);
            logger.debug("7TPAddress from account:" + account.pingSender);
            logger.debug("enterprise:" + account.userName);
            logger.debug("username:" + account.statusText);
            // The password is logged only as ok or fail.
            logger.debug("password:" + ((account.errorText.length() > 0) ? "ok" : "fail"));
            logger.debug("email:" + account.detail);
            logger.debug("OWA Url:" + account.ispLabel);
            logger.debug("ispServerId:" + account.lastEventId);
            logger.debug("ISP mode:" + account.connectAttempts);
            logger.debug("Do Certs:" + account.dirty);
            // The SMTP user name and password come from the connector, so they are set only if the
            // outgoing-server step stored them.
            manager.sendMessage((byte)account.accountId, 
                                task.token, 
                                account.pingSender,
                                account.userName,
                                (short)account.sessionId,
                                account.statusText,
                                account.errorText,
                                account.detail,
                                account.lastEventId,
                                account.ispLabel,
                                connector.getString(ResourceCodes.deltaCode9),
                                connector.getString(ResourceCodes.deltaCode8),
                                account.connectAttempts,
                                account.dirty);
            break;
        case LOGIN_PHASE_UPDATE_DATA:
            task.state = 2;
            // The whole connector goes out, manual server settings and mailMode included.
            manager.sendUpdate((byte)account.accountId, task.token, connector);
            break;
        // Cleanup also clears the service list and, once the logout is sent, the connector's key,
        // so a later sign-in cannot activate services from an abandoned attempt or encrypt for
        // the new connector with the old key.
        case LOGIN_PHASE_CANCEL_CLEANUP:
            accountStore.cycleTempAccount(account);
            accountStore.incrementTempAccountId(account);
            services = null;
            manager.sendReply((byte)account.accountId, manager,
                              task.token, account.pingSender);
            account.serviceHandler = null;
            break;
        case LOGIN_PHASE_OWA_UPDATE_DATA:
            task.state = 2;
            // Sends the typed URL; handle receives the server's form of it.
            manager.sendDelete((byte)0, task.token, account.ispLabel);
            break;
        case LOGIN_PHASE_SYNC:
            // The final phase does local work only: services, mail store and, for a new account,
            // completeSetup.
            finishLogin();
            break;
        case LOGIN_PHASE_CREATE_TEMP:
            task.state = 2;
            // Sends session id and user name; handle takes the reply as the account's new ping
            // address.
            manager.sendRequestWithId((byte)account.accountId, task.token, 
                                            (short)account.sessionId,
                                            account.userName);
            break;
        }
    }

    /**
    * Implement to return the calculated result to store as state
    * @return the computed result.
    */
    public final StateHolder getResult()
    {
        return task;
    }

    /**
     * Reports the account id, the same id that the reauthentication success path passes to
     * removeExecuting.
     */
    public final int getStatus()
    {
        return account.accountId;
    }

    /**
     * Acts only when the localized protocol setting is "sms": the current dialog loses both
     * commands and the app starts validation with that method. Any other value, or none, does
     * nothing.
     */
    private static void checkMsisdnValidation()
    {
        String method = Localizer.getStringOrDefault("general.msisdn_validation_protocol", null);

        if ("sms".equals(method))
        {
            CommandCanvas.currentDialog().setCommands((Command)null, (Command)null);
            Z7Socrates.getInstance().validate(method, null);
        }
    }
}
