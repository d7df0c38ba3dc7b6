package relay;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

import unnamed.Change;
import unnamed.CompositeId;
import unnamed.IntObjectMap;
import unnamed.MailAddress;
import unnamed.MailItem;
import unnamed.ObjectList;
import unnamed.ResourceCodes;
import unnamed.SyncItem;
import unnamed.SyncPartialData;
import unnamed.TransportHeader;

/**
 * Part of the relay stand-in (see RelayServer): the mail sync (content 256) of the accounts on one
 * client connection. It reads the account's inbox over IMAP or POP3 and
 * pushes new mail, and changes made on the mail server, as type-2 "updates" requests in folder 1;
 * it answers the client's type-2 changes with type-5 results and carries them to the mail server
 * (read/unread to the seen flag, delete to removal; a mail moved out of the inbox on the phone comes
 * as a delete there and leaves the server's inbox too; an add in the outbox goes to MailOutbox). An
 * account whose subscription has expired (relay.properties) gets no mail until that is lifted. The
 * client's "check for updates" (type 8) and "start full item refresh" (type 3) are answered, see scan. Mail
 * bodies longer than BODY_PART go out cut, with their full size, for ChunkService to serve the rest.
 * The items it has given the client are kept in
 * the state file, per connector, as "itemId:uid:serverCount:clientCount:seen:acked" entries.
 */
final class MailSync implements Runnable
{
    /** The data-store change count of every package: constant, so the client never resets. */
    static final Integer STORE_COUNT = new Integer(1);
    /** Bodies longer than this many characters go out cut, the rest by chunks (ChunkService). */
    static final int BODY_PART = 1024;
    private static final int FIRST_ITEM = 0x10000;
    /** The codec chain the client uses with a connector (it refuses plain data from one). */
    static final short[] COMPRESSED_ENCRYPTED = { 64, 32 };

    private final RelayServer relay;
    private final RelayConnection connection;
    /** Connector serial (Integer) -> the client's address for that account (CompositeId). */
    private final Hashtable clients = new Hashtable();
    /** Connector serial -> the codec chain the client last used towards it. */
    private final Hashtable codecs = new Hashtable();
    private int clientSerial = -1;
    private Thread poller;
    /** The connection has ended: the poller no longer syncs, it only wakes the client on new mail. */
    private boolean ended;

    MailSync(RelayServer relay, RelayConnection connection)
    {
        this.relay = relay;
        this.connection = connection;
    }

    /** One mail item given to the client. */
    static final class Item
    {
        int id;
        String uid;
        int count;
        int clientCount;
        boolean seen;
        boolean acked;
    }

    // ---- from the client ----

    /** A packet of content 256 from the client to a connector. */
    synchronized void receive(TransportHeader h, short packetId, short[] chain, boolean request, IntObjectMap pkg) throws IOException
    {
        contact(h, chain);
        int type = pkg.getShort(ResourceCodes.gammaCode9, (short)0);
        ObjectList items = pkg.getObjectList(ResourceCodes.gammaCode13);
        int serial = h.destination.serial;
        if (type == 5 && items != null)
        {
            // the client's results for our updates
            Vector state = load(serial);
            for (int i = 0; i < items.size(); i++)
            {
                Change result = new Change((IntObjectMap)items.get(i));
                Item item = find(state, result.getItemId());
                if (item != null && result.getChangeCount() == item.count)
                    item.acked = true;
                if (item != null && item.uid == null && item.acked)
                    state.removeElement(item); // a delete the client has taken
            }
            save(serial, state);
        }
        else if (type == 2 && request)
        {
            ObjectList results = new ObjectList();
            Vector state = load(serial);
            for (int i = 0; items != null && i < items.size(); i++)
                results.add(apply(serial, state, new Change((IntObjectMap)items.get(i))));
            save(serial, state);
            IntObjectMap reply = pkg(5, results);
            connection.sendData(h.destination, h.source, 0x20, packetId, chain, (short)256, (short)5, reply);
        }
        scan(serial, type == 8 || type == 3 ? type : 0);
    }

