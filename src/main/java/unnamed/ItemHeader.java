package unnamed;

/**
 * The header fields a new sync item starts with: its folder, its data type (101 = mail), its
 * operation, flags and change count. They sit under the keys and in the types Change reads them,
 * so the map can be read back as a Change.
 */
public final class ItemHeader extends IntObjectMap {

    public void setFolder(short folder) {
        put(ResourceCodes.gammaCode2, new Integer(folder));
    }

    public void setKind(short dataType) {
        put(ResourceCodes.gammaCode4, new Short(dataType));
    }

    public void setSourceType(short operation) {
        put(ResourceCodes.gammaCode3, new Short(operation));
    }

    public void setFlags(short flags) {
        put(ResourceCodes.gammaCode24, new Integer(flags));
    }

    public void setCount(int count) {
        put(ResourceCodes.gammaCode8, new Short((short) count));
    }
}
