package unnamed;

public interface TransportCallback
{
    void onConnect();

    void onPacketSent(ChunkError error);

    void onDataReceived(int code, byte[] data, boolean flag);

    void onPacketReceived(ChunkError error);

    void onDisconnect();

    void onError();
}
