package relay;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import unnamed.Change;
import unnamed.IntObjectMap;
import unnamed.MailAddress;
import unnamed.MailItem;
import unnamed.ObjectList;
import unnamed.ResourceCodes;
import unnamed.SyncItem;

/**
 * Part of the relay stand-in (see RelayServer): the outbox of an account. The mail of the client's
 * op-1 add in folder 2 (outbox) goes out over SMTP to the account's outgoing server with javax.mail:
 * To, Cc, Bcc, subject, body and the attachments. A file the client attached on the phone (its name
 * is a file URL) arrives separately as a chunk upload (content 254) under the mail's sync id and the
 * file's name; a forwarded mail's own attachments come from the original mail on the mail server.
 * When uploads are still missing the mail waits for them in the background.
 */
final class MailOutbox
{
    /** Result codes of a change (gamma30). */
    static final int OK = 0;
    static final int INVALID = 0xC0060001;
    /** How long a mail waits for its uploaded attachments. */
    static final long UPLOAD_WAIT = 120000;

    /** Where the bytes of an attachment come from. */
    interface Parts
    {
        /** A file the client uploaded for the mail with this sync id, or null while it is not complete. */
        byte[] uploaded(int itemId, String name);

        /** An attachment of the original mail (sync id) on the mail server, or null. */
        byte[] original(int itemId, String name);
    }

    private MailOutbox()
    {
    }

