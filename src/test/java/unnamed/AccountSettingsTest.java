/*
 * Runs one mail fixture for the whole class, after writing a temporary relay settings file with a
 * 10-day cap and pointing the relay.settings property at it. The three tests share that fixture
 * and its account, and each one opens a fresh settings screen through open. Saved values such as
 * the days, the push flag and the nickname therefore stay on the account, and the next test starts
 * from them. For this reason the tests read the current value before they change it instead of
 * assuming a starting value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Account settings on AccountSettingsDisplay: the days of mail are checked against the brand's
 * limit, the settings are saved and sent to the relay (content 255), which answers with the account
 * name and keeps at most its own limit of days; edits left with Back are discarded after the
 * confirmation.
 */
public class AccountSettingsTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        // The relay's cap of 10 days is below both the brand limit of 30 and the 14 saved in the
        // first test, so the test can tell the relay's answer apart from the client's own save.
        File settings = File.createTempFile("relay", ".properties");
        FileWriter w = new FileWriter(settings);
        w.write("settings.maxdays=10\n");
        w.close();
        System.setProperty("relay.settings", settings.getPath());
        f = new MailFixture("settings", 60000);
        f.account.ispId = "brand"; // the brand's limit: 30 days
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /**
     * Builds a new settings screen for the fixture's account, focuses the item whose id is the
     * section, and passes event 8 on that same item to enter the section; the tests use sections 1
     * and 3.
     */
    private static AccountSettingsDisplay open(int section) {
        AccountSettingsDisplay d = new AccountSettingsDisplay(f.app.getStore(), f.account);
        Z7Socrates.showDisplayable(d);
        d.selectItem(section);
        d.onEvent(d.getItemById(section), 8);
        return d;
    }

    /**
     * Reads the account back through a new DataStore instead of f.account, so the assertions check
     * what was persisted and not only the object in memory; index 0 expects the fixture's account
     * to be the only one stored.
     */
    private static Account stored() {
        return (Account) new DataStore().getAccounts().get(0);
    }

    @Test
    public void settingsAreCheckedSavedAndSent() throws Exception {
        AccountSettingsDisplay d = open(1);
        // The value is kept so the test can show that a refused save leaves the in-memory setting
        // unchanged.
        int before = f.account.settings.maxRetries;
        ((EditableField) d.getItemById(1)).setText("45");
        // 45 is above the brand's limit of 30, so the save is refused with the timeWindowLess
        // dialog, whose {0} placeholder is expected to be 30.
        d.commandAction(UiCommands.saveCommand, d);
        Hashtable limit = new Hashtable();
        limit.put("{0}", "30");
        assertEquals(Localizer.getFormatted("timeWindowLess", limit), CommandCanvas.currentDialog().title);
        CommandCanvas.clearDialogs();
        assertEquals(before, f.account.settings.maxRetries);

        ((EditableField) d.getItemById(1)).setText("14");
        ((CheckBoxField) d.getItemById(6)).checked = true;
        ((EditableField) d.getItemById(7)).setText("sent from my phone");
        // 14 is within 30, so this save goes through and writes the days, checkbox 6 (read back as
        // useSsl) and the signature in field 7.
        d.commandAction(UiCommands.saveCommand, d);
        assertEquals(14, f.account.settings.maxRetries);
        assertTrue(stored().settings.useSsl);
        assertEquals("sent from my phone", stored().settings.signature);

        // the relay's answer: the account name, and its own limit of 10 days instead of 14
        long end = System.currentTimeMillis() + 20000;
        // The relay answers asynchronously, so this loop polls for up to 20 seconds until the
        // relay's 10 replaces the saved 14; if that never happens, the assertions below fail
        // instead of the test hanging.
        while (f.account.settings.maxRetries != 10 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(10, stored().settings.maxRetries);
        assertEquals("alice@localhost", stored().detail);
    }

    @Test
    public void pushIsOneFieldAndNicknameIsSaved() throws Exception {
        AccountSettingsDisplay d = open(1);
        // The current flag is read and its opposite is saved, so the test passes whatever value an
        // earlier test or run left behind.
        boolean push = f.account.settings.keepOnServer;
        // Switches to the second tab by setting tabIndex between the two tab-change hooks, so that
        // field 8 is looked up on that tab.
        d.beforeTabChange();
        d.tabIndex = 1;
        d.afterTabChange();
        ((CheckBoxField) d.getItemById(8)).checked = !push;
        d.commandAction(UiCommands.saveCommand, d);
        assertEquals(!push, stored().settings.keepOnServer);

        // In section 3, field 0 is the nickname.
        d = open(3);
        ((EditableField) d.getItemById(0)).setText("Work");
        d.commandAction(UiCommands.saveCommand, d);
        assertEquals("Work", stored().accountName);
    }

    @Test
    public void backDiscardsAfterTheConfirmation() throws Exception {
        String name = f.account.accountName;
        AccountSettingsDisplay d = open(3);
        ((EditableField) d.getItemById(0)).setText("Other");
        // Back with an unsaved edit shows a confirmation instead of leaving the screen.
        d.commandAction(UiCommands.backCommand, d);
        MessageDialog confirm = CommandCanvas.currentDialog();
        assertEquals(Localizer.getString("settingsDiscardConfirmation"), confirm.title);
        confirm.onCommand(confirm.positiveCommand);
        // After the discard the screen is back at section 0, and both the in-memory account and
        // the stored one keep the name read at the start.
        assertEquals(0, AccountSettingsDisplay.currentSection);
        assertEquals(name, f.account.accountName);
        assertEquals(name, stored().accountName);
    }
}
