/*
 * Checks the accounts screen against one shared fixture. Its first items show when the connection
 * started and the fixture's account, and the add entry leads to the provider list. One test
 * disconnects the session and the other saves two placeholder accounts. Any test that runs after
 * them therefore sees a disconnected session or three stored accounts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * The accounts screen (AccountsScreen, mode 0): the overview of the connection and the accounts,
 * and adding another account up to the limit of three.
 */
public class AccountsOverviewTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        f = new MailFixture("overview", 60000);
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    private static AccountsScreen show() {
        AccountsScreen s = new AccountsScreen(f.app.getStore(), f.app);
        Z7Socrates.showDisplayable(s);
        return s;
    }

    @Test
    public void overviewShowsConnectionAndAccounts() throws Exception {
        AccountsScreen s = show();
        Hashtable since = new Hashtable();
        // The expected label is built the way the screen builds it: connectedSince with {0} filled
        // in by the formatted date of sessionManager.connectedSince.
        since.put("{0}", UiUtil.formatDate(new Date(f.app.sessionManager.connectedSince)));
        assertEquals(Localizer.getFormatted("connectedSince", since), s.getItemById(0).label);
        ImageLabelItem account = (ImageLabelItem) s.getItemById(2);
        assertEquals(f.account.accountName, account.label);
        assertNotNull(account.trailingIcon);
        assertEquals(Localizer.getString("addAccount"), s.getItemById(4).label);

        f.app.sessionManager.disconnect();
        // showNotify is called again after the disconnect, so the same screen reads the connection
        // state anew.
        s.showNotify();
        assertEquals(Localizer.getString("disconnected"), s.getItemById(0).label);
    }

    @Test
    public void addAccountOpensTheProviderListUpToThree() throws Exception {
        AccountsScreen s = show();
        s.selectItem(4);
        s.onEvent(s.getItemById(4), 8);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for the current screen to be an AccountsScreen in state 1 whose
        // item 1 is an ImageLabelItem, which is when the provider list has been filled.
        while (!(Z7Socrates.getCurrentDisplayable() instanceof AccountsScreen
                && ((AccountsScreen) Z7Socrates.getCurrentDisplayable()).state == 1
                && ((AccountsScreen) Z7Socrates.getCurrentDisplayable()).getItemById(1) instanceof ImageLabelItem) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        AccountsScreen brands = (AccountsScreen) Z7Socrates.getCurrentDisplayable();
        assertEquals(1, brands.state);
        assertEquals("Test IMAP", brands.getItemById(1).label);

        // With the fixture's account and two placeholders the store holds three accounts, the
        // limit, and a new screen then has no item with id 6.
        for (int i = 0; i < 2; i++) {
            f.app.getStore().saveAccount(f.app.getStore().createPlaceholderAccount("more" + i));
        }
        s = show();
        assertEquals(3, f.app.getStore().getAccounts().size());
        assertNull(s.getItemById(6));
    }
}
