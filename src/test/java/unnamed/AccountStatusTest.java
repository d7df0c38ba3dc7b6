package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Account status (job 4) on AccountSettingsDisplay: view the log, send it by mail to the brand's log
 * address, refresh the account's data after the confirmation: the account's mail syncs again.
 */
public class AccountStatusTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("status", 60000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    private static AccountSettingsDisplay status() {
        AccountSettingsDisplay d = new AccountSettingsDisplay(f.app.getStore(), f.account);
        Z7Socrates.showDisplayable(d);
        d.selectItem(2);
        d.onEvent(d.getItemById(2), 8);
        return d;
    }

    @Test
    public void logIsShownAndMailedAndDataRefreshed() throws Exception {
        AccountSettingsDisplay d = status();
        d.commandAction(UiCommands.viewLogCommand, d);
        long end = System.currentTimeMillis() + 10000;
        while (Display.getDisplay(f.app).getCurrent() != LogCanvas.getInstance() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertSame(LogCanvas.getInstance(), Display.getDisplay(f.app).getCurrent());

        d.commandAction(UiCommands.sendLogCommand, d);
        while (!(Z7Socrates.getCurrentDisplayable() instanceof ComposeScreen) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        ComposeScreen mail = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        assertEquals(Localizer.getString("logEmail") + ";", mail.getItemById(1).label);

        f.deliver("Kept", "once");
        f.await(0, 1);
        d = status();
        f.account.lastSyncTime = 1;
        d.commandAction(UiCommands.refreshDataCommand, d);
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
        while (f.store().getChange(kept) == null && System.currentTimeMillis() < end + 10000) {
            Thread.sleep(100);
        }
        assertEquals("Kept", f.await(0, 1)[0].subject.trim());
        f.deliver("Later", "after the refresh");
        f.list().commandAction(UiCommands.sendAndReceiveCommand, f.list());
        assertEquals("Later", f.await(0, 2)[0].subject.trim());
    }
}
