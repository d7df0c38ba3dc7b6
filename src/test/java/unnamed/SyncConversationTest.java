/*
 * Each test wires one account: its own MailStore, a ConnectionSession that writes into an
 * in-memory buffer, and a transport and sync counter over them. A content handler routes store,
 * fetch and update packages into receiveData inside a sync transaction. deliver() encodes a
 * package as a packet and feeds it to the engine, and the two sent() overloads decode the client's
 * output from that buffer. Tests either deliver a request and read the response, or trigger
 * requestSync, read the request, and deliver a response that carries the same packet id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The mail sync conversation as the server sees it, through the packet protocol: packages go in
 * as packets from the server's address, and what the client answers is read off its output. Then
 * the rules the sync rests on: an obsolete server change is ignored, a change that crosses a local
 * one is a conflict the server must settle, and a data-store change count that does not match
 * either outdates the package or resets the store.
 */
public class SyncConversationTest {

    /**
     * Every delivered packet names this address as its sender, and the transport is bound to it.
     */
    private static final CompositeId SERVER = new CompositeId(7, 4242, (byte) 1);

    private Account account;
    private MailStore store;
    private ConnectionSession engine;
    /**
     * Holds the client's outgoing bytes. deliver() resets it before each packet, and sent() reads
     * it.
     */
    private ByteArrayOutputStream wire = new ByteArrayOutputStream();

    /** One account wired as Account.initService wires it, with the content handler's calls and the given sync type. */
    private void connect(int accountId, int syncType) throws Exception {
        HostFixture.midlet();
        account = new Account("sync" + accountId);
        account.accountId = accountId;
        store = new MailStore(account);
        store.open();
        store.load();
        engine = new ConnectionSession(new DataOutputStream(wire), null, new ClientSettingsManager(new DataStore()));
        // The account id is cast to a byte here and in the packet header, so the ids the tests use
        // (93 to 98) must stay within a byte.
        RequestBase transport = new RequestBase(engine, SERVER, (byte) accountId, new ReadStatus(), null, store, store) {
            public SyncMap createJob() {
                return new SyncMap(SharedState.value, this, true, true);
            }
        };
        account.connection = new SyncCounter((short) syncType, null, store, transport,
                new ManagedOperation(store, store.listeners, new ChangeMerger()), true);
        // Registered for this account and service 256, the same service number that deliver()
        // writes and that both sent() overloads require. The three call types are store 2, fetch 1
        // and update 3.
        engine.putDefaultContentHandler((byte) accountId, (short) 256, new StreamHandler() {
            public TagConstant handleStore(Object token, TransportHeader h, short c, short cmd, InputStream in) {
                return receive(token, in, 2);
            }
            public TagConstant handleFetch(Object token, TransportHeader h, short c, short cmd, InputStream in) {
                return receive(token, in, 1);
            }
            public TagConstant handleUpdate(Object token, TransportHeader h, short c, short cmd, InputStream in) {
                return receive(token, in, 3);
            }
        });
    }

    /**
     * Every incoming package runs inside its own begin/end pair, and the tag that
     * endSyncTransaction returns becomes the handler's answer.
     */
    private TagConstant receive(Object token, InputStream in, int callType) {
        account.connection.beginSyncTransaction(1);
        account.connection.receiveData(token, in, callType);
        return account.connection.endSyncTransaction();
    }

