/*
 * Receives connection, send, receive, disconnect and error notifications from a transport.
 */
package unnamed;

public interface TransportCallback
{
    void onConnect();

    void onPacketSent(ClientException error);

    void onDataReceived(int code, byte[] data, boolean flag);

    void onPacketReceived(ClientException error);

    void onDisconnect();

    void onError();
}