    /** Sends the client of a connector changes of the relay's own (MailOutbox's move of a sent mail). */
    synchronized void push(int serial, ObjectList changes) throws IOException
    {
        CompositeId client = (CompositeId)clients.get(new Integer(serial));
        if (client != null)
            connection.sendData(new CompositeId(RelayServer.NETWORK, serial, (byte)0), client, 0x10, (short)0,
                    chain(serial), (short)256, (short)2, pkg(2, changes));
    }

    /** The codecs the client last used with the connector, else the ones it uses with every connector. */
    private short[] chain(int serial)
    {
        short[] chain = (short[])codecs.get(new Integer(serial));
        return chain != null ? chain : COMPRESSED_ENCRYPTED;
    }

    /** A status ping or another packet from the client to a connector: look at the mailbox. */
    synchronized void poke(TransportHeader h) throws IOException
    {
        contact(h, null);
        scan(h.destination.serial, 0);
    }

    private void contact(TransportHeader h, short[] chain)
    {
        Integer serial = new Integer(h.destination.serial);
        clientSerial = h.source.serial;
        relay.mailSyncs.put(new Integer(clientSerial), this);
        clients.put(serial, h.source);
        if (chain != null)
            codecs.put(serial, chain);
        if (poller == null)
        {
            poller = new Thread(this, "relay-mail-poll");
            poller.setDaemon(true);
            poller.start();
        }
    }

    /** Carries one client change to the mail server and gives its result. */
    private IntObjectMap apply(int serial, Vector state, Change change)
    {
        IntObjectMap result = new IntObjectMap(change);
        result.remove(ResourceCodes.gammaCode5);
        result.put(ResourceCodes.gammaCode30, new Integer(0));
        Item item = find(state, change.getItemId());
        int op = change.getOperation();
        if (op == 1 && change.getFolderId() == 2)
        {
            result.put(ResourceCodes.gammaCode30, new Integer(MailOutbox.send(relay, serial, clientSerial, change, this)));
            return result;
        }
        if (item == null || item.uid == null)
            return result;
        item.clientCount = change.getChangeCount();
        try
        {
            if (op == 2 && change.getData() != null && change.getData().containsKey(ResourceCodes.epsilonCode4))
            {
                boolean unread = new MailItem(change.getData()).isUnread();
                if (setFlag(serial, item.uid, Flags.Flag.SEEN, !unread))
                    item.seen = !unread;
            }
            else if (op == 3)
            {
                setFlag(serial, item.uid, Flags.Flag.DELETED, true);
                state.removeElement(item);
            }
        }
        catch (MessagingException e)
        {
            System.err.println("relay: mail server refused a change: " + e);
        }
        return result;
    }

    // ---- to the client ----

    /**
     * Sends what is new or changed in the account's inbox since the client last heard of it. asked is
     * the package type the client asked with, else 0: "check for updates" (8) is answered even when
     * nothing is new; "start full item refresh" (3) gets every mail of the inbox again, as adds that
     * the client matches with its own copy first (flag 1), since it may have dropped its sync state.
     */
    private void scan(int serial, int asked) throws IOException
    {
        CompositeId client = (CompositeId)clients.get(new Integer(serial));
        if (expired(serial))
            return; // an expired account is served no mail (RelayConnection answers it with NACK 67)
        Store store = null;
        try
        {
            store = open(serial);
            if (store == null || client == null)
                return;
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            Vector state = load(serial);
            Hashtable present = new Hashtable();
            ObjectList changes = new ObjectList();
            Message[] messages = inbox.getMessages();
            for (int i = 0; i < messages.length; i++)
            {
                String uid = uid(inbox, messages[i]);
                present.put(uid, uid);
                Item item = findUid(state, uid);
                boolean seen = messages[i].isSet(Flags.Flag.SEEN);
                if (item == null)
                {
                    item = new Item();
                    item.id = nextId(serial);
                    item.uid = uid;
                    item.count = 1;
                    state.addElement(item);
                }
                if (!item.acked && item.count == 1)
                {
                    // not yet taken by the client: the add again, as the mail is now
                    item.seen = seen;
                    changes.add(update(item, 1, toMailItem(messages[i], seen)));
                    continue;
                }
                if (item.seen != seen)
                {
                    item.seen = seen;
                    item.count++;
                    item.acked = false;
                }
                if (asked == 3)
                {
                    Change add = update(item, 1, toMailItem(messages[i], seen));
                    add.setFlags(1);
                    changes.add(add);
                }
                else if (!item.acked)
                    changes.add(update(item, 2, unreadOnly(item.seen)));
            }
            for (int i = 0; i < state.size(); i++)
            {
                Item item = (Item)state.elementAt(i);
                if (item.uid != null && present.get(item.uid) == null)
                {
                    // gone from the mail server: the client deletes it too
                    item.uid = null;
                    item.count++;
                    item.acked = false;
                }
                if (item.uid == null && !item.acked)
                    changes.add(update(item, 3, null));
            }
            inbox.close(false);
            save(serial, state);
            if (changes.size() > 0 || asked != 0)
            {
                short type = (short)(asked == 3 ? 4 : 2);
                try
                {
                    connection.sendData(new CompositeId(RelayServer.NETWORK, serial, (byte)0), client, 0x10, (short)0,
                            chain(serial), (short)256, type, pkg(type, changes));
                }
                catch (IOException e)
                {
                    // the client is not connected: wake it (Trigger)
                    Trigger.newMail(relay, clientSerial, serial);
                    throw e;
                }
            }
        }
        catch (javax.mail.AuthenticationFailedException e)
        {
            Relogin.required(relay, connection, serial, client); // the stored password no longer opens it
        }
        catch (MessagingException e)
        {
            System.err.println("relay: cannot read the mailbox of connector " + serial + ": " + e);
        }
        finally
        {
            close(store);
        }
    }

