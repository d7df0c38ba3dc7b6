package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Callback for a Command fired from a MessageDialog; the dialog is passed with it.
 */
public interface CommandHandler {
    public void handleCommand(Command c, MessageDialog d);
}
