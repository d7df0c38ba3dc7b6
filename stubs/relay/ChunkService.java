package relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Store;

import unnamed.ClientException;
import unnamed.IntObjectMap;
import unnamed.ResourceCodes;
import unnamed.StatusCode;
import unnamed.TransportHeader;

/**
 * Part of the relay stand-in (see RelayServer): chunk transfer (content 254) of long message bodies
 * and attachments. A download request (command 4) names the mail by its item id (gamma1) and, for an
 * attachment, its file name (gamma17); the answer (command 5) carries the bytes at the offset and size
 * asked for, read from the message's MIME parts on the mail server: the body as UTF-16LE text, as the
 * client decodes it, an attachment as its decoded bytes. Failures answer command 6.
 */
final class ChunkService
{
    private ChunkService()
    {
    }

    static void receive(MailSync sync, RelayConnection connection, TransportHeader h, short packetId, short[] chain, short command,
            IntObjectMap m) throws IOException
    {
        IntObjectMap reply = new IntObjectMap();
        reply.put(1, m.get(1));
        short answer = (short)(command + 1);
        try
        {
            if ((command != 4 && command != 13) || !(m.get(2) instanceof IntObjectMap))
                throw new MessagingException("only downloads and uploads are served here");
            IntObjectMap object = (IntObjectMap)m.get(2);
            if (command == 13)
            {
                upload(h.destination.serial, object, m);
                connection.sendData(h.destination, h.source, 0x20, packetId, chain, (short)254, answer, reply);
                return;
            }
            byte[] data = read(sync, h.destination.serial, object.getInt(ResourceCodes.gammaCode1, -1),
                    object.getString(ResourceCodes.gammaCode17));
            int offset = Math.max(0, Math.min(m.getInt(6, 0), data.length));
            int size = Math.max(0, Math.min(m.getInt(7, 0), data.length - offset));
            byte[] chunk = new byte[size];
            System.arraycopy(data, offset, chunk, 0, size);
            reply.put(5, new Integer(data.length));
            reply.put(8, Boolean.valueOf(offset + size >= data.length));
            reply.put(9, chunk);
        }
        catch (MessagingException e)
        {
            reply.put(4, new ClientException(StatusCode.codeHundredOne, e.getMessage()));
            answer = (short)(command + 2);
        }
        connection.sendData(h.destination, h.source, 0x20, packetId, chain, (short)254, answer, reply);
    }

    /** Uploaded files by "connector:itemId:name": a ByteArrayOutputStream, or byte[] once complete. */
    private static final Hashtable uploads = new Hashtable();

    /** One chunk of a file the client sends for a mail of its outbox (the chunks come in order). */
    private static void upload(int serial, IntObjectMap object, IntObjectMap m) throws MessagingException
    {
        String name = object.getString(ResourceCodes.gammaCode17);
        byte[] data = m.getBytes(9);
        if (name == null || data == null)
            throw new MessagingException("upload without a file");
        String key = serial + ":" + object.getInt(ResourceCodes.gammaCode1, -1) + ":" + name.substring(name.lastIndexOf('/') + 1);
        synchronized (uploads)
        {
            Object sofar = uploads.get(key);
            ByteArrayOutputStream out = sofar instanceof ByteArrayOutputStream && m.getInt(6, 0) > 0
                    ? (ByteArrayOutputStream)sofar : new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            uploads.put(key, m.getBoolean(8, false) ? (Object)out.toByteArray() : out);
        }
    }

    /** Where MailOutbox finds the attachments of a mail of a connector's outbox. */
    static MailOutbox.Parts parts(final MailSync sync, final int serial)
    {
        return new MailOutbox.Parts()
        {
            public byte[] uploaded(int itemId, String name)
            {
                Object b = uploads.get(serial + ":" + itemId + ":" + name);
                return b instanceof byte[] ? (byte[])b : null;
            }

            public byte[] original(int itemId, String name)
            {
                try
                {
                    return read(sync, serial, itemId, name);
                }
                catch (MessagingException e)
                {
                    return null;
                }
            }
        };
    }

    /** The whole body (UTF-16LE) or attachment of a mail the client knows. */
    private static byte[] read(MailSync sync, int serial, int itemId, String fileName) throws MessagingException
    {
        String uid = sync.uidOf(serial, itemId);
        Store store = uid == null ? null : sync.open(serial);
        if (store == null)
            throw new MessagingException("mail " + itemId + " not known");
        try
        {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            Message message = MailSync.find(inbox, uid);
            if (message == null)
                throw new MessagingException("mail " + itemId + " no longer on the server");
            if (fileName == null)
            {
                String body = MailSync.body(message);
                byte[] b = new byte[body.length() * 2];
                for (int i = 0; i < body.length(); i++)
                {
                    b[2 * i] = (byte)body.charAt(i);
                    b[2 * i + 1] = (byte)(body.charAt(i) >> 8);
                }
                return b;
            }
            Vector parts = new Vector();
            MailSync.attachments(message, parts);
            for (int i = 0; i < parts.size(); i++)
            {
                Part p = (Part)parts.elementAt(i);
                if (fileName.equals(p.getFileName()))
                    return bytes(p);
            }
            throw new MessagingException("no attachment " + fileName);
        }
        finally
        {
            MailSync.close(store);
        }
    }

    /** The decoded bytes of a MIME part. */
    static byte[] bytes(Part p) throws MessagingException
    {
        try
        {
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new MessagingException("unreadable part", e);
        }
    }
}