    private static Change update(Item item, int op, MailItem data)
    {
        Change c = new Change(1, item.id, (short)item.count, (short)item.clientCount, (short)101);
        c.setOperation(op);
        if (data != null)
            c.setData(data);
        return c;
    }

    private static MailItem unreadOnly(boolean seen)
    {
        MailItem m = new MailItem();
        m.setUnread(!seen);
        return m;
    }

    /** A sync package of the given type with items. */
    static IntObjectMap pkg(int type, ObjectList items)
    {
        IntObjectMap pkg = new IntObjectMap();
        pkg.put(ResourceCodes.gammaCode28, new Short((short)1));
        pkg.put(ResourceCodes.gammaCode9, new Short((short)type));
        pkg.put(ResourceCodes.gammaCode10, new Short((short)0));
        pkg.put(ResourceCodes.gammaCode11, new Short((short)0));
        pkg.put(ResourceCodes.gammaCode12, new Integer(0));
        pkg.put(ResourceCodes.gammaCode33, STORE_COUNT);
        pkg.put(ResourceCodes.gammaCode32, new Integer(0));
        pkg.put(ResourceCodes.gammaCode13, items);
        return pkg;
    }

    /** The mail as the client stores it: header, the body (cut when long) and the attachment list. */
    static MailItem toMailItem(Message m, boolean seen) throws MessagingException
    {
        MailItem item = new MailItem();
        item.setSubject(m.getSubject() == null ? "" : m.getSubject());
        Date date = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
        item.setDeliveryTime(date != null ? date : new Date());
        item.setUnread(!seen);
        Address[] from = m.getFrom();
        if (from != null && from.length > 0)
            item.setSender(address(from[0]));
        Address[] to = m.getRecipients(Message.RecipientType.TO);
        for (int i = 0; to != null && i < to.length; i++)
            item.setRecipient(0, address(to[i]));
        Address[] cc = m.getRecipients(Message.RecipientType.CC);
        for (int i = 0; cc != null && i < cc.length; i++)
            item.setRecipient(1, address(cc[i]));
        String body = body(m);
        if (body.length() > BODY_PART)
        {
            SyncPartialData info = new SyncPartialData();
            info.setFullSize(body.length() * 2);
            info.setEstSize(BODY_PART * 2);
            item.put(ResourceCodes.epsilonCode17, info);
            body = body.substring(0, BODY_PART);
        }
        item.setBody(body);
        Vector parts = new Vector();
        attachments(m, parts);
        if (parts.size() > 0)
        {
            ObjectList list = new ObjectList();
            for (int i = 0; i < parts.size(); i++)
            {
                Part p = (Part)parts.elementAt(i);
                int size = ChunkService.bytes(p).length;
                list.add(new SyncItem(p.getFileName(), size, size, baseType(p.getContentType())));
            }
            item.setAttachmentList(list);
        }
        return item;
    }

