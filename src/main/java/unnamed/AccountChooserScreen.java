package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lets the user pick the account to send from when there is more than one, then opens a new mail
 * from that account addressed to recipients. Back returns to the screen it was opened from.
 */
public final class AccountChooserScreen extends TabbedItemForm implements Listener, CommandListener {

    /** Set by the caller after construction; read when an account is picked. */
    public String[] recipients;

    private final DataStore store;

    public AccountChooserScreen(DataStore store, Z7Socrates midlet) {
        super(Z7Socrates.getCurrentDisplayable());
        this.store = store;
        setTitle(Localizer.getString("from"));
        for (int i = 0; i < store.getAccounts().size(); i++) {
            Account a = (Account) store.getAccounts().get(i);
            ImageLabelItem item = new ImageLabelItem(fireLeftSoftKey(), null, a.accountName, a.getIcon(i));
            item.index = i;
            item.setListener(this);
            setItem(i, item);
        }
        addCommand(UiCommands.backCommand);
        addCommand(UiCommands.okCommand);
        setCommandListener(this);
    }

    /** FIRE on an account item picks it. */
    public void onEvent(Widget source, int event) {
        if (event == 8) {
            pick(source.index);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == UiCommands.okCommand && getSelectedItem() != null) {
            pick(getSelectedItem().index);
        } else if (c == UiCommands.backCommand) {
            Z7Socrates.showDisplayable(displayable);
        }
    }

    private void pick(int accountIndex) {
        Account chosen = (Account) store.getAccounts().get(accountIndex);
        ComposeScreen c = new ComposeScreen(null, chosen.getMailStore());
        if (recipients != null) {
            c.appendRecipients(recipients);
        }
        Z7Socrates.showDisplayable(c);
    }
}
