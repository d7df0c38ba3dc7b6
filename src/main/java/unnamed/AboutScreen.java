package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AboutScreen extends TextViewer implements CommandListener, UiCommands {
    
    public final Displayable returnTo;
    
    public AboutScreen(final Displayable DisplayableToRestore) {
        super(true);
        super.setTitle(Localizer.getString("about"));
        final StringBuffer tempBuffer = new StringBuffer();
        // The app name gets a trailing colon, so a name value of Mail appears as "Mail:" on the
        // first line.
        tempBuffer.append(String.valueOf(Localizer.getString("appName")) + ":");
        tempBuffer.append("\n");
        tempBuffer.append(Localizer.getString("build-brand"));
        tempBuffer.append("\n");
        tempBuffer.append(Localizer.getString("productMarketingVersion"));
        tempBuffer.append("\n");
        tempBuffer.append("(");
        tempBuffer.append(Localizer.getString("build-label"));
        tempBuffer.append(", ");
        tempBuffer.append(Localizer.getString("brand-label"));
        tempBuffer.append(")");
        tempBuffer.append("\n");
        tempBuffer.append(Localizer.getString("product_copyright"));
        tempBuffer.append("\n");
        super.loadText(tempBuffer.toString());
        this.returnTo = DisplayableToRestore;
        super.addCommand(UiCommands.okCommand);
        super.setCommandListener(this);
    }
    
    /**
     * Which command fired is ignored; every command, not only OK, goes back to returnTo.
     */
    public final void commandAction(final Command c, final Displayable d) {
        Z7Socrates.showDisplayable(this.returnTo);
    }
}
