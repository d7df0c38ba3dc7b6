package relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.Codec;
import unnamed.CryptoStreams;
import unnamed.IntObjectMap;
import unnamed.IoTask;
import unnamed.Marshaller;

/**
 * Part of the relay stand-in (see RelayServer): the push trigger that wakes a client which is not
 * connected. The text "//SV<x>//VS", x = the Codec text of
 * Marshaller({0: 0}) encrypted with the client's transport key, goes as an SMS through the SMS
 * stand-in (org.microemu.cldc.sms.Connection) to the port the client registered in its profile
 * (trigger type 2 = SMS). The client's profile sent to 15-1-0 wins over one sent to the connector, as
 * it is the later one (general settings, the account's push switch).
 */
final class Trigger
{
    /** Command 0 of the trigger: connect and sync. */
    private static final int WAKE_UP = 0;

    /**
     * New mail arrived for the connector's account while its client is not connected: sends the
     * trigger if the client asked for SMS triggers. Returns whether one went out.
     */
    static boolean newMail(RelayServer relay, int client, int connector)
    {
        String trigger = relay.client(client, "trigger");
        if (trigger == null)
            trigger = relay.connector(connector, client, "trigger");
        byte[] key = relay.clientKey(client);
        if (trigger == null || key == null)
            return false;
        String[] t = trigger.split(";", -1);
        int port = Integer.parseInt(t[1]);
        if (!"2".equals(t[0]) || port <= 0)
            return false;
        String number = t.length > 2 && t[2].length() > 0 ? t[2] : "0";
        try
        {
            IntObjectMap command = new IntObjectMap();
            command.put(0, new Integer(WAKE_UP));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStream out = CryptoStreams.encryptStream(key, bytes);
            Marshaller.serialize(command, out);
            out.flush();
            if (out instanceof IoTask)
                ((IoTask)out).execute();
            MessageConnection sms = (MessageConnection)Connector.open("sms://" + number + ":" + port);
            try
            {
                TextMessage message = (TextMessage)sms.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText("//SV" + new String(Codec.encode(bytes.toByteArray())) + "//VS");
                sms.send(message);
            }
            finally
            {
                sms.close();
            }
            return true;
        }
        catch (IOException e)
        {
            System.err.println("relay: trigger to client " + client + " not sent: " + e);
            return false;
        }
    }
}
