package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import unnamed.ClientException;
import unnamed.ClientInfo;
import unnamed.CompositeId;
import unnamed.CryptoStreams;
import unnamed.CryptoUtil;
import unnamed.IntObjectMap;
import unnamed.IoTask;
import unnamed.Marshaller;
import unnamed.ObjectList;
import unnamed.ResourceCodes;
import unnamed.StatusCode;
import unnamed.StreamCompressor;
import unnamed.TransportHeader;

/**
 * Part of the relay stand-in (see RelayServer): one client connection. It frames packets itself,
 * because it speaks from several addresses: 15-1-0 (registration and
 * provisioning), 15-7-0 (update check) and the connector endpoint of each account.
 */
final class RelayConnection implements Runnable
{
    private static final CompositeId PROVISIONING = new CompositeId(RelayServer.NETWORK, 1, (byte)0);
    private static final SecureRandom random = new SecureRandom();

    private final RelayServer relay;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private byte[] challenge;
    /** The client's serial on the relay network once it registered or proved its key; -1 before. */
    private int client = -1;
    private byte[] transportKey;
    private short nextPacketId = 1;
    private final MailSync mailSync;

    RelayConnection(RelayServer relay, Socket socket) throws IOException
    {
        this.relay = relay;
        this.socket = socket;
        mailSync = new MailSync(relay, this);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public void run()
    {
        try
        {
            sendChallenge();
            byte[] rest = new byte[23];
            while (true)
            {
                short magic = in.readShort();
                if (magic == (short)0xDADA)
                    continue; // keepalive
                if (magic != 31287)
                    break;
                in.readFully(rest);
                TransportHeader header = new TransportHeader(rest, 0);
                if (!header.validate() || header.getPayloadSize() < 0)
                    break;
                byte[] body = new byte[header.getPayloadSize()];
                in.readFully(body);
                receive(header, new DataInputStream(new ByteArrayInputStream(body)));
            }
        }
        catch (EOFException e)
        {
            // the client closed the connection
        }
        catch (IOException e)
        {
            System.err.println("relay: connection " + client + ": " + e);
        }
        finally
        {
            mailSync.end();
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void sendChallenge() throws IOException
    {
        challenge = new byte[16];
        random.nextBytes(challenge);
        IntObjectMap m = new IntObjectMap();
        m.put(2, challenge);
        sendData(PROVISIONING, new CompositeId(), 0, (short)0, null, (short)1, (short)1, m);
    }

    private void receive(TransportHeader h, DataInputStream body) throws IOException
    {
        if ((h.opcode == 0 || h.opcode == 5) && expired(h.destination))
        {
            sendNack(h, body.readShort(), (byte)67); // the account's subscription has expired
            return;
        }
        switch (h.opcode)
        {
            case 0:
                receiveData(h, body);
                break;
            case 2:
                body.skipBytes(10);
                System.err.println("relay: NACK from " + h.source + " reason " + body.readByte());
                break;
            case 5:
                short id = body.readShort();
                short flags = body.readShort();
                // a status request (flag 4) gets a status response (flag 8) with the same id
                if ((flags & 4) != 0)
                {
                    if (client >= 0 && isConnector(h.destination))
                    {
                        sendPacket((byte)5, h.destination, h.source, new short[] { id, 8 });
                        Relogin.check(relay, this, client, h.destination.serial, h.source);
                        mailSync.poke(h);
                    }
                    else
                        sendNack(h, id, (byte)26);
                }
                break;
            default:
                break; // ACKs, pings, partial acks
        }
    }

    private void receiveData(TransportHeader h, DataInputStream d) throws IOException
    {
        short id = d.readShort();
        int flags = (d.readShort() & 0xFFFF) >> 2;
        if ((flags & 0x08) != 0)
            d.readShort();
        short[] chain = new short[d.readByte()];
        for (int i = 0; i < chain.length; i++)
            chain[i] = (short)(d.readByte() & 0xFF);
        InputStream content = d;
        for (int i = 0; i < chain.length; i++)
        {
            if (chain[i] == 64 && client < 0)
            {
                sendNack(h, id, (byte)25); // not registered on this connection: log in again
                return;
            }
            if (chain[i] == 64)
            {
                byte[] key = keyFor(h.destination);
                content = key == null ? null : CryptoStreams.decryptStream(key, content);
            }
            else if (chain[i] == 32)
                content = StreamCompressor.decompressingInput(content);
            else
                content = null;
            if (content == null)
            {
                sendNack(h, id, (byte)(chain[i] == 32 || chain[i] == 64 ? 49 : 48));
                return;
            }
        }
        DataInputStream c = new DataInputStream(content);
        short contentId;
        short command;
        Object payload;
        try
        {
            contentId = c.readShort();
            command = c.readShort();
            if (contentId == 255)
            {
                // account settings: a binary SessionState, not Marshaller (SettingsService)
                if (client >= 0 && h.source.serial == client && isConnector(h.destination) && (flags & 0x10) != 0)
                    reply(new Request(h, id, chain), (short)255, command, SettingsService.answer(relay, client, h.destination.serial, c));
                else
                    sendNack(h, id, (byte)24);
                return;
            }
            payload = Marshaller.deserialize(c);
        }
        catch (IOException e)
        {
            sendNack(h, id, (byte)49);
            return;
        }
        IntObjectMap m = payload instanceof IntObjectMap ? (IntObjectMap)payload : new IntObjectMap();
        boolean request = (flags & 0x10) != 0;
        if (!request && (flags & 0x01) != 0)
            sendPacket((byte)1, h.destination, h.source, new short[] { id });
        Request r = new Request(h, id, chain);

        if (contentId == 1)
        {
            if (command == 4)
                register(r, m);
            else if (command == 2)
                checkDigest(h, m);
            else if (request)
                reply(r, (short)1, (short)(command + 1), error(StatusCode.codeHundredOne, "unsupported registration"));
            return;
        }
        if (client < 0 || h.source.serial != client)
        {
            sendNack(h, id, (byte)25); // not registered on this connection: log in again
            return;
        }
        if (h.destination.serial == 1 && contentId == 2 && request)
            provision(r, command, m);
        else if (h.destination.serial == 7 && contentId == 7 && command == 1 && request)
            reply(r, (short)7, (short)2, UpdateService.checkUpdate(relay, m));
        else if (h.destination.serial == 7 && contentId == 6 && command == 1 && request)
            reply(r, (short)6, (short)2, UpdateService.resources(relay, m));
        else if ((h.destination.serial == 1 || isConnector(h.destination)) && contentId == 3 && command == 3 && request)
            updateProfile(r, m);
        else if (isConnector(h.destination) && contentId == 3 && command == 1 && request)
            keyExchange(r, m);
        else if (isConnector(h.destination) && contentId == 4 && command == 1 && request)
            login(r, m);
        else if (isConnector(h.destination) && contentId == 261 && request)
            reply(r, (short)261, (short)(command + 1), Directory.search(m));
        else if (isConnector(h.destination) && contentId == 4 && command == 3)
            relay.setConnector(h.destination.serial, "password", null); // logout
        else if (isConnector(h.destination) && contentId == 256)
            mailSync.receive(h, id, chain, request, m);
        else if (isConnector(h.destination) && contentId == 254 && request)
            ChunkService.receive(mailSync, this, h, id, chain, command, m);
        else
            sendNack(h, id, (byte)24); // no content handler here
    }

    // ---- registration (content 1) ----

    private void register(Request r, IntObjectMap m) throws IOException
    {
        byte[] proof = m.getBytes(3) == null ? null : CryptoUtil.decrypt(CryptoUtil.key, m.getBytes(3));
        ClientInfo info = decodeProfile(m.getBytes(19));
        byte[] clientStatic = m.getBytes(6);
        byte[] clientEphemeral = m.getBytes(7) == null ? clientStatic : m.getBytes(7);
        if (proof == null || !Arrays.equals(proof, challenge) || info == null || clientStatic == null)
        {
            reply(r, (short)1, (short)5, error(StatusCode.codeHundredOne, "registration refused"));
            return;
        }
        Object[] ephemeral = CryptoUtil.generateKeyPair();
        byte[] key = CryptoUtil.deriveKey(CryptoUtil.deriveSharedSecret((byte[])ephemeral[0], clientEphemeral),
                CryptoUtil.deriveSharedSecret(relay.staticPrivate, clientStatic), null, null);
        if (key == null)
        {
            reply(r, (short)1, (short)5, error(StatusCode.codeHundredOne, "key agreement failed"));
            return;
        }
        client = relay.addClient(key);
        transportKey = key;
        IntObjectMap reply = new IntObjectMap();
        reply.put(6, relay.staticPublic);
        reply.put(7, ephemeral[1]);
        reply.put(19, encodeProfile(relay.profile));
        // the reply's destination is the address the relay assigns to the client
        CompositeId assigned = new CompositeId(RelayServer.NETWORK, client, r.header.source.getCode());
        sendData(r.header.destination, assigned, 0x20, r.id, r.codecs, (short)1, (short)5, reply);
    }

    private void checkDigest(TransportHeader h, IntObjectMap m) throws IOException
    {
        byte[] key = relay.clientKey(h.source.serial);
        byte[] digest = m.getBytes(3);
        if (key != null && digest != null && Arrays.equals(digest, CryptoUtil.computeAuthDigest(key, challenge)))
        {
            client = h.source.serial;
            transportKey = key;
            return;
        }
        IntObjectMap reply = new IntObjectMap();
        if (key == null)
        {
            // unknown here: register afresh with a new challenge
            reply.put(1, new ClientException(StatusCode.codeHundredOne, "unknown client, register again"));
            challenge = new byte[16];
            random.nextBytes(challenge);
            reply.put(2, challenge);
            sendData(PROVISIONING, h.source, 0, (short)0, null, (short)1, (short)3, reply);
        }
        else
        {
            reply.put(1, new ClientException(StatusCode.codeHundredOne, "wrong challenge digest"));
            sendData(PROVISIONING, h.source, 0, (short)0, null, (short)1, (short)8, reply);
        }
    }

    // ---- provisioning at 15-1-0 (content 2) ----

    private void provision(Request r, short command, IntObjectMap m) throws IOException
    {
        IntObjectMap reply = new IntObjectMap();
        switch (command)
        {
            case 1: // available services: the provider list and the setup entries
                reply.put(36, relay.providers);
                if (relay.setupEntries.size() > 0)
                    reply.put(27, relay.setupEntries);
                break;
            case 3: // service look-up: the connector endpoint of the account
                int serial = relay.addConnector(client, m.getInt(10, -1), m.getString(11));
                reply.put(16, new Integer(RelayServer.NETWORK));
                reply.put(17, new Integer(serial));
                break;
            case 15: // sign-up mail to the address given
                reply = Signup.sendMail(relay, m.getString(12));
                break;
            case 23: // check of a corporate (OWA) address
                reply = Signup.checkUrl(m.getString(24));
                break;
            case 17: // server data of the manual POP/IMAP entry
                String host = text(m.get(ResourceCodes.deltaCode5));
                if (host.length() == 0)
                {
                    reply = error(StatusCode.codeThreeHundredFour, "incoming server missing");
                    break;
                }
                boolean imap = m.getInt(ResourceCodes.deltaCode11, 0) == 1;
                String port = text(m.get(ResourceCodes.deltaCode3));
                String line = (imap ? "imap" : "pop3") + ";" + host + ";" + (port.length() > 0 ? port : (imap ? "143" : "110")) + ";"
                        + text(m.get(ResourceCodes.deltaCode12)) + ";" + text(m.get(ResourceCodes.deltaCode6)) + ";"
                        + text(m.get(ResourceCodes.deltaCode10)) + ";" + text(m.get(ResourceCodes.deltaCode14));
                reply.put(34, new Integer(relay.addServer(line)));
                break;
            default:
                reply = error(StatusCode.codeHundredOne, "unsupported request");
                break;
        }
        reply(r, (short)2, (short)(command + 1), reply);
    }

    /**
     * The client's profile, sent to 15-1-0 and to each connector: the trigger type (109) and port (108)
     * the relay may wake the client on.
     */
    private void updateProfile(Request r, IntObjectMap m) throws IOException
    {
        ClientInfo info = decodeProfile(m.getBytes(19));
        if (info == null)
        {
            reply(r, (short)3, (short)3, error(StatusCode.codeHundredOne, "profile unreadable"));
            return;
        }
        // 103 is the client's phone number (general settings), the number the trigger SMS goes to
        String trigger = info.getInt(109, 0) + ";" + info.getInt(108, 0) + ";" + info.getString(103, "");
        if (r.header.destination.serial == 1)
            relay.setClient(client, "trigger", trigger);
        else
            relay.setConnector(r.header.destination.serial, "trigger", trigger);
        reply(r, (short)3, (short)3, new IntObjectMap());
    }

    // ---- the connector endpoint of an account (contents 3 and 4) ----

    private boolean isConnector(CompositeId address)
    {
        return address.getType() == RelayServer.NETWORK && relay.connector(address.serial, client, "service") != null;
    }

    /** True when relay.properties lists the mail login of the connector's account under subscription.expired. */
    private boolean expired(CompositeId address) throws IOException
    {
        return SettingsService.expired(relay, relay.connector(address.serial, client, "login"));
    }

    private void keyExchange(Request r, IntObjectMap m) throws IOException
    {
        byte[] clientStatic = m.getBytes(6);
        byte[] clientEphemeral = m.getBytes(7) == null ? clientStatic : m.getBytes(7);
        if (clientStatic == null || decodeProfile(m.getBytes(19)) == null)
        {
            reply(r, (short)3, (short)2, error(StatusCode.codeHundredOne, "missing keys"));
            return;
        }
        Object[] ephemeral = CryptoUtil.generateKeyPair();
        // the client derives with (reply destination, reply source): the same two addresses
        byte[] key = CryptoUtil.deriveKey(CryptoUtil.deriveSharedSecret((byte[])ephemeral[0], clientEphemeral),
                CryptoUtil.deriveSharedSecret(relay.staticPrivate, clientStatic), r.header.source, r.header.destination);
        relay.setConnector(r.header.destination.serial, "key", RelayServer.hex(key));
        IntObjectMap reply = new IntObjectMap();
        reply.put(6, relay.staticPublic);
        reply.put(7, ephemeral[1]);
        reply.put(19, encodeProfile(relay.profile));
        reply(r, (short)3, (short)2, reply);
    }

    private void login(Request r, IntObjectMap m) throws IOException
    {
        int serial = r.header.destination.serial;
        int serverId = m.getInt(34, -1);
        String[] server = serverId < 0 ? null : relay.server(serverId);
        if (server == null)
        {
            reply(r, (short)4, (short)2, error(StatusCode.codeThreeHundredFour, "mail servers not known"));
            return;
        }
        String user = m.getString(20, "");
        if (user.length() == 0)
            user = m.getString(12, "");
        String password = m.getString(15, "");
        int result = RelayServer.checkLogin(server, user, password);
        if (result != 0)
        {
            reply(r, (short)4, (short)2, result == 1 ? error(StatusCode.codeThreeHundredOne, "authentication failed")
                    : error(StatusCode.codeHundred, "mail server not reachable"));
            return;
        }
        relay.setConnector(serial, "server", String.valueOf(serverId));
        relay.setConnector(serial, "login", user);
        relay.setConnector(serial, "password", password);
        relay.setConnector(serial, "email", m.getString(12, user));
        ObjectList services = new ObjectList();
        services.add(new Short((short)256));
        services.add(new Short((short)261)); // the directory search (Directory)
        IntObjectMap reply = new IntObjectMap();
        reply.put(53, services);
        reply.put(30, new Short(r.header.source.getCode()));
        reply.put(66, Boolean.FALSE);
        reply(r, (short)4, (short)2, reply);
    }

    // ---- framing ----

    private static final class Request
    {
        final TransportHeader header;
        final short id;
        final short[] codecs;

        Request(TransportHeader header, short id, short[] codecs)
        {
            this.header = header;
            this.id = id;
            this.codecs = codecs;
        }
    }

    private static IntObjectMap error(StatusCode code, String text)
    {
        IntObjectMap m = new IntObjectMap();
        m.put(1, new ClientException(code, text));
        return m;
    }

    private static String text(Object value)
    {
        return value == null ? "" : value.toString().trim();
    }

    private static ClientInfo decodeProfile(byte[] data)
    {
        byte[] plain = data == null ? null : CryptoUtil.decrypt(CryptoUtil.key, data);
        try
        {
            Object map = plain == null ? null : Marshaller.deserialize(plain);
            return map instanceof IntObjectMap ? new ClientInfo((IntObjectMap)map) : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static byte[] encodeProfile(ClientInfo info) throws IOException
    {
        return CryptoUtil.encrypt(CryptoUtil.key, Marshaller.serialize(info));
    }

    /** The AES key the client uses with this address: the connector's key, else the transport key. */
    private byte[] keyFor(CompositeId address)
    {
        String key = relay.connector(address.serial, client, "key");
        return key != null ? RelayServer.unhex(key) : transportKey;
    }

    /** Answers a request from the address it was sent to, with the codecs the client used for it. */
    private void reply(Request r, short contentId, short command, Object payload) throws IOException
    {
        sendData(r.header.destination, r.header.source, 0x20, r.id, r.codecs, contentId, command, payload);
    }

    void sendData(CompositeId src, CompositeId dst, int flags, short id, short[] codecs, short contentId, short command, Object payload)
            throws IOException
    {
        if ((flags & 0x20) == 0)
            id = nextPacketId++;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeShort(id);
        d.writeShort(flags << 2 | 1);
        int n = codecs == null ? 0 : codecs.length;
        d.writeByte(n);
        OutputStream o = d;
        for (int i = 0; i < n; i++)
        {
            d.writeByte(codecs[i]);
            o = codecs[i] == 64 ? CryptoStreams.encryptStream(keyFor(src), o) : StreamCompressor.compressingOutput(o);
        }
        DataOutputStream c = new DataOutputStream(o);
        c.writeShort(contentId);
        c.writeShort(command);
        if (payload instanceof byte[])
            c.write((byte[])payload); // raw, as the client sends a byte[] payload
        else
            Marshaller.serialize(payload, c);
        if (o instanceof IoTask)
            ((IoTask)o).execute();
        send((byte)0, src, dst, body.toByteArray());
    }

    private void sendNack(TransportHeader h, short id, byte reason) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeShort(id);
        h.destination.writeToStream(d);
        d.writeByte(reason);
        send((byte)2, h.destination, h.source, body.toByteArray());
    }

    private void sendPacket(byte opcode, CompositeId src, CompositeId dst, short[] values) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        for (int i = 0; i < values.length; i++)
            d.writeShort(values[i]);
        send(opcode, src, dst, body.toByteArray());
    }

    private void send(byte opcode, CompositeId src, CompositeId dst, byte[] body) throws IOException
    {
        synchronized (out)
        {
            new TransportHeader((byte)1, opcode, 25 + body.length, src, dst, (byte)0).writeTo(out);
            out.write(body);
            out.flush();
        }
    }
}
