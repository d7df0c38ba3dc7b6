/*
 * Stores the application's settings, accounts, contacts, resources and message pages in four
 * persistent record stores, addressed by their position in storeNames, and keeps in-memory copies
 * of the accounts and contacts. Construction opens every store, writes first-run records (the
 * settings record and the three page-store header records), loads the settings into the global
 * config, rebuilds the contact cache and loads the accounts, in that order. Record 1 of the first
 * store holds the settings, and each account's ID is the record ID of its account record.
 * Resources are found by scanning the third store. Pages rotate between two slots of the fourth
 * store, each tagged with a version number. Account changes go to the registered listeners and are
 * sent as profile updates by syncAccounts.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class DataStore
{
    /**
     * Shared logger instance, taken once when the object is created.
     */
    public LogCanvas logger = LogCanvas.getInstance();

    /**
     * The order is fixed: every method reaches a store by index, so 0 is accounts and settings, 1
     * contacts, 2 resources and 3 pages, and stores[i] is opened from storeNames[i].
     */
    private final String[] storeNames = new String[]
        {
            "Z7AccountsNSettings",  // settings in the first record, accounts in the following records
            "Z7Contacts",           // Contact info. Each contact in own record
            "Z7Resources",
            "Z7MailBody"           // store that holds the pages
        };

    /** Size passed to each persistent store when it is opened. */
    public int storeSize = 10000;

    /** Store a list of persistent record stores in order of storeNames */
    public PersistentStore[] stores;

    /**
     * Each element is cast to MessageListScreen in notifyListeners, so anything else placed here
     * fails with a ClassCastException there.
     */
    private Vector listeners;
    private IntObjectMap accounts; // key is the accountId as int, value is Account-object

    // key is the display name of the contact, value is the IntObjectMap object representing contact
    public Hashtable contactCache;

    /**
     * Page slots are held as record IDs. Records 1 to 3 of the page store are the header (slot A,
     * slot B, version), so pages live at IDs 4 and up. The initial 3 is shifted to 0 by writePage
     * before the first rotation.
     */
    public int pageSlotA = 3;
    public int pageSlotB = 3;
    /**
     * Version of the newest page. writePage increments it and writes it in front of the page data,
     * and readPage rejects a record whose stored version differs.
     */
    public long pageVersion;


    /**
     * The steps depend on their order: initStores must run before loadSettings, which reads record
     * 1, and before loadAccounts. The contact cache must exist before rebuildContactCache fills
     * it.
     */
    public DataStore() throws OutOfMemoryError
    {
        /* Init the stores and check that everything is OK */
        int count;

        // A PersistentStore is created for each name, and each gets the same storeSize.
        stores = new PersistentStore[storeNames.length];
        for (int i=0; i < stores.length; i++)
        {
            logger.info("Getting persistent Store " + storeNames[i]);
            PersistentStore store = new PersistentStore(storeNames[i], storeSize);
            stores[i] = store;
        }

        // On a first run this writes the default settings and the page-store header. Otherwise it
        // reads the page slots and version back into the fields.
        initStores();

        // build contact search cache
        contactCache = ((count=stores[1].getNumRecords()) > 0)
            ? new Hashtable(count)
            : new Hashtable();

        // If record 1 cannot be read, loadSettings returns fresh defaults, so appConfig is never
        // left unset here.
        Z7Socrates.appConfig = loadSettings();
        rebuildContactCache();

        listeners = new Vector();

        accounts = loadAccounts(true);

        // Having no accounts is only fatal together with low space. For example, a fresh install
        // with 100000 bytes free passes, but one with 50000 bytes free throws.
        if (accounts == null
                || (accounts.size == 0
                        && stores[0].getSizeAvailable() < 81920)) {
            throw new OutOfMemoryError();
        }
    }

    /**
     * @return all account objects stored in the device.
     */
    public final ObjectList getAccounts() {
        ObjectList al = new ObjectList();

        // When the map has no keys, an empty list is returned rather than null.
        int[] keys = accounts.getKeys();
        if (keys == null) {
            return al;
        }

        // Finds the highest account ID so the next loop can walk the IDs in ascending order. The
        // result is therefore sorted by account ID, not by insertion order.
        int accountCount = 0;
        for (int i = 0; i < keys.length; i++) {
            if (accountCount < keys[i]) {
                accountCount = keys[i];
            }
        }

        // Starts at 2 because ID 1 is the settings record. An account whose ID is below 2 is never
        // returned.
        for (int i = 2; i <= accountCount; i++) {
            if (accounts.get(i) != null) {
                al.add(accounts.get(i));
            }
        }

        return al;
    }

    /**
     * Errors from this method are only printed, except OutOfMemoryError. That is an Error rather
     * than an Exception, so it passes through the inner catch block and out of the constructor.
     */
    private void initStores() throws OutOfMemoryError
    {
        try
        {
            this.logger.debug("ACCOUNTnSETTINGS_STORE CREATED? " + stores[0].isOpen());
            // check for the first-run only by checking whether the first
            // store exists. The contents of the other stores can be empty.
            if (!stores[0].isOpen())
            {
                // A closed first store is taken to mean a first run. The other stores are not
                // checked here, because their contents may legitimately be empty.
                this.logger.debug("FIRST START");

                try {
                    // Requires more than 81920 bytes free on the first run. The partly created
                    // store is deleted so that the next start is again treated as a first run.
                    if (stores[0].getSizeAvailable() < 81920) {
                        stores[0].deleteStore();
                        stores[0] = null;
                        throw new OutOfMemoryError("Not enough memory to start application");
                    }
                }
                catch (Exception ex) {
                    // Reached when reading the available size throws. The store is deleted and
                    // startup is aborted in the same way as for low space.
                    stores[0].deleteStore();
                    throw new OutOfMemoryError("Not enough memory to start application");
                }

                // Default settings with keys loaded. This is the same fallback that loadSettings
                // builds when record 1 cannot be read.
                ClientConfig conf = new ClientConfig();
                conf.loadKeys();

                // Write the settings to the first store
                byte[] buf = ObjectSerializer.serialize(conf);
                // This is the first record added to a fresh store, and loadSettings later reads
                // the settings back as record 1.
                int outId = stores[0].addRecord(buf, 0, buf.length);

                this.logger.debug("Settings saved to id:" + outId);
            }

            // Page store
            // write initial page header records to the page store on first use
            if (!stores[3].isOpen())
            {
                // A closed page store that already has records is only logged. No header is
                // written and the fields keep their defaults.
                if (stores[3].getNumRecords() > 0)
                {
                    // should never get here
                    this.logger.error("Record store should NOT be created yet.");
                }
                else // empty store
                {
                    // Header layout: record 1 is slot A, record 2 is slot B and record 3 is the
                    // page version. writePage rewrites the same three records after each page.
                    byte[] temp = ObjectSerializer.serialize(new Integer(this.pageSlotA));
                    stores[3].addRecord(temp, 0, temp.length);
                    temp = ObjectSerializer.serialize(new Integer(this.pageSlotB));
                    stores[3].addRecord(temp, 0, temp.length);
                    temp = ObjectSerializer.serialize(new Long(this.pageVersion));
                    stores[3].addRecord(temp, 0, temp.length);
                }
            }
            else // not first use
            {
                // Restores the slot rotation and the version from the header, so the next
                // writePage continues from the last page written.
                this.pageSlotA = ((Integer)
                        ObjectSerializer.deserialize(stores[3].getRecord(1))).intValue();
                this.pageSlotB = ((Integer)
                        ObjectSerializer.deserialize(stores[3].getRecord(2))).intValue();
                this.pageVersion = ((Long)
                        ObjectSerializer.deserialize(stores[3].getRecord(3))).longValue();
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        catch (RecordStoreFullException rfe)
        {
            rfe.printStackTrace();
        }
        catch (SerializationException e)
        {
            e.printStackTrace();
        }
    }

    public final boolean hasSpaceForAccounts()
    {
        // The comparison is strict: 40960 free bytes gives false and 40961 gives true.
        if (40960 < stores[0].getSizeAvailable())
        {
            return true;
        }
        return false;
    }


    /**
     * Records that fail to load are logged and skipped, so the cache can hold fewer contacts than
     * the store. Two contacts with the same display name leave only the later one, because the
     * cache is keyed by that name.
     */
    private synchronized void rebuildContactCache()
    {
        long startTime = System.currentTimeMillis();
        this.logger.info("Rebuilding contact cache...");

        // The three timers add up the time spent reading records, deserializing them and adding
        // them to the cache, and are logged once at the end.
        RecordEnumeration enumeration = stores[1].enumerateRecords();
        long dataGetTime = 0L;
        long deserializeTime = 0L;
        long addToCacheTime = 0L;

        if (enumeration != null)
        {
            logger.info("RecordEnum contains " + enumeration.numRecords() + " elements.");
            while (enumeration.hasNextElement())
            {
                try
                {
                    long dataGetStart = System.currentTimeMillis();
                    // Each record is deserialized as an IntObjectMap, and the key 4098 entry set
                    // in addContact carries the contact's record ID.
                    byte[] buf = enumeration.nextRecord();
                    dataGetTime += System.currentTimeMillis() - dataGetStart;

                    long deserializeStart = System.currentTimeMillis();
                    IntObjectMap contact = (IntObjectMap) ObjectSerializer.deserialize(buf);
                    deserializeTime += System.currentTimeMillis() - deserializeStart;

                    long addToCacheStart = System.currentTimeMillis();
                    addContactToCache(contact);
                    addToCacheTime += System.currentTimeMillis() - addToCacheStart;
                }
                catch (InvalidRecordIDException irie) {
                    // Each failure is handled inside the loop, so one bad record does not end the
                    // rebuild.
                    this.logger.error(irie);
                }
                catch (RecordStoreNotOpenException rsnoe) {
                    this.logger.error(rsnoe);
                }
                catch (RecordStoreException rse) {
                    this.logger.error(rse);
                }
                catch (SerializationException se) {
                    this.logger.error(se);
                }
                catch (IOException ioe) {
                    this.logger.error(ioe);
                }
            }
            // The enumeration is released only when it was non-null. A null enumeration just skips
            // to the timing log.
            enumeration.destroy();
        }
        logger.info("Data get:" + dataGetTime + "ms Deserializing:" + deserializeTime + "ms cache add:" + addToCacheTime + "ms");

        stores[1].rescheduleClose();
        this.logger.info("Total contact rebuild took " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Without forceLoad, a map that is already loaded is returned as it is, and the store is not
     * read again. With forceLoad, the account store is always re-read.
     */
    public final synchronized IntObjectMap loadAccounts(boolean forceLoad)
    {
        if (accounts == null || forceLoad)
        {
            accounts = new IntObjectMap();
        } else {
            return accounts;
        }

        RecordEnumeration enumeration = stores[0].enumerateRecords();
        // A count of exactly one means only the settings record exists. The new empty map has
        // already been assigned to accounts.
        if (enumeration.numRecords() == 1)
        {
            // No actual accounts exist yet. Only the settings record is there
            this.logger.debug("No Accounts found");
            enumeration.destroy();
            stores[0].rescheduleClose();
            return accounts;
        }
        else
        {
            // one extra record besides accounts is always there:
            // record 1 holds the settings
            this.logger.debug((enumeration.numRecords()-1) + " Accounts in accountStore");
        }

        // Accounts are collected into a separate map and assigned to accounts only after the loop.
        // Until then, the field holds the empty map created above.
        IntObjectMap temp = new IntObjectMap(enumeration.numRecords()-1);

        while (enumeration.hasNextElement())
        {
            try
            {
                // Record IDs come from the enumeration and record 1 is skipped. The map key,
                // however, is the accountId stored inside the deserialized Account, not the record
                // ID.
                int next = enumeration.nextRecordId();
                if (next != 1) // ID number 1 is reserved for settings
                {
                    byte[] buf = stores[0].getRecord(next);
                    Account a = (Account) ObjectSerializer.deserialize(buf);
                    // Each account receives its own parsed resource list, stored under the
                    // resource named accountId + "_reslist". When that resource is missing, the
                    // list is an empty table.
                    Hashtable resourceList = parseResourceList(a.accountId);
                    a.stringOverrides = resourceList;
                    temp.put(a.accountId, a);

                    this.logger.debug("Account got:" + a.accountName);
                }
            }
            catch (InvalidRecordIDException irie) {
                this.logger.error(irie);
            }
            catch (SerializationException e) {
                this.logger.error(e);
            }
            catch (IOException ioe) {
                this.logger.error(ioe);
            }
        }

        enumeration.destroy();
        stores[0].rescheduleClose();

        accounts = temp;
        return accounts;
    }


    /**
     * Looks only at the in-memory map and never reads the store.
     */
    public final Account getAccountById(int accId)
    {
        return (Account) this.accounts.get(accId);
    }


    /**
     * Tries two lookups. When the source address matches the configured settings address apart
     * from its code, the code itself is used as the account ID. Otherwise every account's
     * pingSender is compared with the source.
     */
    public final Account findAccountByAddress(CompositeId source)
    {
        Account account = null;
        logger.debug("Getting account with address:"+source);
        if (source.matchesIgnoringCode(Z7Socrates.appConfig.settings)) {
            return (Account) accounts.get(source.getCode());

        }

        // The scan does not stop at a match. When several accounts share the address, each extra
        // match is logged and the last one found is returned.
        for (int i = 0;i < accounts.size ; i++) {
            if (((Account)accounts.getValue(i)).pingSender.equals(source)) {
                if (account != null) {
                    this.logger.error("Multiple accounts with same 7TPAddress: source:"+source + " account:"+account.pingSender);
                }
                account = (Account)accounts.getValue(i);
            }
        }

        return account;
    }

    /**
     * Accounts marked suspended are skipped. That includes placeholders from
     * createPlaceholderAccount, so a new account's own placeholder is not counted as its
     * duplicate.
     */
    public final boolean hasDuplicateAccount(Account newAcc) {
        //Compare only enterprise name and username. If enterprise name and username both match,
        //we consider accounts to be duplicate.
        for (int i = 0; i < accounts.size; i++) {
            Account oldAcc = (Account) accounts.getValue(i);
            this.logger.debug(" temp?:"+oldAcc.suspended+
                    " oldEnterPrice:"+oldAcc.userName+" newEnterprice:"+newAcc.userName+
                    " oldUsername:"+oldAcc.statusText+" newUsername:"+newAcc.statusText);

            // The match requires both userName and statusText to be equal.
            if (!oldAcc.suspended && oldAcc.userName.equals(newAcc.userName) &&
                    oldAcc.statusText.equals(newAcc.statusText)) {
                return true;
            }
        }

        return false;
    }


    public final Account createPlaceholderAccount(String tempAddress)
    {
        /*
         * Placeholder account gets the expected ID number, which is the next record ID
         * of the account store.
         */
        Account temp = new Account(tempAddress);
        // Taking the store's next record ID means saveAccount will add a new record for this
        // account, because its ID equals getNextRecordId, instead of overwriting an existing one.
        temp.accountId = stores[0].getNextRecordId();

        this.logger.debug("Created Place Holder account with id: " + temp.accountId);

        // Suspended marks the placeholder. It exists only in the map until saveAccount writes it
        // and clears the flag.
        temp.suspended = true;
        // Add to runtime HashTable
        accounts.put(temp.accountId, temp);

        return temp;
    }

    /**
     * The map entry is removed even when the store step below fails or is skipped.
     */
    public final void cycleTempAccount(Account temporaryAcc) {
        accounts.remove(temporaryAcc.accountId);

        try {
            // Acts only while the placeholder still owns the next record ID. A record is added at
            // that ID and then deleted, so the ID is used up and no account record is left there.
            // Any failure is only logged as a warning.
            if (stores[0].getNextRecordId() == temporaryAcc.accountId) {
                byte[] buf = ObjectSerializer.serialize(temporaryAcc);
                stores[0].addRecord(buf, 0, buf.length);
                stores[0].deleteRecord(temporaryAcc.accountId);
                this.logger.debug("Cycled Temp Account");
            }
        } catch (Exception ex) {
            this.logger.warn("Failed to Cycle temp account : " + temporaryAcc.accountId);
        }
    }

    /**
     * The placeholder is moved to the store's current next record ID.
     */
    public final void incrementTempAccountId(Account temporaryAcc) {
        temporaryAcc.accountId = stores[0].getNextRecordId();
        this.logger.debug("Incremented Temp Account ID to " + temporaryAcc.accountId);

        // The placeholder is added again under its new ID. Its entry under the previous ID is not
        // removed here.
        accounts.put(temporaryAcc.accountId, temporaryAcc);
    }

    /**
     * Saves the account data. When calling this function, the accountId MUST be a valid record ID number.
     * The only exception is a placeholder, whose ID is the next record ID of the account store.
     */
    public final void saveAccount(Account a)
    {
        // Every failure is caught in this method, and the listeners are notified afterwards
        // whether or not the write succeeded.
        try
        {
            // Check that the account name is unique by appending a number to the name
            ensureUniqueName(a);

            a.suspended = false;
            this.logger.debug("Saving account with id: " + a.accountId);
            this.logger.debug("ADDRESS:" + a.pingSender + " info:" + a.serviceHandler);

            byte[] saveOut = ObjectSerializer.serialize(a);

            // An ID equal to the next record ID marks a placeholder that has no record yet, so a
            // record is added. Any other ID overwrites the existing record with that ID.
            if (stores[0].getNextRecordId() == a.accountId) {
                stores[0].addRecord(saveOut, 0, saveOut.length);
            } else {
                stores[0].setRecord(a.accountId, saveOut, 0, saveOut.length);
            }

            // Successful so we should update our references to this data.
            try {
                // After the write, the account object held in the map (not the argument) is
                // initialized. If that fails because the store is full, the account is deleted
                // entirely, so no half-set-up account stays behind.
                Account localAcc = (Account) this.accounts.get(a.accountId);
                localAcc.initialize();
            }
            catch (RecordStoreFullException rsfe) {

                if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
                    CommandCanvas.showDialog(new MessageDialog(Localizer.getString("notEnoughMemory"), 2048));
                }
                // deleteAccount also removes the record written just above, the resource list and
                // the endpoint, and it runs syncAccounts.
                deleteAccount(a);
            }
        }
        catch (RecordStoreFullException rfe) {

            if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
                CommandCanvas.showDialog(new MessageDialog(Localizer.getString("notEnoughMemory"), 2048));
            }
            this.logger.errorWithCause("Not able to save account ", rfe);
            rfe.printStackTrace();
        }
        catch (IOException e) {
            this.logger.errorWithCause("Not able to save account ", e);
        }
        catch (SerializationException e) {
            this.logger.errorWithCause("Not able to save account ", e);
        }

        // The type value 3 is the same one deleteAccount passes, so listeners get the same kind of
        // notification for both saving and deleting.
        notifyListeners(a.accountId, 3);
    }

    /**
     * Appends a counter that starts at 2 and restarts the scan after every clash. For example,
     * with "Mail" and "Mail 2" already taken, the name goes "Mail", then "Mail 2", then "Mail 3".
     */
    private void ensureUniqueName(Account a)
    {
        String accountName = a.accountName;
        int nameCountingCounter = 1;

        for (int i=0; i < this.accounts.size; i++)
        {
            Account accIter = (Account) this.accounts.getValue(i);

            // Compares by identity, so an account never clashes with itself when it is saved
            // again.
            if (accIter == a) {continue;}

            if (accIter.accountName.equals(accountName))
            {
                // The counter is always appended to the original name, not to the last candidate,
                // which avoids names like "Mail 2 3".
                accountName = a.accountName + " " + (++nameCountingCounter);
                // restart iteration
                i = -1;
            }
        }
        a.accountName = accountName;

        this.logger.info("Account name OK : " + a.accountName);
    }

    /**
     * The order of steps is: mail data, map entry, resource list, account record, server endpoint,
     * profile sync, then listeners. The account is already out of the map when syncAccounts runs,
     * so no profile update is sent for it.
     */
    public final void deleteAccount(Account acc)
    {
        this.logger.debug("deleting account " + acc);
        // Delete the mail data associated with this account.
        if (acc.getMailStore() != null) {
            acc.getMailStore().deleteAll();
        }
        this.logger.debug("data deleted");
        // Remove from runtime HashTables
        this.accounts.remove(acc.accountId);
        this.logger.debug("account removed");

        //Delete resource list related with account
        removeResource(acc.accountId+"_reslist");
        // Removes only the first resource record whose ID equals accountId + "_reslist".
        this.logger.debug("resource removed");

        // Remove the account information from this.store
        stores[0].deleteRecord(acc.accountId);
        this.logger.debug("account removed from account store");


        // Remove endpoint from client profile
        Z7Socrates.getInstance().settings.removeEndpoint((byte)acc.accountId, acc.pingSender);
        this.logger.debug("endpoint removed");
        // Sends updated profiles for the remaining accounts. It stops early, without updates, if
        // the session cannot connect.
        syncAccounts();
        // Notified listeners of data change
        notifyListeners(acc.accountId, 3);
    }

    /**
     * Deletes every account, as deleteAccount does one (device wipe); the settings stay.
     */
    public final void removeAllAccounts()
    {
        // Iterates a list built before any deletion, so removing entries from the map does not
        // disturb the loop. Each deleteAccount call runs its own syncAccounts, so there is one
        // sync per account.
        ObjectList all = getAccounts();
        for (int i = 0; i < all.size(); i++) {
            deleteAccount((Account) all.get(i));
        }
    }

    /**
     * Only overwrites the existing record at accountId. Unlike saveAccount, it never adds a
     * record, does not make the name unique, does not clear suspended and does not notify
     * listeners.
     */
    public final void updateAccountData(Account acc) {
        this.logger.info("Updating account data");

        try
        {
            byte[] serialized = ObjectSerializer.serialize(acc);
            // Errors are only printed, so the caller cannot tell whether the record was updated.
            stores[0].setRecord(acc.accountId, serialized, 0, serialized.length);
            this.logger.info("Account data updated");
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        catch (SerializationException e) {
            e.printStackTrace();
        }
        catch (RecordStoreFullException rfe) {
            rfe.printStackTrace();
        }
    }

    public final void addContact(IntObjectMap contactData)
    {
        this.logger.info("Adding contact");

        try
        {
            // key 4098 holds the record ID of the contact
            contactData.put(4098, new Integer(stores[1].getNextRecordId()));

            // Key 4098 is filled in before serialization, so the stored bytes contain the
            // contact's own record ID. This relies on addRecord then assigning that same next ID.
            byte[] serialized = ObjectSerializer.serialize(contactData);
            stores[1].addRecord(serialized, 0, serialized.length);
            addContactToCache(contactData);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (SerializationException e) {
            e.printStackTrace();
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the cache only. The store is written by the caller, as addContact does.
     */
    private void addContactToCache(IntObjectMap contactData)
    {
        String displayName = ContactSearchScreen.getDisplayName(contactData);
        this.logger.info("Adding contact to cache " +  displayName);
        // Hashtable.put replaces the entry, so a contact whose display name is already cached
        // overwrites the earlier one.
        contactCache.put(displayName, contactData);
    }

    /**
     * Every listener gets the same call, with null as the second argument.
     */
    private void notifyListeners(int accountId, int type)
    {
        for (int i=0; i < listeners.size(); i++)
        {
            ((MessageListScreen) this.listeners.elementAt(i)).onDataChanged(accountId, null, type);
        }
    }

    /**
     * Any failure to read or deserialize record 1 returns fresh default settings. These defaults
     * are not written back to the store.
     */
    public final ClientConfig loadSettings()
    {
        try
        {
            // Record 1 is reserved for the settings. See initStores, and loadAccounts, which skips
            // it.
            byte[] serialized = stores[0].getRecord(1);
            ClientConfig ret = (ClientConfig) ObjectSerializer.deserialize(serialized);
            return ret;
        }
        catch (SerializationException e) {
            e.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception ex) {
        }
        // settings can't be read from the store, create new settings
        ClientConfig ret = new ClientConfig();
        ret.loadKeys();

        return ret;
    }

    /**
     * On success the global config and the client info are updated as well. If serialization or
     * the write fails, appConfig keeps its previous value.
     */
    public final void saveSettings(ClientConfig settings)
    {
        try
        {
            byte[] serialized = ObjectSerializer.serialize(settings);
            stores[0].setRecord(1, serialized, 0, serialized.length);
            // appConfig is replaced before initClientInfo runs, so client info is rebuilt after
            // the new settings are in place.
            Z7Socrates.appConfig = settings;
            Z7Socrates.getInstance().settings.initClientInfo();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        catch (SerializationException e) {
            e.printStackTrace();
        }
        catch (RecordStoreFullException rfe) {
            rfe.printStackTrace();
        }
    }



    /**
     * The session must connect first. Then one profile update is sent per account, in account-ID
     * order, and a final update is sent for ID 0 with a null address.
     */
    public final void syncAccounts() {

        final Z7Socrates middleware = Z7Socrates.getInstance();
        final ProvisioningHandler app_mgmt = middleware.syncManager;
        final ClientSettingsManager csm = middleware.settings;
        final ClientInfo clientInfo = csm.getClientInfo();
        ElementIterator it = getAccounts().iterator();

        // Any connection failure ends the method before a profile update is sent.
        try {
            middleware.sessionManager.connect(true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } catch (ClientException e) {
            e.printStackTrace();
            return;
        }

        Account account;
        while (it.hasMore()) {
            account = (Account) it.next();
            int triggerType = 0;

            // The trigger type is 0 unless the account keeps mail on the server, in which case the
            // middleware's current triggerType is used.
            if (account.settings.keepOnServer) {
                triggerType = middleware.triggerType;
            }

            // The same clientInfo object is changed and passed for each account. Keys 109 and 108
            // are overwritten on each pass.
            clientInfo.put(109, new Integer(triggerType));
            clientInfo.put(108, new Integer(Z7Socrates.getRegisteredPort()));
            app_mgmt.updateProfile((byte)account.accountId, Z7Socrates.getInstance().scheduler, Z7Socrates.nextId(), account.pingSender, clientInfo);
        }
        // The ID 0 update reuses clientInfo as the loop left it, so it carries the last account's
        // trigger type. With no accounts it carries the values clientInfo already had.
        app_mgmt.updateProfile((byte)0, Z7Socrates.getInstance().scheduler, Z7Socrates.nextId(),null ,clientInfo);

    }


    /**
     * Replaces in place the first stored resource for which isSameResource is true. Otherwise the
     * resource is appended as a new record.
     */
    public final void saveResource(Z7Resource resource)
    {
        // Replace the record having the same resource if found
        RecordEnumeration re = this.stores[2].enumerateRecords();
        try
        {
            // Any exception thrown during the scan ends it, and execution falls through to the
            // append below. The resource is then added as a new record even if a match existed
            // further on.
            while (re.hasNextElement())
            {
                int recordId = re.nextRecordId();
                byte[] buf = this.stores[2].getRecord(recordId);
                Z7Resource next = (Z7Resource) ObjectSerializer.deserialize(buf);

                // Matching uses isSameResource here, while getResource and removeResource compare
                // resourceUid with equals.
                if (next.isSameResource(resource))
                {
                    byte[] serialized = ObjectSerializer.serialize(resource);
                    try
                    {
                        this.stores[2].setRecord(recordId, serialized, 0, serialized.length);
                    }
                    catch (RecordStoreFullException rsfe) {
                        logger.errorWithCause("Record store full exception at resource set", rsfe);
                    }
                    return;
                }
            }
        }
        catch (SerializationException e) {
            logger.errorWithCause("NotSupportedTypeException deserializing resource", e);
        }
        catch (IOException ioe) {
            logger.errorWithCause("IOExcedption deserializing resource", ioe);
        }
        catch (InvalidRecordIDException irie) {
            logger.errorWithCause("InvalidRecordIDException at saveResource", irie);
        }
        finally {
            // The finally block also runs on the early return after a replace, so the enumeration
            // is always released.
            re.destroy();
        }

        // Reached only when no match was replaced, either because no stored resource matched or
        // because the scan ended on an error.
        try
        {
            byte[] serialized = ObjectSerializer.serialize(resource);
            this.stores[2].addRecord(serialized, 0, serialized.length);
            logger.info("Resource saved:" + resource.resourceUid);
        }
        catch (RecordStoreFullException rsfe) {
            logger.errorWithCause("record store full exception at resource add", rsfe);
        }
        catch (SerializationException e) {
            logger.errorWithCause("NotSupportedTypeException at saveResource", e);
        }
        catch (IOException ioe) {
            logger.errorWithCause("IOException serializing resource for add", ioe);
        }
    }

    /**
     * Returns the first record whose resourceUid equals resourceId. A record that fails to load is
     * logged and skipped, and the scan goes on.
     */
    public final Z7Resource getResource(final String resourceId)
    {
        // A null ID returns null immediately, without opening an enumeration.
        if (resourceId == null)
        {
            return null;
        }

        RecordEnumeration re = this.stores[2].enumerateRecords();
        while (re.hasNextElement())
        {
            try
            {
                Z7Resource next = (Z7Resource) ObjectSerializer.deserialize(re.nextRecord());
                // A record that deserializes to null is skipped.
                if (next == null)
                {
                    continue;
                }
                else if (resourceId.equals(next.resourceUid))
                {
                    re.destroy();
                    return next;
                }
            }
            catch (SerializationException e) {
                this.logger.errorWithCause("Not Supported Type resource deserialization", e);
            }
            catch (IOException e) {
                this.logger.errorWithCause("IOException while deserializing resource", e);
            }
            catch (InvalidRecordIDException e) {
                this.logger.errorWithCause("Invalid record ID while fetching resource", e);
            }
            catch (RecordStoreNotOpenException e) {
                this.logger.errorWithCause("resource store not open while fetching", e);
            }
            catch (RecordStoreException e) {
                this.logger.errorWithCause("generic record store exception at resource fetch", e);
            }
        }

        // resource not found
        re.destroy();
        return null;
    }

    /**
     * Deletes only the first match. A failure stops the search, is logged, and nothing further is
     * deleted.
     */
    private void removeResource(String resourceId)
    {
        RecordEnumeration re = this.stores[2].enumerateRecords();
        try
        {
            Z7Resource next;
            do
            {
                if (!re.hasNextElement()) {
                    return;
                }
                int recordId = re.nextRecordId();
                next = (Z7Resource) ObjectSerializer.deserialize(stores[2].getRecord(recordId));

                // The stored resource's resourceUid is compared against the ID that was passed in.
                if (next.resourceUid.equals(resourceId))
                {
                    stores[2].deleteRecord(recordId);
                    return;
                }
            }
            while (true);
        }
        catch (SerializationException e) {
            logger.errorWithCause("NotSupportedTypeException deserializing resource", e);
        }
        catch (IOException ioe) {
            logger.errorWithCause("IOExcedption deserializing resource", ioe);
        }
        catch (InvalidRecordIDException irie) {
            logger.errorWithCause("InvalidRecordIDException at saveResource", irie);
        }
        finally {
            re.destroy();
        }
    }

    /**
     * Returns the last modified date of the requested resource or the build date if the resource does not exist.
     * @return the localized "build.time" value parsed as a date, or the time of last modification of the
     * requested resource.
     */
    public final Date getResourceDate(String resource)
    {
        // A missing resource falls back to the localized build time, so callers never get null for
        // that case.
        Z7Resource res = this.getResource(resource);
        if (res == null)
        {
            return CommonUtils.parseDate(Localizer.getString("build.time"));
        }
        return res.lastModified;
    }


    /**
     * Parses the resource list of an account, stored as resource accountId + "_reslist".<br />
     * List format: resource0=version0,resource1=version1,...
     * @param accId account whose resource list is parsed
     * @return Hashtable key is resource ID, value is version string
     */
    private Hashtable parseResourceList(final int accId)
    {
        // Stays empty when the list resource is missing. getResource then returns null, and
        // reading .data throws the NullPointerException caught below.
        Hashtable resHash = new Hashtable();
        String rList;
        try {
            // The resource bytes are decoded with the platform's default character encoding.
            rList = new String(this.getResource(accId + "_reslist").data);
        } catch (NullPointerException ex) {
            this.logger.warn("No resource list defined for account id " + accId);
            return resHash;
        }

        // Example trace for "a=1,b=2": the first pair is "a=1" (start 0, end 3), then "b=2" (start
        // 4, end -1, so the rest of the string). Then start becomes -1+1 = 0 and the loop ends.
        int start = 0;
        int end = rList.indexOf(',');

        boolean isFirstLoop = true;

        // after the last pair start is back at 0
        while (start > 0 || isFirstLoop)
        {
            isFirstLoop = false;
            String pair;

            // A negative end means there is no further comma, so the pair runs to the end of the
            // string.
            pair = rList.substring(start, end >= 0 ? end : rList.length());
            // A pair without '=' (an empty list, or the empty pair after a trailing comma) is
            // skipped.
            int sepIndex = pair.indexOf('=');
            String resId = sepIndex < 0 ? null : pair.substring(0, sepIndex);
            // version is never null, so the check below only filters on resId. "x=" stores an
            // empty version, and "=v" stores an empty resource ID.
            String version = pair.substring(sepIndex+1);

            if (resId != null && version != null)
            {
                resHash.put(resId, version);
            }

            start = end+1;
            end = rList.indexOf(',', start);
        }

        return resHash;
    }




    /**
     * An empty cache returns null, not an empty list.
     */
    public final ObjectList getContactList()
    {
        // Builds the list by insertion sort on display name in ascending order, using
        // String.compareTo. That order is case-sensitive.
        if (contactCache.size() < 1)
        {
            return null;
        }
        ObjectList al = new ObjectList(contactCache.size());

        Enumeration keys = contactCache.elements();
        while (keys.hasMoreElements())
        {
            IntObjectMap contact = (IntObjectMap) keys.nextElement();
            String displayName = ContactSearchScreen.getDisplayName(contact);

            boolean added = false;
            // Each contact goes before the first listed name that compares greater, or at the end
            // if there is none. Each insertion scans the list, so the total work grows with the
            // square of the contact count.
            for (int i=0; i < al.size(); i++)
            {
                IntObjectMap temp = (IntObjectMap) al.get(i);
                String nextDisplayName = ContactSearchScreen.getDisplayName(temp);
                if (nextDisplayName.compareTo(displayName) > 0)
                {
                    al.insertAt(i, contact);
                    added = true;
                    break;
                }
            }

            if (!added)
            {
                al.add(contact);
            }
        }
        return al;
    }

    /**
     * Writes a message page into the next page slot of the page store.
     * @throws IOException If the page size is too large or the page store header can't be saved
     */
    public final int writePage(byte[] data, int offset, int length) throws RecordStoreFullException, IOException
    {
        // Accepts at most 5120 bytes of page data. The stored record is 8 bytes longer because of
        // the version prefix.
        if (length > 5*1024)
        {
            this.logger.error("Page size is too large.");
            throw new IOException("Page size is too large.");
        }

        // The slots are shifted to 0-based values (4 becomes 1, 5 becomes 2) before rotation, and
        // shifted back by 3 afterwards. For example, A=4, B=5 turns into B=4, A=5, and the next
        // call turns it back to B=5, A=4.
        this.pageSlotB -= 3;
        this.pageSlotA -= 3;
        // alternate the slots - keep the order!!
        this.pageSlotB = (this.pageSlotB + 1) % 2;
        if (this.pageSlotB == 0) this.pageSlotB = 2;
        if (this.pageSlotB > 1 && this.pageSlotA == 0) this.pageSlotA = 1;
        if (this.pageSlotB == this.pageSlotA) {
            this.pageSlotA = (this.pageSlotA + 1) % 2;
            if (this.pageSlotA == 0) this.pageSlotA = 2;
        }

        this.pageSlotB += 3;
        this.pageSlotA += 3;

        // The slots and the version change in memory before any store write. If a write below
        // throws, the fields are left advanced while the header records keep their old values.
        ++this.pageVersion;

        ByteArrayOutputStream boa = new ByteArrayOutputStream();
        DataOutputStream doa = new DataOutputStream(boa);
        // Record layout: an 8-byte version followed by the page bytes. readPage relies on this.
        doa.writeLong(this.pageVersion);
        doa.write(data, offset, length);
        byte[] tmp = boa.toByteArray();
        int nextId = this.stores[3].getNextRecordId();
        // A slot below the next ID already exists and is overwritten. A slot equal to the next ID
        // is created, as on the first two pages, which become records 4 and 5. Otherwise 0 is
        // returned and nothing is stored.
        if (nextId > pageSlotB)
        {
            stores[3].setRecord(this.pageSlotB, tmp, 0, tmp.length);
        } else if (nextId == pageSlotB) {
            stores[3].addRecord(tmp, 0, tmp.length);
        } else {
            this.logger.error("Inconsistent record ID");
            return 0;
        }

        // write positions the header portion
        try
        {
            // The header is rewritten after the page data. Every failure here except serialization
            // propagates as it is, and serialization errors are turned into an IOException.
            tmp = ObjectSerializer.serialize(new Integer(this.pageSlotA));
            stores[3].setRecord(1, tmp, 0, tmp.length);
            tmp = ObjectSerializer.serialize(new Integer(this.pageSlotB));
            stores[3].setRecord(2, tmp, 0, tmp.length);
            tmp = ObjectSerializer.serialize(new Long(this.pageVersion));
            stores[3].setRecord(3, tmp, 0, tmp.length);
        }
        catch (SerializationException se) {
            throw new IOException("Cannot save page store header.");
        }

        return this.pageSlotB;
    }
    /**
     * Returns the page only when its stored version equals version. A different version, a record
     * shorter than 8 bytes, or a failed read all give null.
     */
    public final byte[] readPage(int id, long version)
    {
        byte[] tmp = this.stores[3].getRecord(id);
        DataInputStream doa = new DataInputStream(new ByteArrayInputStream(tmp));

        byte[] data = null;
        try
        {
            // Reads the 8-byte version prefix that writePage puts in front of the page data.
            long pag = doa.readLong();

            if (pag != version)
            {
                return null;
            }
            data = new byte[tmp.length - 8];
            doa.readFully(data);
        }
        catch (IOException ioe) {
            return null;
        }

        return data;
    }

    /**
     * Shows a progress form, deletes each account's mail data, then deletes all four stores. The
     * in-memory accounts and contact cache are not cleared.
     */
    public final void clearAllData() {
        final Form clearingData = new Form(Localizer.getString("clearingData"));
        Z7Socrates.showDisplayable(clearingData);

        for (int i =0 ; i < accounts.size; i++) {
            Account acc = (Account) accounts.getValue(i);
            acc.getMailStore().deleteAll();
        }

        // Every store in stores is deleted, the settings store included, so the next start runs
        // first-run initialization again.
        for (int i = 0; i < stores.length; i++) {
            stores[i].deleteStore();
        }
    }

}