    /** A packet from the server: flags 0x10 request, 0x20 response to packetId. */
    private void deliver(int packetId, int flags, int packageType, int storeCount, ObjectList items) throws Exception {
        IntObjectMap pkg = new IntObjectMap();
        pkg.put(ResourceCodes.gammaCode28, new Short((short) 1));
        pkg.put(ResourceCodes.gammaCode9, new Short((short) packageType));
        pkg.put(ResourceCodes.gammaCode10, new Short((short) 0));
        pkg.put(ResourceCodes.gammaCode11, new Short((short) 0));
        pkg.put(ResourceCodes.gammaCode12, new Integer(0));
        // The data-store change count compared in the last test. The items under gammaCode13 are
        // also where the client's results come back.
        pkg.put(ResourceCodes.gammaCode33, new Integer(storeCount));
        pkg.put(ResourceCodes.gammaCode32, new Integer(0));
        pkg.put(ResourceCodes.gammaCode13, items);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(packetId);
        // The flags sit above two low bits, and the low bit is set: a request gives 0x10 << 2 | 1
        // = 0x41, a response 0x81. sent() shifts right by two to get 0x10 or 0x20 back.
        out.writeShort(flags << 2 | 1);
        out.writeByte(0); // no codecs
        out.writeShort(256);
        out.writeShort(packageType);
        out.write(Marshaller.serialize(pkg));
        // Clearing the buffer before handling leaves in it only what the client writes in answer
        // to this packet.
        wire.reset();
        // The declared length is the 25-byte transport header plus the body, and those 25 bytes
        // are what sent() skips.
        engine.handleHeader(new TransportHeader((byte) 1, (byte) 0, 25 + body.size(), SERVER,
                new CompositeId(7, 1, (byte) account.accountId), (byte) 0));
        engine.processPayload(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
    }

    /** The client's last packet: its flags, command, packet id and package. */
    private IntObjectMap sent(int[] flagsAndCommand) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        // The fields are read in the order deliver() writes them: packet id, flags, codec count,
        // service, command.
        in.skipBytes(25); // transport header
        flagsAndCommand[2] = in.readShort();
        flagsAndCommand[0] = in.readShort() >> 2;
        assertEquals(0, in.readByte());
        assertEquals(256, in.readShort());
        flagsAndCommand[1] = in.readShort();
        wire.reset();
        return (IntObjectMap) Marshaller.deserialize(in);
    }

    private static ObjectList list(IntObjectMap item) {
        ObjectList items = new ObjectList();
        items.add(item);
        return items;
    }

    @Test
    public void updatesRequestAddsMailAndIsAnsweredWithResults() throws Exception {
        connect(93, SharedState.value);
        MailItem mail = new MailItem();
        mail.setSubject("Welcome");
        mail.setBody("Hello from the server");
        Change add = new Change(1, 500, (short) 3, (short) 0, (short) 101);
        add.setOperation(1);
        add.setData(mail);
        deliver(77, 0x10, 2, 1, list(add));

        MailMessage inbox = store.fetchMessages(null, 0, 0, true)[0];
        assertEquals("Welcome", inbox.subject.trim());
        assertEquals("Hello from the server", store.getMessageData(inbox.accountId, inbox.type).getBody());

        int[] packet = new int[3];
        IntObjectMap results = sent(packet);
        // The 0x20 bit of the shifted flags marks a response. Command 5 answers the updates
        // request of type 2, and the results package carries type 5 as well.
        assertTrue("a response", (packet[0] & 0x20) != 0);
        assertEquals(5, packet[1]);
        assertEquals(5, results.getShort(ResourceCodes.gammaCode9, (short) 0));
        // The result echoes the change's constructor arguments: item 500, folder 1, count 3, peer
        // count 0.
        SyncItemResult result = new SyncItemResult((IntObjectMap) results.getObjectList(ResourceCodes.gammaCode13).get(0));
        assertEquals(500, result.getItemId());
        assertEquals(1, result.getFolderId());
        assertEquals(3, result.getChangeCount());
        assertEquals(0, result.getRemoteLocalCount());
        assertEquals(TagConstant.zeroValue, result.getResultCode());
    }

