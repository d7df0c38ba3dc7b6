package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Check for update, by hand from the accounts screen and automatically every 25 hours, against
 * the latest version in the relay's settings: up to date, optional (No keeps the program running),
 * forced (No ends the program).
 */
public class UpdateCheckTest {
    private static MailFixture f;
    private static File settings;

    @BeforeClass
    public static void start() throws Exception {
        settings = File.createTempFile("relay", ".properties");
        latest("1.0.0.0", "1.0.0.0");
        System.setProperty("relay.settings", settings.getPath());
        f = new MailFixture("update", 60000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    private static void latest(String version, String minimum) throws Exception {
        FileWriter w = new FileWriter(settings);
        w.write("update.latest=" + version + "\nupdate.minimum=" + minimum + "\nupdate.id=7\n");
        w.close();
    }

    private static MessageDialog await(String key) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MessageDialog d = CommandCanvas.currentDialog();
            // a confirmation is answered once its handler has given it a listener, as a user would
            if (d != null && Localizer.getString(key).equals(d.title) && (d.type != 32 || d.fallbackListener != null)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + key);
    }

    @Test
    public void upToDateOptionalAndForced() throws Exception {
        AccountsScreen accounts = new AccountsScreen(f.app.getStore(), f.app);
        Z7Socrates.showDisplayable(accounts);
        accounts.commandAction(UiCommands.checkUpdateCommand, accounts);
        MessageDialog d = await("checkUpdateLater");
        d.onCommand(d.positiveCommand);

        latest("1.0.1.0", "1.0.0.0");
        accounts.commandAction(UiCommands.checkUpdateCommand, accounts);
        d = await("normalUpdateConfirm");
        d.onCommand(d.negativeCommand);
        assertEquals(2, f.app.sessionManager.connectionState);

        // automatically: not within 25 hours of the last check, then once they have passed
        long recent = System.currentTimeMillis() - 60000;
        Z7Socrates.appConfig.timestamp = recent;
        f.app.getStore().saveSettings(Z7Socrates.appConfig);
        f.app.checkForUpgrades();
        assertEquals(recent, f.app.getStore().loadSettings().timestamp);
        latest("2.0.0.0", "2.0.0.0");
        Z7Socrates.appConfig.timestamp = System.currentTimeMillis() - 26 * 60 * 60 * 1000L;
        f.app.checkForUpgrades();
        assertTrue(f.app.getStore().loadSettings().timestamp > recent);
        d = await("forceUpdateConfirm");
        d.onCommand(d.negativeCommand);
        assertEquals(3, f.app.sessionManager.connectionState);
        assertEquals(-1, f.app.sessionManager.connectedSince);
    }
}
