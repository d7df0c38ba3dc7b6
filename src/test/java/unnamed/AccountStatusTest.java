/*
 * Works the status section of the account settings screen through its soft-key menu, as a user
 * would: it views the log twice, mails the log and refreshes the account's data. Screens change on
 * other threads, so each step polls the current displayable against a deadline and then asserts.
 * The refresh part checks three things: lastSyncTime drops to 0, the mail already held is found
 * again and not doubled, and new mail still arrives afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.pelvitec.client.Z7Socrates;

/**
 * Account status on AccountSettingsDisplay: view the log, send it by mail to the brand's log
 * address, refresh the account's data after the confirmation: the account's mail syncs again.
 */
public class AccountStatusTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("status", 1000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    /**
     * Builds a fresh screen on each call, so the second call starts again in the status section
     * (id 2) after the compose screen has taken over.
     */
    private static AccountSettingsDisplay status() {
        AccountSettingsDisplay d = new AccountSettingsDisplay(f.app.getStore(), f.account);
        Z7Socrates.showDisplayable(d);
        d.selectItem(2);
        d.onEvent(d.getItemById(2), 8);
        return d;
    }

    /** Opens the screen's soft-key menu and chooses the command there, as a user does. */
    private static void choose(CommandCanvas screen, Command c) {
        // The key that opens the menu depends on swapSoftKeys, so the test follows the same
        // setting the screen uses.
        screen.keyPressed(CommandCanvas.swapSoftKeys ? CommandCanvas.KEY_SOFT_LEFT : CommandCanvas.KEY_SOFT_RIGHT);
        List menu = (List) Z7Socrates.getCurrentDisplayable();
        // Selects the entry whose label matches the command; if none matches, the assertion after
        // the loop fails and names the label it looked for.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(c.getLabel())) {
                menu.setSelectedIndex(i, true);
            }
        }
        assertEquals(c.getLabel(), menu.getString(menu.getSelectedIndex()));
        // The menu's SELECT_COMMAND is sent through the emulator's display access, the way the
        // host would send it, instead of by calling the screen's handler directly.
        MIDletBridge.getMIDletAccess(f.app).getDisplayAccess().commandAction(List.SELECT_COMMAND, menu); // as the host
    }

    /**
     * Polls for up to 10 seconds and then asserts, so a screen that never appears fails with both
     * displayables named instead of hanging.
     */
    private static void awaitShown(Displayable shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Display.getDisplay(f.app).getCurrent() != shown && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertSame(shown, Display.getDisplay(f.app).getCurrent());
    }

    @Test
    public void logIsShownAndMailedAndDataRefreshed() throws Exception {
        AccountSettingsDisplay d = status();
        for (int i = 0; i < 2; i++) { // Back from the log shows the status screen, not the menu
            choose(d, UiCommands.viewLogCommand);
            awaitShown(LogCanvas.getInstance());
            // On the log canvas, Back is the soft key opposite the one that opened the menu.
            LogCanvas.getInstance().keyPressed(CommandCanvas.swapSoftKeys ? CommandCanvas.KEY_SOFT_RIGHT : CommandCanvas.KEY_SOFT_LEFT);
            awaitShown(d);
        }

        choose(d, UiCommands.sendLogCommand);
        long end = System.currentTimeMillis() + 10000;
        while (!(Z7Socrates.getCurrentDisplayable() instanceof ComposeScreen) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        ComposeScreen mail = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        // The recipient field (id 1) is prefilled with the log address followed by a ';'
        // separator.
        assertEquals(Localizer.getString("logEmail") + ";", mail.getItemById(1).label);

        f.deliver("Kept", "once");
        f.await(0, 1);
        d = status();
        // lastSyncTime is set to a nonzero value first, so the later check that it is 0 shows that
        // the refresh reset it.
        f.account.lastSyncTime = 1;
        choose(d, UiCommands.refreshDataCommand);
        // This wait reuses end from the compose wait plus 10 seconds, so it shares that deadline
        // instead of getting a fresh one.
        while (CommandCanvas.currentDialog() == null && System.currentTimeMillis() < end + 10000) {
            Thread.sleep(50);
        }
        MessageDialog confirm = CommandCanvas.currentDialog();
        assertEquals(Localizer.getString("refreshData"), confirm.title);
        confirm.onCommand(confirm.positiveCommand);
        end = System.currentTimeMillis() + 10000;
        while (Z7Socrates.getCurrentDisplayable() != f.list() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertSame(f.list(), Z7Socrates.getCurrentDisplayable());
        assertEquals(0, f.account.lastSyncTime);

        // the refresh asks the relay for every mail again: the mail here is taken up once, not added twice
        MailMessage kept = f.await(0, 1)[0];
        // Waits until the store reports a change for the mail held before the refresh, again on
        // the extended deadline.
        while (f.store().getChange(kept) == null && System.currentTimeMillis() < end + 10000) {
            Thread.sleep(100);
        }
        // The first mail is still the one delivered before the refresh, with its subject
        // unchanged.
        assertEquals("Kept", f.await(0, 1)[0].subject.trim());
        f.deliver("Later", "after the refresh");
        // A manual send-and-receive after the refresh brings in the new mail, and it is expected
        // as the first of two.
        f.list().commandAction(UiCommands.sendAndReceiveCommand, f.list());
        assertEquals("Later", f.await(0, 2)[0].subject.trim());
    }
}
