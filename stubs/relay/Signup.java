package relay;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;

import unnamed.ClientException;
import unnamed.IntObjectMap;
import unnamed.MailAddress;
import unnamed.MailItem;
import unnamed.StatusCode;

/**
 * Part of the relay stand-in (see RelayServer): the two provisioning requests of the other ways in.
 * Content 2 cmd 15 sends a sign-up mail through the mail server (MailOutbox) to the address the client
 * gives (the providers file's "signup" line names the server line whose SMTP server sends it, and the
 * sender); content 2 cmd 23 checks a corporate (Outlook Web Access) address and answers it in full (key 24).
 */
final class Signup
{
    private Signup()
    {
    }

    /** The reply 2/16 to a sign-up request for an address: empty when the mail went out, else key 1. */
    static IntObjectMap sendMail(RelayServer relay, String address)
    {
        String[] setting = relay.signup == null ? null : relay.signup.split(";");
        String[] server = setting == null ? null : relay.server(Integer.parseInt(setting[0].trim()));
        if (server == null)
            return error(StatusCode.codeHundred, "no mail server for sign-up mails");
        MailItem mail = new MailItem();
        mail.setRecipient(0, new MailAddress(0, address == null ? "" : address, "", 0));
        mail.setSubject("Sign up for e-mail on your phone");
        mail.setBody("You asked to get the e-mail of " + address + " on your phone.\n\n"
                + "On the phone, choose to sign in with an account you have, and sign in with the user name\n"
                + "and password of this mailbox.\n");
        if (!MailOutbox.send(server, null, null, setting.length > 1 ? setting[1].trim() : "signup@localhost", mail, new Hashtable()))
            return error(StatusCode.codeHundred, "the sign-up mail to " + address + " was not sent");
        return new IntObjectMap();
    }

    /**
     * The reply 2/24 to a URL check: the address in full (scheme, host, and the OWA path when none is
     * given) once its host is known, else key 1.
     */
    static IntObjectMap checkUrl(String text)
    {
        text = text == null ? "" : text.trim();
        if (text.indexOf("://") < 0)
            text = "https://" + text;
        try
        {
            URL url = new URL(text);
            if (url.getHost().length() == 0)
                return error(StatusCode.codeHundredOne, "no host in " + text);
            InetAddress.getByName(url.getHost());
            String path = url.getPath();
            if (path.length() == 0 || path.equals("/"))
                path = "/owa";
            IntObjectMap reply = new IntObjectMap();
            reply.put(24, new URL(url.getProtocol(), url.getHost(), url.getPort(), path).toString());
            return reply;
        }
        catch (MalformedURLException e)
        {
            return error(StatusCode.codeHundredOne, "not an address: " + text);
        }
        catch (UnknownHostException e)
        {
            return error(StatusCode.codeHundredOne, "unknown host: " + e.getMessage());
        }
    }

    private static IntObjectMap error(StatusCode code, String text)
    {
        IntObjectMap m = new IntObjectMap();
        m.put(1, new ClientException(code, text));
        return m;
    }
}
