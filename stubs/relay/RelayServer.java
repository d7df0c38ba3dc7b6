package relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.microedition.midlet.MIDlet;

import unnamed.ClientInfo;
import unnamed.CryptoUtil;
import unnamed.IntObjectMap;
import unnamed.ObjectList;

/**
 * Stand-in for the client's relay server, which cannot be had.
 * A small TCP server on 127.0.0.1 that speaks the client's wire protocol with the project's own codec
 * classes: registration (challenge, Diffie-Hellman registration, digest check on reconnect), provisioning
 * from 15-1-0 (provider list and setup entries from a providers file, service look-up, server data of the
 * manual entry), the key exchange and login at an account's connector endpoint (checked against the
 * account's mail server with javax.mail), and the status ping. Registrations and connector endpoints are
 * kept in a state file so that a client restarted later can reconnect.
 *
 * Start: java relay.RelayServer [port [providers file [state file]]]
 * (defaults 7700, stubs/relay/providers.properties, target/relay-state.properties).
 */
public class RelayServer implements Runnable
{
    /** Address type of the relay network (the client's Z7Socrates.maxRetries). */
    static final int NETWORK = 15;
    static final int FIRST_CONNECTOR = 0x100;
    static final int FIRST_CLIENT = 0x10000;
    static final int FIRST_SERVER = 1000;

    private final ServerSocket socket;
    private final File stateFile;
    private final Properties state = new Properties();
    /** Key 36 (provider list) and key 27 (setup entries) of the provisioning reply. */
    final ObjectList providers = new ObjectList();
    final ObjectList setupEntries = new ObjectList();
    private final Properties servers = new Properties();
    final ClientInfo profile;
    /** "server id;sender" of the sign-up mails (Signup), from the providers file's "signup" line. */
    final String signup;
    /** The folder of the providers file: update.properties (UpdateService) and resources/ lie there. */
    final File folder;
    final byte[] staticPrivate;
    final byte[] staticPublic;
    /** Client serial -> the MailSync of its latest connection. */
    final Hashtable mailSyncs = new Hashtable();

    /** Opens the relay on 127.0.0.1:port (0 picks a free port) and serves clients in a background thread. */
    public static RelayServer start(int port, File providersFile, File stateFile) throws IOException
    {
        RelayServer relay = new RelayServer(port, providersFile, stateFile);
        Thread t = new Thread(relay, "relay");
        t.setDaemon(true);
        t.start();
        // the MSISDN validation ends only where these properties name their ports
        MsisdnValidation.start(relay, Integer.getInteger("sms.centrePort", -1).intValue(),
                Integer.getInteger("validation.port", -1).intValue());
        return relay;
    }

    private RelayServer(int port, File providersFile, File stateFile) throws IOException
    {
        this.stateFile = stateFile;
        folder = providersFile.getAbsoluteFile().getParentFile();
        if (stateFile.exists())
            load(state, stateFile);
        Properties p = new Properties();
        load(p, providersFile);
        addEntries(p, "provider.", providers);
        addEntries(p, "setup.", setupEntries);
        signup = p.getProperty("signup");
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            if (name.startsWith("server."))
                servers.put(name.substring(7), p.getProperty(name));
        }
        ObjectList caps = new ObjectList();
        caps.add(new Short((short)32));
        caps.add(new Short((short)64));
        profile = ClientInfo.create("relay", "1", caps, null, "J2SE", "relay", "relay", "relay", "relay", null, null, null, null, null, 0);
        if (get("relay.private") == null)
        {
            Object[] pair = CryptoUtil.generateKeyPair();
            put("relay.private", hex((byte[])pair[0]));
            put("relay.public", hex((byte[])pair[1]));
        }
        staticPrivate = unhex(get("relay.private"));
        staticPublic = unhex(get("relay.public"));
        socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    public void run()
    {
        try
        {
            while (true)
            {
                Socket s = socket.accept();
                Thread t = new Thread(new RelayConnection(this, s), "relay-client");
                t.setDaemon(true);
                t.start();
            }
        }
        catch (IOException e)
        {
            // closed
        }
    }

