package unnamed;

/**
 * Source of an object that a peer downloads in chunks through a ChunkTransferSession: the total
 * size, the data, and the release of the resources once the peer is done.
 */
public interface DataProvider {

    TagConstant fetchInfo(Object objectId, int[] totalSize, Object[] moreData);

    TagConstant fetchData(Object objectId, int offset, int size, byte[][] chunk, int[] totalSize, boolean[] lastChunk);

    TagConstant release(Object objectId);
}
