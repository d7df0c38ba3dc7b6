package relay;

import java.io.IOException;

import unnamed.CompositeId;
import unnamed.IntObjectMap;

/**
 * Part of the relay stand-in (see RelayServer): when the mail server no longer takes the password the
 * relay keeps for an account, the relay forgets it and tells the client "relogin required" (content 4
 * cmd 4 from the account's connector, {51: false}: not a silent login, so the client shows the account's
 * status and asks for the password). The next login at the connector (RelayConnection.login) stores the
 * new password.
 */
final class Relogin
{
    private Relogin()
    {
    }

    /**
     * Checks the stored password of a connector against its mail server; when the server refuses it,
     * sends the relogin to the client's address (its code is the account). True when it did.
     */
    static boolean check(RelayServer relay, RelayConnection connection, int clientSerial, int connector, CompositeId client)
            throws IOException
    {
        String server = relay.connector(connector, clientSerial, "server");
        String password = relay.connector(connector, clientSerial, "password");
        if (server == null || password == null)
            return false;
        String[] line = relay.server(Integer.parseInt(server));
        if (line == null || RelayServer.checkLogin(line, relay.connector(connector, clientSerial, "login"), password) != 1)
            return false;
        required(relay, connection, connector, client);
        return true;
    }

    /** The mail server refused the stored password: forget it and tell the client. */
    static void required(RelayServer relay, RelayConnection connection, int connector, CompositeId client) throws IOException
    {
        relay.setConnector(connector, "password", null);
        IntObjectMap m = new IntObjectMap();
        m.put(51, Boolean.FALSE);
        connection.sendData(new CompositeId(RelayServer.NETWORK, connector, (byte)0), client, 0, (short)0, MailSync.COMPRESSED_ENCRYPTED,
                (short)4, (short)4, m);
    }
}