    /** Sending: the outbox mail goes up as an op-1 add and leaves the log on the server's results. */
    @Test
    public void sentMailLeavesTheLogWhenTheServerAcknowledgesIt() throws Exception {
        connect(94, SharedState.value);
        MailItem mail = new MailItem();
        mail.setSubject("Minutes");
        mail.setRecipient(0, new MailAddress(0, "bob@example.com", "Bob", 0));
        // Saving into folder 2 logs a pending change, and requestSync(true) then sends it as an
        // updates package (command 2).
        store.saveMessageData(new MailMessage((short) 2), mail);
        account.connection.requestSync(true);

        int[] packet = new int[3];
        IntObjectMap updates = sent(packet);
        assertEquals(2, packet[1]);
        Change add = new Change((IntObjectMap) updates.getObjectList(ResourceCodes.gammaCode13).get(0));
        assertEquals(1, add.getOperation());
        assertEquals(2, add.getFolderId());
        assertEquals("bob@example.com", new MailItem(add.getData()).getRecipientInfo(0, 0).getAddress());

        // A result is the change copied, with gammaCode5 removed and a code 0 under gammaCode30.
        // It is delivered as a response carrying the request's packet id so that the client can
        // match it.
        IntObjectMap ok = new IntObjectMap(add);
        ok.remove(ResourceCodes.gammaCode5);
        ok.put(ResourceCodes.gammaCode30, new Integer(0));
        deliver(packet[2], 0x20, 5, 1, list(ok));
        assertNull(account.connection.getChangeLog().findChange((short) 0, 2, new int[1]));
        assertNull(account.connection.getChangeLog().findChange((short) 0, 1, new int[1]));
    }

    /** An updates request from the server with one change; returns the client's result for it. */
    private SyncItemResult push(int storeCount, Change change) throws Exception {
        ObjectList items = new ObjectList();
        items.add(change);
        deliver(50, 0x10, 2, storeCount, items);
        // The packet id is not needed for a response to a server request, so a throwaway array
        // takes it.
        IntObjectMap results = sent(5, new int[1]);
        assertNotNull("no results", results);
        return new SyncItemResult((IntObjectMap) results.getObjectList(ResourceCodes.gammaCode13).get(0));
    }

    /** The client's pending changes go up and the server takes them all (results with code 0). */
    private void acknowledge() throws Exception {
        // Clearing first means the scan below sees only what requestSync writes.
        wire.reset();
        account.connection.requestSync(true);
        int[] id = new int[1];
        ObjectList changes = sent(2, id).getObjectList(ResourceCodes.gammaCode13);
        ObjectList results = new ObjectList();
        for (int i = 0; i < changes.size(); i++) {
            IntObjectMap ok = new IntObjectMap((IntObjectMap) changes.get(i));
            ok.remove(ResourceCodes.gammaCode5);
            ok.put(ResourceCodes.gammaCode30, new Integer(0));
            results.add(ok);
        }
        deliver(id[0], 0x20, 5, 1, results);
    }

