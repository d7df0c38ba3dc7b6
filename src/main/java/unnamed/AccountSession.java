package unnamed;

import javax.microedition.rms.RecordStoreFullException;

/**
 * The application's state: the store that holds settings and accounts, and the account whose tab
 * is current. Accounts loaded from the store get their mail store here, before any screen reads
 * it.
 */
public final class AccountSession {

    /** Settings, accounts, contacts and resources of the device. */
    public DataStore dataStore;

    /** Index of the current account in getAccounts(). */
    public int currentIndex;

    /** Number of accounts, kept in step with getAccounts().size(). */
    public int accountCount;

    /**
     * Prefix of the fallback hardware id (Z7Socrates.getHardwareId), used when the platform
     * names no IMEI: it is followed by the platform name.
     */
    public String idPrefix = "IMEI-";

    private LogCanvas log = LogCanvas.getShared();

    /**
     * Opens the store, which loads the settings and the accounts, and initializes every account
     * it loaded. Throws OutOfMemoryError as the store does when there is no room.
     */
    public AccountSession() throws OutOfMemoryError {
        dataStore = new DataStore();
        ObjectList accounts = dataStore.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            try {
                account.initialize();
            } catch (RecordStoreFullException e) {
                log.errorWithCause("Can't open the mail store of " + account.accountName, e);
            }
        }
        currentIndex = 0;
        accountCount = accounts.size();
    }

    public final ObjectList getAccounts() {
        return dataStore.getAccounts();
    }

    /**
     * The store already holds the account just registered (and its live objects), so only the
     * count and the current index follow it: the new account, with the highest id, is the last.
     */
    public final void reloadAccounts() {
        accountCount = getAccounts().size();
        currentIndex = accountCount > 0 ? accountCount - 1 : 0;
    }

    /**
     * After an account was removed: the count follows the list, and the index stays within it.
     */
    public final void refresh() {
        accountCount = getAccounts().size();
        if (currentIndex >= accountCount) {
            currentIndex = accountCount > 0 ? accountCount - 1 : 0;
        }
    }

    public final Account getCurrentAccount() {
        ObjectList accounts = getAccounts();
        if (currentIndex >= accounts.size()) {
            return null;
        }
        return (Account) accounts.get(currentIndex);
    }

    /**
     * Makes the account at index current; the screen showing it becomes one of its views.
     */
    public final void selectAccount(int index, MessageListScreen screen) {
        currentIndex = index;
        Account account = getCurrentAccount();
        if (account != null && !account.views.contains(screen)) {
            account.views.addElement(screen);
        }
    }

    /**
     * The device identity: its idPrefix starts the fallback hardware id.
     */
    public final AccountSession getIdentity() {
        return this;
    }
}