    /**
     * Sends the mail of an op-1 add in the outbox for the account of a connector, then moves it to
     * the client's sent folder. Returns OK once the mail is sent, or at once when it waits for
     * uploads; INVALID when it cannot be sent.
     */
    static int send(final RelayServer relay, final int connector, int client, final Change add, final MailSync sync)
    {
        String serverId = relay.connector(connector, client, "server");
        final String[] server = serverId == null ? null : relay.server(Integer.parseInt(serverId));
        final String user = relay.connector(connector, client, "login");
        final String password = relay.connector(connector, client, "password");
        final String from = relay.connector(connector, client, "email");
        final MailItem mail = new MailItem(add.getData());
        final int itemId = add.getItemId();
        final Parts parts = ChunkService.parts(sync, connector);
        if (server == null || mail.getRecipientCount(0) + mail.getRecipientCount(1) + mail.getRecipientCount(2) == 0)
            return INVALID;
        final Hashtable bytes = new Hashtable();
        final boolean complete = collect(mail, itemId, parts, bytes);
        if (complete && !send(server, user, password, from, mail, bytes))
            return INVALID;
        Thread t = new Thread("relay-outbox")
        {
            public void run()
            {
                if (!complete)
                {
                    long end = System.currentTimeMillis() + UPLOAD_WAIT;
                    try
                    {
                        while (!collect(mail, itemId, parts, bytes) && System.currentTimeMillis() < end)
                            Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    if (bytes.size() < attachments(mail).size())
                        System.err.println("relay: mail " + itemId + " sent without the attachments that never arrived");
                    if (!send(server, user, password, from, mail, bytes))
                        return;
                }
                // after the client has the result of its add (the sync holds its lock until then)
                synchronized (sync)
                {
                    try
                    {
                        sync.push(connector, moved(add, sync.nextId(connector), mail));
                    }
                    catch (IOException e)
                    {
                        System.err.println("relay: cannot move a sent mail: " + e);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return OK;
    }

    /**
     * The changes that move a sent mail from the client's outbox to its sent folder (5): the delete
     * of the outbox item and the add of the sent mail under a new id.
     */
    private static ObjectList moved(Change add, int sentId, MailItem mail)
    {
        Change delete = new Change(2, add.getItemId(), (short)1, add.getChangeCount(), (short)101);
        delete.setOperation(3);
        MailItem sent = new MailItem(mail);
        sent.clearSyncFlag();
        sent.setUnread(false);
        sent.setDeliveryTime(new Date());
        Change copy = new Change(5, sentId, (short)1, (short)0, (short)101);
        copy.setOperation(1);
        copy.setData(sent);
        ObjectList changes = new ObjectList();
        changes.add(delete);
        changes.add(copy);
        return changes;
    }

    private static ObjectList attachments(MailItem mail)
    {
        ObjectList list = mail.getAttachmentList();
        return list == null ? new ObjectList() : list;
    }

    /** The name the client sends a file under: the part after the last '/'. */
    private static String shortName(String name)
    {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** Fills in the bytes of every attachment it can get; true when all are there. */
    private static boolean collect(MailItem mail, int itemId, Parts parts, Hashtable bytes)
    {
        ObjectList list = attachments(mail);
        for (int i = 0; i < list.size(); i++)
        {
            Integer key = new Integer(i);
            if (bytes.containsKey(key))
                continue;
            SyncItem a = new SyncItem((IntObjectMap)list.get(i));
            String name = a.getFilename() == null ? "" : a.getFilename();
            byte[] b = a.getBytes(ResourceCodes.gammaCode20);
            boolean upload = name.startsWith("file:");
            if (b == null && parts != null)
                b = upload ? parts.uploaded(itemId, shortName(name)) : parts.original(mail.getOriginalMsgId(), name);
            if (b != null || !upload)
                bytes.put(key, b != null ? (Object)b : Boolean.FALSE); // an original that is gone is left out
        }
        return bytes.size() == list.size();
    }

    private static InternetAddress[] addresses(MailItem mail, int type) throws AddressException
    {
        Vector v = new Vector();
        for (int i = 0; i < mail.getRecipientCount(type); i++)
        {
            MailAddress a = mail.getRecipientInfo(type, i);
            if (a.getAddress() != null && a.getAddress().trim().length() > 0)
                v.addElement(new InternetAddress(a.getAddress().trim()));
        }
        InternetAddress[] out = new InternetAddress[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Builds the MIME message and hands it to the outgoing server; false when that fails. */
    static boolean send(String[] server, String user, String password, String from, MailItem mail, Hashtable bytes)
    {
        boolean ssl = "true".equals(server[6]);
        String protocol = ssl ? "smtps" : "smtp";
        Properties p = RelayServer.mailProperties(protocol, ssl);
        p.put("mail." + protocol + ".host", server[4]);
        p.put("mail." + protocol + ".port", server[5]);
        boolean auth = password != null && password.length() > 0;
        p.put("mail." + protocol + ".auth", String.valueOf(auth));
        try
        {
            Session session = Session.getInstance(p);
            MimeMessage m = new MimeMessage(session);
            m.setFrom(new InternetAddress(from));
            m.setRecipients(Message.RecipientType.TO, addresses(mail, 0));
            m.setRecipients(Message.RecipientType.CC, addresses(mail, 1));
            m.setRecipients(Message.RecipientType.BCC, addresses(mail, 2));
            m.setSubject(mail.getSubject() == null ? "" : mail.getSubject(), "UTF-8");
            m.setSentDate(new Date());
            String body = mail.getBody() == null ? "" : mail.getBody();
            ObjectList list = attachments(mail);
            boolean withParts = false;
            for (Enumeration e = bytes.elements(); e.hasMoreElements();)
                withParts |= e.nextElement() instanceof byte[];
            if (!withParts)
                m.setText(body, "UTF-8");
            else
            {
                MimeMultipart multipart = new MimeMultipart();
                MimeBodyPart text = new MimeBodyPart();
                text.setText(body, "UTF-8");
                multipart.addBodyPart(text);
                for (int i = 0; i < list.size(); i++)
                {
                    if (!(bytes.get(new Integer(i)) instanceof byte[]))
                        continue;
                    byte[] b = (byte[])bytes.get(new Integer(i));
                    SyncItem a = new SyncItem((IntObjectMap)list.get(i));
                    String type = a.getContentType();
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(b,
                            type == null || type.length() == 0 ? "application/octet-stream" : type)));
                    part.setFileName(shortName(a.getFilename()));
                    multipart.addBodyPart(part);
                }
                m.setContent(multipart);
            }
            m.saveChanges();
            Transport t = session.getTransport(protocol);
            try
            {
                t.connect(server[4], Integer.parseInt(server[5]), auth ? user : null, auth ? password : null);
                t.sendMessage(m, m.getAllRecipients());
            }
            finally
            {
                t.close();
            }
            return true;
        }
        catch (MessagingException e)
        {
            System.err.println("relay: cannot send a mail: " + e);
            return false;
        }
        catch (RuntimeException e)
        {
            System.err.println("relay: cannot send a mail: " + e);
            return false;
        }
    }
}
