/*
 * Checks that what one DataStore writes is read back by a second DataStore built later in the same
 * JVM, whose record stores live in the one headless host. Each test starts the host, saves through
 * the first instance, reads through a fresh one, and then deletes the account record from store 0
 * so later tests meet no leftover account.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Date;

import org.junit.Test;

/** The accounts-and-settings store keeps the client settings and a saved account across a reopen. */
public class DataStoreTest {

    @Test
    public void settingsAndAccountSurviveAReopen() throws Exception {
        // The host is started before any DataStore is built, since the stores are kept inside that
        // host.
        HostFixture.midlet();
        DataStore first = new DataStore();
        // These key bytes are the reference: the reopened store must return exactly them.
        byte[] publicKey = first.loadSettings().publicKey;
        assertNotNull(publicKey);
        Account account = first.createPlaceholderAccount("reopen@example.com");
        account.settings.signature = "Sent from the test";
        first.saveAccount(account);

        DataStore second = new DataStore();
        assertArrayEquals(publicKey, second.loadSettings().publicKey);
        Account loaded = second.getAccountById(account.accountId);
        assertNotNull(loaded);
        assertEquals("reopen@example.com", loaded.accountName);
        assertEquals("Sent from the test", loaded.settings.signature);
        // Leave no account behind for the other tests of this JVM.
        second.stores[0].deleteRecord(account.accountId);
    }

    @Test
    public void resourceListWithATrailingCommaStillLoadsTheAccount() throws Exception {
        HostFixture.midlet();
        DataStore first = new DataStore();
        first.loadSettings();
        Account account = first.createPlaceholderAccount("reslist@example.com");
        first.saveAccount(account);
        // The resource id is the account id plus "_reslist", and its body "brand=2," ends in a
        // comma. Loading the account must still map brand to "2" in its string overrides.
        first.saveResource(new Z7Resource(account.accountId + "_reslist", "text/plain", "", "",
                new Date(), "brand=2,".getBytes()));

        DataStore second = new DataStore();
        Account loaded = second.getAccountById(account.accountId);
        assertNotNull(loaded);
        assertEquals("2", loaded.stringOverrides.get("brand"));
        second.stores[0].deleteRecord(account.accountId);
    }
}