    /** Entries "prefix.N=key=value;key=value..." in the order of N, as field maps. */
    private static void addEntries(Properties p, String prefix, ObjectList into)
    {
        TreeMap sorted = new TreeMap();
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            if (name.startsWith(prefix))
                sorted.put(Integer.valueOf(name.substring(prefix.length())), p.getProperty(name));
        }
        for (java.util.Iterator i = sorted.values().iterator(); i.hasNext();)
            into.add(entry((String)i.next(), ";"));
    }

    /** "key=value" pairs; a value "[...|...]" is a list of entries whose pairs are separated by ",". */
    private static IntObjectMap entry(String text, String separator)
    {
        IntObjectMap entry = new IntObjectMap();
        String[] pairs = text.split(separator);
        for (int k = 0; k < pairs.length; k++)
        {
            int eq = pairs[k].indexOf('=');
            String v = pairs[k].substring(eq + 1).trim();
            Object value = v;
            if (v.matches("-?[0-9]+"))
                value = Integer.valueOf(v);
            else if (v.equals("true") || v.equals("false"))
                value = Boolean.valueOf(v);
            else if (v.startsWith("[") && v.endsWith("]"))
            {
                ObjectList list = new ObjectList();
                String[] items = v.substring(1, v.length() - 1).split("\\|");
                for (int j = 0; j < items.length; j++)
                    list.add(entry(items[j], ","));
                value = list;
            }
            int key = Integer.parseInt(pairs[k].substring(0, eq).trim());
            if (key == 10 && value instanceof Integer) // the service type is read as a short
                value = new Short(((Integer)value).shortValue());
            entry.put(key, value);
        }
        return entry;
    }

    // ---- mail servers: "mode;host;port;ssl;smtpHost;smtpPort;smtpSsl", mode imap or pop3 ----

    /** The server line of an ISP server id, from the providers file or from an earlier manual entry. */
    synchronized String[] server(int id)
    {
        String line = servers.getProperty(String.valueOf(id));
        if (line == null)
            line = get("server." + id);
        return line == null ? null : line.split(";", -1);
    }

    synchronized int addServer(String line)
    {
        int id = nextId("next.server", FIRST_SERVER);
        put("server." + id, line);
        return id;
    }

    /** Session properties for a mail server: timeouts, and SSL certificates trusted. */
    static Properties mailProperties(String protocol, boolean ssl)
    {
        Properties p = new Properties();
        p.put("mail." + protocol + ".connectiontimeout", "10000");
        p.put("mail." + protocol + ".timeout", "10000");
        if (ssl)
            p.put("mail." + protocol + ".ssl.trust", "*");
        return p;
    }

    /** The mail store of a server line (mode;host;port;ssl;...), connected as the user. */
    static Store openStore(String[] server, String user, String password) throws MessagingException
    {
        boolean ssl = "true".equals(server[3]);
        String protocol = server[0] + (ssl ? "s" : "");
        Properties p = mailProperties(protocol, ssl);
        p.put("mail." + protocol + ".peek", "true"); // reading a mail leaves it unread
        Store store = Session.getInstance(p).getStore(protocol);
        store.connect(server[1], Integer.parseInt(server[2]), user, password);
        return store;
    }

    /** 0 when user and password open the mail store, 1 when the server refuses them, 2 when it cannot be reached. */
    static int checkLogin(String[] server, String user, String password)
    {
        try
        {
            openStore(server, user, password).close();
            return 0;
        }
        catch (AuthenticationFailedException e)
        {
            return 1;
        }
        catch (MessagingException e)
        {
            return 2;
        }
        catch (RuntimeException e)
        {
            return 2;
        }
    }

    // ---- registrations and connector endpoints ----

    synchronized int addClient(byte[] transportKey)
    {
        int serial = nextId("next.client", FIRST_CLIENT);
        put("client." + serial + ".key", hex(transportKey));
        return serial;
    }

    synchronized byte[] clientKey(int serial)
    {
        String k = get("client." + serial + ".key");
        return k == null ? null : unhex(k);
    }

    synchronized String client(int serial, String field)
    {
        return get("client." + serial + "." + field);
    }

    synchronized void setClient(int serial, String field, String value)
    {
        put("client." + serial + "." + field, value);
    }

    synchronized int addConnector(int clientSerial, int service, String user)
    {
        int serial = nextId("next.connector", FIRST_CONNECTOR);
        put("connector." + serial + ".client", String.valueOf(clientSerial));
        put("connector." + serial + ".service", String.valueOf(service));
        put("connector." + serial + ".user", user == null ? "" : user);
        return serial;
    }

    /** The value of a connector's field, or null if the connector does not belong to the client. */
    synchronized String connector(int serial, int clientSerial, String field)
    {
        if (!String.valueOf(clientSerial).equals(get("connector." + serial + ".client")))
            return null;
        return get("connector." + serial + "." + field);
    }

    synchronized void setConnector(int serial, String field, String value)
    {
        if (value == null)
        {
            state.remove("connector." + serial + "." + field);
            save();
        }
        else
            put("connector." + serial + "." + field, value);
    }

    // ---- state file ----

    private String get(String name)
    {
        return state.getProperty(name);
    }

    private void put(String name, String value)
    {
        state.put(name, value);
        save();
    }

    private int nextId(String counter, int first)
    {
        String v = get(counter);
        int id = v == null ? first : Integer.parseInt(v);
        put(counter, String.valueOf(id + 1));
        return id;
    }

    private void save()
    {
        try
        {
            if (stateFile.getParentFile() != null)
                stateFile.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(stateFile);
            state.store(out, "relay stand-in state");
            out.close();
        }
        catch (IOException e)
        {
            System.err.println("relay: cannot save " + stateFile + ": " + e);
        }
    }

    private static void load(Properties p, File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        try
        {
            p.load(in);
        }
        finally
        {
            in.close();
        }
    }

    static String hex(byte[] b)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++)
            s.append(Integer.toHexString(0x100 | (b[i] & 0xFF)).substring(1));
        return s.toString();
    }

    static byte[] unhex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ---- the program ----

    private static String[] arguments;

    /** The project's log classes are Canvases, so the relay runs inside a headless MicroEmulator device. */
    public static void main(String[] args)
    {
        arguments = args;
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", Host.class.getName() });
    }

    /** The MIDlet the headless device runs: it starts the relay. */
    public static class Host extends MIDlet
    {
        protected void startApp()
        {
            try
            {
                int port = arguments.length > 0 ? Integer.parseInt(arguments[0]) : 7700;
                File providers = new File(arguments.length > 1 ? arguments[1] : "stubs/relay/providers.properties");
                File state = new File(arguments.length > 2 ? arguments[2] : "target/relay-state.properties");
                RelayServer relay = new RelayServer(port, providers, state);
                System.out.println("relay: listening on 127.0.0.1:" + relay.getPort());
                new Thread(relay, "relay").start();
                MsisdnValidation.start(relay, Integer.getInteger("sms.centrePort", 15000).intValue(),
                        Integer.getInteger("validation.port", 8080).intValue());
            }
            catch (IOException e)
            {
                System.err.println("relay: " + e);
                System.exit(1);
            }
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }
}
