/*
 * Opens the general settings, About and log screens from an AccountsScreen, feeding keys and
 * commands straight to their handlers. Results are checked in the saved ClientConfig and in
 * LogCanvas's static line buffer. Both tests share one MailFixture and its store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * General settings on SettingsForm, and the log and About screens, opened from the
 * accounts screen.
 */
public class GeneralSettingsTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("general", 60000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    @Test
    public void savedSettingsKeepTheUpdateTimestampAndSetTheLogLevel() throws Exception {
        ClientConfig config = f.app.getStore().loadSettings();
        // Timestamp and flags are set beforehand so that the save can be seen to keep the
        // timestamp and replace the flags (8 becomes 0).
        config.timestamp = 123456789L;
        config.flags = 8;
        f.app.getStore().saveSettings(config);
        AccountsScreen accounts = new AccountsScreen(f.app.getStore(), f.app);
        Z7Socrates.showDisplayable(accounts);
        accounts.commandAction(UiCommands.generalSettingsCommand, accounts);
        SettingsForm form = (SettingsForm) Z7Socrates.getCurrentDisplayable();

        ((EditableField) form.getItemById(0)).setText("+15550001");
        // tabIndex is changed between beforeTabChange and afterTabChange. After that, getItemById
        // answers with tab 1's fields: a check box at 1 and a choice at 2.
        form.beforeTabChange();
        form.tabIndex = 1;
        form.afterTabChange();
        ((CheckBoxField) form.getItemById(1)).checked = true;
        ChoiceField level = (ChoiceField) form.getItemById(2);
        // Key code 8, then three of key code 6, then 8 again, leave the level choice on the entry
        // that is saved as mode 3.
        level.handleKey(8);
        for (int i = 0; i < 3; i++) {
            level.handleKey(6);
        }
        level.handleKey(8);
        // to the phone tab and back before saving
        for (int tab = 0; tab < 2; tab++) {
            // Visiting tab 0 and tab 1 again before saving checks that the values entered survive
            // tab changes.
            form.beforeTabChange();
            form.tabIndex = tab;
            form.afterTabChange();
        }
        form.commandAction(UiCommands.saveCommand, form);

        ClientConfig saved = f.app.getStore().loadSettings();
        assertEquals("+15550001", saved.serverUrl);
        assertEquals(0, saved.flags);
        assertEquals(3, saved.mode);
        assertEquals(123456789L, saved.timestamp);
        // Saving returns to the accounts screen the form was opened from.
        assertSame(accounts, Z7Socrates.getCurrentDisplayable());
        // the log keeps only warnings and worse now
        LogCanvas.getInstance().info("not kept");
        // LogCanvas.lines is static, so its last element shows the level just saved. The info line
        // is dropped, while the warn line is appended with ": " before its text.
        assertTrue(!((String) LogCanvas.lines.lastElement()).endsWith("not kept"));
        LogCanvas.getInstance().warn("kept");
        assertTrue(((String) LogCanvas.lines.lastElement()).endsWith(": kept"));
    }

    @Test
    public void logScrollsAndClearsAndAboutReturns() throws Exception {
        // A new accounts screen is shown so this test does not depend on where the previous test
        // left the display.
        AccountsScreen accounts = new AccountsScreen(f.app.getStore(), f.app);
        Z7Socrates.showDisplayable(accounts);
        accounts.commandAction(UiCommands.aboutCommand, accounts);
        AboutScreen about = (AboutScreen) Z7Socrates.getCurrentDisplayable();
        about.commandAction(UiCommands.okCommand, about);
        assertSame(accounts, Z7Socrates.getCurrentDisplayable());

        LogCanvas log = LogCanvas.getInstance();
        log.show(Display.getDisplay(f.app));
        int top = log.topLine;
        // handleKey reports the UP key as handled, and the view moves one line toward the start.
        assertTrue(log.handleKey(log.getKeyCode(Canvas.UP)));
        assertEquals(top - 1, log.topLine);
        log.commandAction(UiCommands.deleteCommand, log);
        // Delete leaves one line in the buffer, not zero.
        assertEquals(1, LogCanvas.lines.size());
    }
}