    /** The client's last package of this type on the wire, and its packet id. */
    private IntObjectMap sent(int type, int[] packetId) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        IntObjectMap found = null;
        // The buffer may hold several packets, so each frame is walked and the last package of the
        // requested type is kept. A frame is 4 skipped bytes, an int total length, then 17 more
        // header bytes (4 + 4 + 17 = 25), and after that the body. The loop ends when 25 bytes or
        // fewer remain.
        while (in.available() > 25) {
            in.skipBytes(4); // magic, version, opcode
            byte[] packet = new byte[in.readInt() - 25];
            in.skipBytes(17);
            in.readFully(packet);
            DataInputStream p = new DataInputStream(new ByteArrayInputStream(packet));
            int id = p.readShort();
            p.skipBytes(2);
            // Each packet is read from its own stream, so a short-circuit on a codec byte other
            // than 0 leaves the next frame aligned.
            if (p.readByte() == 0 && p.readShort() == 256 && p.readShort() == type) {
                found = (IntObjectMap) Marshaller.deserialize(p);
                packetId[0] = id;
            }
        }
        return found;
    }

    private static Change change(int op, int itemId, int count, int peerCount, MailItem data) {
        // Argument order follows the checks in the first test: folder, item id, change count, peer
        // count, then 101.
        Change c = new Change(1, itemId, (short) count, (short) peerCount, (short) 101);
        c.setOperation(op);
        if (data != null) {
            c.setData(data);
        }
        return c;
    }

    private static MailItem mail(String subject) {
        MailItem m = new MailItem();
        m.setSubject(subject);
        m.setBody("text");
        return m;
    }

    private static MailItem unread(boolean unread) {
        MailItem m = new MailItem();
        m.setUnread(unread);
        return m;
    }

    private MailMessage inbox(int i) {
        return store.fetchMessages(null, 0, 0, true)[i];
    }

    @Test
    public void anObsoleteServerChangeIsIgnored() throws Exception {
        connect(95, SharedState.value);
        // The first push creates item 600 at count 3. A second change at that same count is
        // obsolete, gets category6Sub2 and leaves the mail unread. Only count 4 is newer, so it
        // applies.
        push(1, change(1, 600, 3, 0, mail("Counts")));
        SyncItemResult old = push(1, change(2, 600, 3, 0, unread(false)));
        assertEquals(TagConstant.category6Sub2, old.getResultCode());
        assertTrue(inbox(0).unread);
        assertEquals(TagConstant.zeroValue, push(1, change(2, 600, 4, 0, unread(false))).getResultCode());
        assertFalse(inbox(0).unread);
    }

    @Test
    public void aChangeCrossingALocalOneIsLeftToTheServer() throws Exception {
        connect(96, SharedState.value);
        push(1, change(1, 700, 1, 0, mail("Crossed")));
        MailMessage m = inbox(0);
        m.unread = false;
        // This save leaves a pending local change, so the server's change at count 2 crosses it.
        // The answer is category6Sub4 with a payload, and the local read state stays.
        store.saveMessage(m); // local change, not yet seen by the server

        SyncItemResult r = push(1, change(2, 700, 2, 0, unread(true)));
        assertEquals(TagConstant.category6Sub4, r.getResultCode());
        assertNotNull(r.getPayload());
        assertFalse(inbox(0).unread);
    }

    /** A new mail stored in the place (header id) of a deleted one keeps its own sync id. */
    @Test
    public void aNewMailInADeletedMailsPlaceIsItself() throws Exception {
        connect(98, SharedState.value);
        push(1, change(1, 65537, 1, 0, mail("Deleted")));
        store.deleteMessage(inbox(0));
        // The delete has to go up and be taken by the server before the new add arrives. The check
        // on index 65538 then shows that the new mail's change record does not take the deleted
        // mail's id.
        acknowledge();
        push(1, change(1, 65538, 1, 0, mail("New")));
        MailMessage m = inbox(0);
        assertEquals("New", m.subject.trim());
        assertEquals(65538, store.getChange(m).index);
    }

    @Test
    public void aMismatchedDataStoreCountResetsOrOutdates() throws Exception {
        // This account uses a different sync type from the other tests, and that is where the
        // data-store count is checked.
        connect(97, SyncType.WINDOWS_MOBILE);
        // Count 5 sets the client's count. The push at 3 is older, and the push at 9 is newer.
        push(5, change(1, 800, 1, 0, mail("Kept")));
        assertEquals("Kept", inbox(0).subject.trim());
        // an older count than the client's: acknowledged, not applied
        assertEquals(TagConstant.zeroValue, push(3, change(1, 801, 1, 0, mail("Outdated"))).getResultCode());
        assertEquals(1, MailFixture.count(store.fetchMessages(null, 0, 0, true)));
        // a newer count: the client's mail is reset, then the package applies
        push(9, change(1, 802, 1, 0, mail("Fresh")));
        // After the reset only the fresh mail remains: one row, and the mail stored at count 5 is
        // gone.
        MailMessage[] rows = store.fetchMessages(null, 0, 0, true);
        assertEquals(1, MailFixture.count(rows));
        assertEquals("Fresh", rows[0].subject.trim());
    }
}