    private static MailAddress address(Address a)
    {
        if (a instanceof InternetAddress)
        {
            InternetAddress ia = (InternetAddress)a;
            MailAddress m = new MailAddress(0, ia.getAddress(), "", 0);
            if (ia.getPersonal() == null)
                m.remove(ResourceCodes.epsilonCode21); // no display name: the list shows the address
            else
                m.put(ResourceCodes.epsilonCode21, ia.getPersonal());
            return m;
        }
        return new MailAddress(0, a.toString(), a.toString(), 0);
    }

    private static String baseType(String contentType)
    {
        int semi = contentType.indexOf(';');
        return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
    }

    /** The first plain-text part of the message, or "". */
    static String body(Part p) throws MessagingException
    {
        try
        {
            if (p.isMimeType("text/plain") && p.getFileName() == null)
                return p.getContent().toString().replace("\r\n", "\n"); // the phone breaks lines at \n
            if (p.isMimeType("multipart/*"))
            {
                Multipart mp = (Multipart)p.getContent();
                for (int i = 0; i < mp.getCount(); i++)
                {
                    String text = body(mp.getBodyPart(i));
                    if (text.length() > 0)
                        return text;
                }
            }
            return "";
        }
        catch (IOException e)
        {
            throw new MessagingException("unreadable body", e);
        }
    }

    /** The parts of the message that have a file name. */
    static void attachments(Part p, Vector into) throws MessagingException
    {
        try
        {
            if (p.isMimeType("multipart/*"))
            {
                Multipart mp = (Multipart)p.getContent();
                for (int i = 0; i < mp.getCount(); i++)
                    attachments(mp.getBodyPart(i), into);
            }
            else if (p.getFileName() != null)
                into.addElement(p);
        }
        catch (IOException e)
        {
            throw new MessagingException("unreadable part", e);
        }
    }

