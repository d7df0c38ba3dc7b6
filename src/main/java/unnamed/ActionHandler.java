package unnamed;

/**
 * Receiver of an object that a peer uploads in chunks through a ChunkTransferSession: the total
 * size, the data, and the release of the resources when the peer cancels.
 */
public interface ActionHandler
{
    TagConstant onAccept(Object objectId, int totalSize);
    TagConstant onReject(Object objectId, int offset, byte[] chunk, int totalSize, boolean lastChunk);
    TagConstant onCancel(Object objectId);
} //ActionHandler
