package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The chunk-transfer content (254) of one account: it hands each request and response from the
 * account's peer to the transfer session of the service the message names, and creates those
 * sessions, one per service, bound to the peer.
 */
public final class PingService implements StreamHandler {

    private final PacketProtocol bus;
    private final byte channel;
    private CompositeId peer;
    /** Transfer sessions by service id (Short). */
    private final Hashtable sessions = new Hashtable();
    private final LogCanvas log = LogCanvas.getShared();

    public PingService(PacketProtocol bus, byte channel, CompositeId peer) {
        this.bus = bus;
        this.channel = channel;
        this.peer = peer;
    }

    /**
     * The transfer session of serviceId, created on first use with the given channel and peer.
     */
    public final synchronized ResponseListener createListener(short serviceId, byte channel, CompositeId peer) {
        Short key = new Short(serviceId);
        DefaultTransferSession session = (DefaultTransferSession) sessions.get(key);
        if (session == null) {
            session = new DefaultTransferSession(serviceId, bus, channel, peer);
            sessions.put(key, session);
        }
        return session;
    }

    /**
     * Points this service and all its sessions at a new peer address.
     */
    public final synchronized void setTarget(CompositeId peer) {
        this.peer = peer;
        java.util.Enumeration e = sessions.elements();
        while (e.hasMoreElements()) {
            ((DefaultTransferSession) e.nextElement()).setPeer(peer);
        }
    }

    private IntObjectMap read(InputStream in) {
        try {
            return (IntObjectMap) Marshaller.deserialize(in);
        } catch (IOException e) {
            log.errorWithCause("Failed to read chunk transfer message", e);
            return null;
        }
    }

    private ChunkTransferSession sessionOf(IntObjectMap map) {
        Object serviceId = map.get(1);
        if (!(serviceId instanceof Short)) {
            return null;
        }
        short id = ((Short) serviceId).shortValue();
        return (ChunkTransferSession) createListener(id, channel, peer);
    }

    /**
     * A request from the peer (download or upload of an object it offers or wants).
     */
    public final TagConstant handleStore(Object token, TransportHeader header, short content, short command, InputStream in) {
        IntObjectMap map = read(in);
        if (map == null) {
            return TagConstant.category2Sub4;
        }
        ChunkTransferSession session = sessionOf(map);
        if (session == null) {
            log.warn("Chunk transfer request without a service id");
            return TagConstant.category1Sub2;
        }
        return session.processRequest(header.source, channel, token, command, map);
    }

    /**
     * A response to a chunk request: the token is the request map the session sent as cookie.
     */
    public final TagConstant handleUpdate(Object token, TransportHeader header, short content, short command, InputStream in) {
        IntObjectMap map = read(in);
        if (map == null) {
            return TagConstant.category2Sub4;
        }
        ChunkTransferSession session = sessionOf(map);
        if (session == null && token instanceof IntObjectMap) {
            session = sessionOf((IntObjectMap) token);
        }
        if (session == null) {
            log.warn("Chunk transfer response without a service id");
            return TagConstant.category1Sub2;
        }
        return session.process(token, command, map);
    }

    public final TagConstant handleFetch(Object token, TransportHeader header, short content, short command, InputStream in) {
        return TagConstant.zeroValue;
    }
}