    /**
     * Looks at every account of this connection now and then, so new mail comes without a ping. Once
     * the connection has ended it leaves the items to the client's next connection: it only wakes the
     * client (Trigger) when mail it was not given arrives, and ends then or when the client is back.
     */
    public void run()
    {
        long every = Long.getLong("relay.poll", 10000).longValue();
        try
        {
            while (true)
            {
                Thread.sleep(every);
                Enumeration e;
                synchronized (this)
                {
                    e = ((Hashtable)clients.clone()).keys();
                }
                while (e.hasMoreElements())
                {
                    int serial = ((Integer)e.nextElement()).intValue();
                    synchronized (this)
                    {
                        if (!ended)
                            scan(serial, 0);
                        else if (relay.mailSyncs.get(new Integer(clientSerial)) != this)
                            return; // the client is connected again
                        else if (newMail(serial))
                        {
                            Trigger.newMail(relay, clientSerial, serial);
                            return;
                        }
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // stopped
        }
        catch (IOException e)
        {
            // the connection is gone
        }
    }

    /** The client's connection has ended (RelayConnection). */
    synchronized void end()
    {
        ended = true;
    }

    /** Whether the account's inbox holds mail the client was not given; never for an expired account. */
    private boolean newMail(int serial) throws IOException
    {
        if (expired(serial))
            return false;
        Store store = null;
        try
        {
            store = open(serial);
            Folder inbox = store == null ? null : store.getFolder("INBOX");
            if (inbox == null)
                return false;
            inbox.open(Folder.READ_ONLY);
            Vector state = load(serial);
            Message[] messages = inbox.getMessages();
            for (int i = 0; i < messages.length; i++)
                if (findUid(state, uid(inbox, messages[i])) == null)
                    return true;
            return false;
        }
        catch (MessagingException e)
        {
            System.err.println("relay: cannot read the mailbox of connector " + serial + ": " + e);
            return false;
        }
        finally
        {
            close(store);
        }
    }

    // ---- the mail server ----

    private boolean expired(int serial) throws IOException
    {
        return SettingsService.expired(relay, relay.connector(serial, clientSerial, "login"));
    }

    /** The account's mail store, connected; null when the account is not logged in. */
    Store open(int serial) throws MessagingException
    {
        String server = relay.connector(serial, clientSerial, "server");
        String password = relay.connector(serial, clientSerial, "password");
        if (server == null || password == null)
            return null;
        return RelayServer.openStore(relay.server(Integer.parseInt(server)), relay.connector(serial, clientSerial, "login"),
                password);
    }

    static void close(Store store)
    {
        try
        {
            if (store != null)
                store.close();
        }
        catch (MessagingException e)
        {
            // closed anyway
        }
    }

    static String uid(Folder f, Message m) throws MessagingException
    {
        if (f instanceof UIDFolder)
            return String.valueOf(((UIDFolder)f).getUID(m));
        try
        {
            return (String)f.getClass().getMethod("getUID", new Class[] { Message.class }).invoke(f, new Object[] { m });
        }
        catch (Exception e)
        {
            throw new MessagingException("no unique ids on this server", e);
        }
    }

    /** The message with the uid in the inbox of an open store, or null. */
    static Message find(Folder inbox, String uid) throws MessagingException
    {
        Message[] all = inbox.getMessages();
        for (int i = 0; i < all.length; i++)
            if (uid.equals(uid(inbox, all[i])))
                return all[i];
        return null;
    }

    /** The uid of the item the client knows by itemId, or null. */
    synchronized String uidOf(int serial, int itemId)
    {
        Item item = find(load(serial), itemId);
        return item == null ? null : item.uid;
    }

    /** Sets a flag of one mail; false when the server keeps no such flag (POP3 and the seen flag). */
    private boolean setFlag(int serial, String uid, Flags.Flag flag, boolean value) throws MessagingException
    {
        Store store = open(serial);
        if (store == null)
            return false;
        try
        {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            boolean kept = flag == Flags.Flag.DELETED || inbox.getPermanentFlags().contains(flag);
            Message m = find(inbox, uid);
            if (m != null && kept)
                m.setFlag(flag, value);
            inbox.close(flag == Flags.Flag.DELETED);
            return kept;
        }
        finally
        {
            close(store);
        }
    }

    // ---- the items, in the state file ----

    private Vector load(int serial)
    {
        Vector items = new Vector();
        String v = relay.connector(serial, clientSerial, "mail");
        if (v == null || v.length() == 0)
            return items;
        String[] entries = v.split(",");
        for (int i = 0; i < entries.length; i++)
        {
            String[] f = entries[i].split(":", -1);
            Item item = new Item();
            item.id = Integer.parseInt(f[0]);
            item.uid = f[1].length() == 0 ? null : f[1];
            item.count = Integer.parseInt(f[2]);
            item.clientCount = Integer.parseInt(f[3]);
            item.seen = "1".equals(f[4]);
            item.acked = "1".equals(f[5]);
            items.addElement(item);
        }
        return items;
    }

    private void save(int serial, Vector items)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < items.size(); i++)
        {
            Item item = (Item)items.elementAt(i);
            if (i > 0)
                s.append(',');
            s.append(item.id).append(':').append(item.uid == null ? "" : item.uid).append(':').append(item.count).append(':')
                    .append(item.clientCount).append(':').append(item.seen ? 1 : 0).append(':').append(item.acked ? 1 : 0);
        }
        relay.setConnector(serial, "mail", s.toString());
    }

    /** Item ids are never given twice, not even after a delete. */
    int nextId(int serial)
    {
        String v = relay.connector(serial, clientSerial, "mailnext");
        int id = v == null ? FIRST_ITEM : Integer.parseInt(v);
        relay.setConnector(serial, "mailnext", String.valueOf(id + 1));
        return id;
    }

    private static Item find(Vector items, int id)
    {
        for (int i = 0; i < items.size(); i++)
            if (((Item)items.elementAt(i)).id == id)
                return (Item)items.elementAt(i);
        return null;
    }

    private static Item findUid(Vector items, String uid)
    {
        for (int i = 0; i < items.size(); i++)
            if (uid.equals(((Item)items.elementAt(i)).uid))
                return (Item)items.elementAt(i);
        return null;
    }
}
