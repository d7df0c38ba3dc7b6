package unnamed;

/**
 * A ChunkTransferSession bound to one peer: the ResponseListener through which attachments and
 * long message bodies are downloaded and uploaded.
 */
public final class DefaultTransferSession extends ChunkTransferSession implements ResponseListener {

    private CompositeId peer;

    public DefaultTransferSession(short serviceId, PacketProtocol transport, byte channel, CompositeId peer) {
        super(serviceId, transport, channel);
        this.peer = peer;
    }

    public final void setPeer(CompositeId peer) {
        this.peer = peer;
    }

    public final TagConstant sendRequest(Object context, int offset, int size) {
        return sendDownloadChunkRequest(context, peer, offset, size);
    }

    public final TagConstant sendRequestWithData(Object context, int offset, byte[] data, int totalSize, boolean last) {
        return sendUploadChunkRequest(context, peer, offset, data, totalSize, last);
    }

    public final void addObserver(TransportCallback callback) {
        addDownloadListener(callback);
    }

    public final void removeObserver(TransportCallback callback) {
        removeDownloadListener(callback);
    }

    public final void addHandler(AttachmentTransfer transfer) {
        addUploadListener(transfer);
    }

    public final void removeHandler(AttachmentTransfer transfer) {
        removeUploadListener(transfer);
    }
}
