package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * The per-account mail store over the host's record stores: what one MailStore writes, a new
 * MailStore over the same stores reads back, and a local delete is logged for the server.
 */
public class MailStoreTest {

    private static MailStore openStore(Account account) throws Exception {
        MailStore store = new MailStore(account);
        store.open();
        store.load();
        return store;
    }

    private static Account account(int id) {
        Account account = new Account("store" + id);
        account.accountId = id;
        return account;
    }

    /**
     * The account's store, with its sync handler (change tracking on) and one mail the server
     * sent: sync id 17 in folder 1.
     */
    private static MailStore storeWithServerMail(Account account, MailItem item) throws Exception {
        MailStore store = openStore(account);
        RequestBase transport = new RequestBase(null, new CompositeId(), (byte) account.accountId, new ReadStatus(), null, store, store) {
            public SyncMap createJob() {
                return new SyncMap(SharedState.value, this, true, true);
            }
        };
        account.connection = new SyncCounter(SharedState.value, null, store, transport,
                new ManagedOperation(store, store.listeners, new ChangeMerger()), true);
        Versioned[] key = new Versioned[1];
        BoolFlag[] target = new BoolFlag[1];
        store.addItem(new ItemId(1), item, key, target);
        account.connection.getSyncMap().addItemWithFlags(1, 17, key[0], target[0], (short) 101, (short) 1);
        return store;
    }

    @Test
    public void savedDraftComesBackFromANewStore() throws Exception {
        HostFixture.midlet();
        Account account = account(91);
        MailItem item = new MailItem();
        item.setSubject("Quarterly figures");
        item.setBody("See the attached sheet.");
        item.setDeliveryTime(new Date(1700000000000L));
        MailMessage draft = new MailMessage((short) 4);
        draft.subject = "Quarterly figures";
        openStore(account).saveMessageData(draft, item);

        MailStore reopened = openStore(account);
        int drafts = 2;
        assertEquals(4, reopened.getIdentifier(drafts));
        MailMessage header = reopened.fetchMessages(null, 0, drafts, true)[0];
        assertNotNull(header);
        assertEquals("Quarterly figures", header.subject.trim());
        MailItem data = reopened.getMessageData(header.accountId, header.type);
        assertEquals("See the attached sheet.", data.getBody());
        assertEquals(1700000000000L, data.getDeliveryTime().getTime());
    }

    /** A mail the server sent, deleted on the phone, leaves an op-3 change in the saved log. */
    @Test
    public void localDeleteLogsAnOp3Change() throws Exception {
        HostFixture.midlet();
        Account account = account(92);
        MailItem item = new MailItem();
        item.setSubject("Lunch?");
        MailStore store = storeWithServerMail(account, item);

        MailMessage mail = store.fetchMessages(null, 0, 0, true)[0];
        store.deleteMessage(mail);

        TransactionLog saved = new TransactionLog(new MailStore(account).listeners, new ChangeMerger());
        Change logged = saved.findChange((short) 0, 1, new int[1]);
        assertNotNull(logged);
        assertEquals(3, logged.getOperation());
        assertEquals(17, logged.getItemId());
        assertEquals(1, logged.getFolderId());
        assertNull(store.fetchMessages(null, 0, 0, true)[0]);
    }

    /**
     * Two read-state changes and a delete on the phone before the server has answered: when the
     * server acknowledges the first change, the two later ones still wait, so the mail stays deleted.
     */
    @Test
    public void laterChangesStayPendingWhenTheFirstIsAcknowledged() throws Exception {
        HostFixture.midlet();
        Account account = account(93);
        storeWithServerMail(account, new MailItem());
        SyncMap map = account.connection.getSyncMap();

        map.addItemWithFlag(1, 17, null, null, true);
        map.addItemWithFlag(1, 17, null, null, true);
        map.deleteItem(17);
        map.moveItem(17, (short) 1, (short) 1);

        assertTrue(map.getItem(17).isDeleted());
    }
}
