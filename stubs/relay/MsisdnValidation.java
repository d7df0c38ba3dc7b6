package relay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Codec;
import unnamed.CompositeId;

/**
 * Part of the relay stand-in (see RelayServer): the two ends of the phone-number (MSISDN) validation.
 * The validation code is the client's own encoding of its relay address (Z7Socrates.createValidationCode:
 * a random mask byte, then the 8 address bytes XORed with it, as Codec text); this class decodes it.
 * - As SMS centre: the SMS stand-in (org.microemu.cldc.sms.Connection) sends every SMS without a port
 *   to 127.0.0.1:sms.centrePort. A text "keyword code" whose code is a registered client's address
 *   marks that client's number as validated (state "client.N.validated").
 * - Over HTTP on 127.0.0.1 (the brand's general.msisdn_validation_url): GET ...?code=C[&msisdn=M] answers
 *   the client's phone number: M, which is then kept for the client, else the number kept earlier or
 *   the one its profile gave, else the number the network reports for a client that sends none
 *   ("validation.msisdn" in relay.properties, as an operator's gateway adds it). Anything else gets a
 *   line starting with "Error".
 */
final class MsisdnValidation implements Runnable, HttpHandler
{
    private final RelayServer relay;
    private DatagramSocket centre;
    private HttpServer http;

    private MsisdnValidation(RelayServer relay)
    {
        this.relay = relay;
    }

    /**
     * Starts the SMS centre on a UDP port and the HTTP end on a TCP port of 127.0.0.1 (a port below 0
     * leaves that end out, 0 picks a free one). A port that is taken is reported and left out.
     */
    static MsisdnValidation start(RelayServer relay, int smsPort, int httpPort)
    {
        final MsisdnValidation v = new MsisdnValidation(relay);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try
        {
            if (smsPort >= 0)
            {
                v.centre = new DatagramSocket(smsPort, loopback);
                Thread t = new Thread(v, "relay-sms-centre");
                t.setDaemon(true);
                t.start();
            }
        }
        catch (IOException e)
        {
            System.err.println("relay: no SMS centre on port " + smsPort + ": " + e);
        }
        try
        {
            if (httpPort >= 0)
            {
                v.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
                v.http.createContext("/", v);
                // the server's dispatcher thread takes the daemon state of the thread that starts it
                Thread t = new Thread()
                {
                    public void run()
                    {
                        v.http.start();
                    }
                };
                t.setDaemon(true);
                t.start();
                t.join();
            }
        }
        catch (IOException e)
        {
            System.err.println("relay: no MSISDN validation over HTTP on port " + httpPort + ": " + e);
            v.http = null;
        }
        catch (InterruptedException e)
        {
            // started or not, as it went
        }
        return v;
    }

    int httpPort()
    {
        return http == null ? -1 : http.getAddress().getPort();
    }

    int smsPort()
    {
        return centre == null ? -1 : centre.getLocalPort();
    }

    /** The serial of the registered client whose address the code holds, or -1. */
    int client(String code)
    {
        byte[] b;
        try
        {
            b = Codec.transformBytes(code.trim().getBytes("ISO-8859-1"));
        }
        catch (RuntimeException e)
        {
            return -1;
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return -1;
        }
        if (b.length != 9)
            return -1;
        byte[] address = new byte[8];
        for (int i = 0; i < 8; i++)
            address[i] = (byte)(b[i + 1] ^ b[0]);
        CompositeId id = new CompositeId(address, 0);
        if (id.getType() != RelayServer.NETWORK || relay.clientKey(id.serial) == null)
            return -1;
        return id.serial;
    }

    /** The SMS centre: each frame is writeUTF(type), writeUTF(number), then the text in UTF-8. */
    public void run()
    {
        byte[] buf = new byte[65535];
        while (true)
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                centre.receive(packet);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                String type = in.readUTF();
                String number = in.readUTF();
                byte[] payload = new byte[in.available()];
                in.readFully(payload);
                String text = new String(payload, "UTF-8").trim();
                int serial = "text".equals(type) ? client(text.substring(text.lastIndexOf(' ') + 1)) : -1;
                if (serial < 0)
                {
                    System.err.println("relay: SMS to " + number + " is no validation: " + text);
                    continue;
                }
                relay.setClient(serial, "validated", "sms");
                System.out.println("relay: SMS to " + number + " validated the number of client " + serial);
            }
            catch (IOException e)
            {
                if (centre.isClosed())
                    return;
                System.err.println("relay: SMS centre dropped a frame: " + e);
            }
        }
    }

    /** GET with the query "code=C[&msisdn=M]", both as the client writes them (not URL-encoded). */
    public void handle(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        String code = null;
        String msisdn = null;
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
            String value = eq < 0 ? "" : pairs[i].substring(eq + 1);
            if (name.equals("code"))
                code = value;
            else if (name.equals("msisdn"))
                msisdn = value.trim();
        }
        int serial = code == null ? -1 : client(code);
        String answer;
        if (serial < 0)
            answer = "Error: no client with this code";
        else
        {
            if (msisdn != null && msisdn.length() > 0)
                relay.setClient(serial, "msisdn", msisdn);
            answer = number(serial);
            if (answer == null)
                answer = SettingsService.settings(relay).getProperty("validation.msisdn", "Error: the number of this client is not known");
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The number given over HTTP, else the one of the client's profile ("client.N.trigger" type;port;number). */
    private String number(int serial)
    {
        String n = relay.client(serial, "msisdn");
        if (n != null)
            return n;
        String trigger = relay.client(serial, "trigger");
        int at = trigger == null ? -1 : trigger.lastIndexOf(';');
        n = at < 0 ? "" : trigger.substring(at + 1).trim();
        return n.length() > 0 && trigger.indexOf(';') < at ? n : null;
    }

    void stop()
    {
        if (centre != null)
            centre.close();
        if (http != null)
            http.stop(0);
    }
}
