/*
 * Lets the user edit a separate ClientConfig, built from the initial settings, across tabbed
 * pages, and passes it to the DataStore only on Save. afterTabChange rebuilds the items for the
 * current tabIndex, and beforeTabChange copies that page's fields back into settings, so both must
 * run around a tab switch for edits to survive. Back opens a discard confirmation whose answer
 * comes back through handleCommand. Save captures the visible page, checks the phone number,
 * applies autostart, saves and syncs.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class SettingsForm
    extends TabbedItemForm
    implements CommandListener, UiCommands, CommandHandler
{

    /**
     * Two icons give the tab bar tabs 0 and 1, with empty labels; the phone page is built first.
     */
    public SettingsForm(DataStore maApplication, ClientConfig initialSettings)
    {
        super(Z7Socrates.getCurrentDisplayable());
        owner = maApplication;
        icons = new Image[2];
        icons[0] = ImageLoader.loadImage("phone.png");
        icons[1] = ImageLoader.loadImage("settings.png");
        super.setTitle(Localizer.getString("settings"));
        settings = new ClientConfig(initialSettings);
        super.setCommandListener(this);
        super.setTabs(icons, new String[icons.length]);
        super.addCommand(UiCommands.backCommand);
        super.addCommand(UiCommands.saveCommand);
        showPhoneData();
    }

    private void showPhoneData()
    {
        super.setTitle(Localizer.getString("phoneData"));
        super.reset();
        // The phone number field edits settings.serverUrl. The autostart checkbox edits
        // settings.debug and is added as item 1 only when autostart is supported, the same
        // condition under which beforeTabChange reads it.
        EditableField phone = new EditableField(super.fireLeftSoftKey(), Localizer.getString("phoneNumber"), settings.serverUrl, 2, 3, true);
        super.setItem(0, phone);
        if(Z7Socrates.autostartable)
        {
            CheckBoxField autorun = new CheckBoxField(super.fireLeftSoftKey(),Localizer.getString("autostart"),settings.debug);
            super.setItem(1, autorun);
        }
    }

    private void showWeekendDays()
    {
        super.setTitle(Localizer.getString("weekendDays"));
        super.reset();
        ImageLabelItem description = new ImageLabelItem(super.fireLeftSoftKey(),null, Localizer.getString("settings.weekend_label"), null);
        super.setItem(0, description);
        String daynames[] ={Localizer.getString("settings.weekend_monday"), Localizer.getString("settings.weekend_tuesday"), Localizer.getString("settings.weekend_wednesday"), Localizer.getString("settings.weekend_thursday"), Localizer.getString("settings.weekend_friday"), Localizer.getString("settings.weekend_saturday"), Localizer.getString("settings.weekend_sunday")};
        // Bit 0 is Monday and bit 6 is Sunday, so a mask of 0x60 checks Saturday and Sunday.
        boolean days[] ={(settings.protocolVersion & 1) > 0, (settings.protocolVersion & 2) > 0, (settings.protocolVersion & 4) > 0, (settings.protocolVersion & 8) > 0, (settings.protocolVersion & 0x10) > 0, (settings.protocolVersion & 0x20) > 0, (settings.protocolVersion & 0x40) > 0};
        ChoiceItem picker = new ChoiceItem(daynames, days, super.fireLeftSoftKey(), 2);
        super.setItem(1, picker);
    }

    private void showPopUpPrefs()
    {
        super.reset();
        super.setTitle(Localizer.getString("popUpPrefs"));
        ImageLabelItem description = new ImageLabelItem(super.fireLeftSoftKey(), null, Localizer.getString("settings.prefs_popup_label"), null);
        super.setItem(0, description);
        // Pre-checked only when flags is 0; when ticked, flags is cleared on leaving the page, and
        // when unticked, flags is kept as it is.
        CheckBoxField reset = new CheckBoxField(super.fireLeftSoftKey(), Localizer.getString("settings.prefs_reset_popups"), settings.flags == 0);
        super.setItem(1, reset);
        String logLevels[] ={Localizer.getString("settings.prefs_log_level_trace"), Localizer.getString("settings.prefs_log_level_debug"), Localizer.getString("settings.prefs_log_level_info"), Localizer.getString("settings.prefs_log_level_warning"), Localizer.getString("settings.prefs_log_level_error"), Localizer.getString("settings.prefs_log_level_fatal_error")};
        // The selected position in logLevels is read from and written back to settings.mode.
        ChoiceField logLevel = new ChoiceField(Localizer.getString("settings.prefs_log_level_label"), logLevels, super.fireLeftSoftKey(), (short)5, settings.mode);
        super.setItem(2, logLevel);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Back asks for confirmation instead of leaving, and handleCommand on this form handles
        // the answer.
        if(command==UiCommands.backCommand)
        {
            MessageDialog dialog = new MessageDialog(Localizer.getString("settingsDiscardConfirmation"), 8);
            dialog.fallbackListener = this;
            CommandCanvas.showDialog(dialog);
            return;
        }
        if(command==UiCommands.saveCommand)
        {
        	// Captures the visible page, since only pages left through a tab change have been
        	// copied so far.
        	beforeTabChange();
        	if(settings.serverUrl.length() > 0){
        		if(settings.debug){
        			// A failed registration clears the flag before saving, so the stored value
        			// matches the device, and warns the user; the save still goes ahead.
        			if(!Z7Socrates.registerAutostart()){
        				settings.debug=false;
        				MessageDialog dialog=new MessageDialog(Localizer.getString("registerAutostartFailed"),1024);
        				CommandCanvas.showDialog(dialog);
        			}
        		}else{
        			Z7Socrates.unregisterAutostart();
        		}
        		owner.saveSettings(settings);
        		owner.syncAccounts();
        	}else{
        		// beforeTabChange has already run, so the form jumps straight to the phone page
        		// and stays open.
        		super.tabIndex=0;
        		afterTabChange();
        		MessageDialog dialog = new MessageDialog(Localizer.getString("enterPhone"), 1024);
        		CommandCanvas.showDialog(dialog);
        		super.repaint();
        		return;
        	}
        }
        // Reached after a successful save and for any command other than Back and Save.
        Z7Socrates.showDisplayable(super.displayable);
        return;
    }


    /**
     * On the positive answer, a ticked dialog checkbox adds the dialog type to the global
     * appConfig flags and saves that config, not this form's copy. The form is then left unsaved.
     * Any answer clears the dialogs, and a negative one keeps the form open.
     */
    public final void handleCommand(Command command, MessageDialog dialog)
    {
        if(command == dialog.positiveCommand)
        {
            if(dialog.isChecked())
            {
                Z7Socrates.appConfig.addFlags(dialog.type);
                Z7Socrates ms = Z7Socrates.getInstance();
                ms.appState.dataStore.saveSettings(Z7Socrates.appConfig);
            }
            Z7Socrates.showDisplayable(super.displayable);
        }
        CommandCanvas.clearDialogs();
    }

    public final void afterTabChange()
    {
        switch(super.tabIndex)
        {
        case -1: 
            showWeekendDays();
            break;

        case 0:
            showPhoneData();
            break;

        case 1:
            showPopUpPrefs();
            break;

		default:
			break;
        }
        // Index values not handled leave the items unchanged but still repaint.
        super.repaint();
    }

    public final void beforeTabChange()
    {
        switch(super.tabIndex)
        {
        default:
            break;

        case -1: 
            ChoiceItem weekendDaysField = (ChoiceItem)super.getItemById(1);
            boolean days[] = weekendDaysField.selected;
            // With Saturday and Sunday checked, the mask is 0x20 | 0x40 = 0x60. Seven days never
            // exceed 0x7F, so the byte stays positive.
            byte selection = 0;
            for(int i = 0; i < days.length; i++)
                if(days[i])
                    selection = (byte)(selection | 1 << i);

            settings.protocolVersion = selection;
            break;

        case 0:
            EditableField connectionSettingsPageServiceField = (EditableField)super.getItemById(0);
            // The entered number is read from the field's label.
            settings.serverUrl = connectionSettingsPageServiceField.label;
            if(Z7Socrates.autostartable){
            	settings.debug=((CheckBoxField)super.getItemById(1)).checked;
            }
            break;

        case 1:
            CheckBoxField reset = (CheckBoxField)super.getItemById(1);
            if(reset.checked) settings.flags = 0;
            ChoiceField popuPrefsPageMode = (ChoiceField)super.getItemById(2);
            settings.mode = (byte)popuPrefsPageMode.getSelectedIndex();
            break;
        }
    }

    public DataStore owner;
    public Image icons[];
    /**
     * Working copy that the pages edit; owner receives it only on Save.
     */
    public ClientConfig settings;
}
