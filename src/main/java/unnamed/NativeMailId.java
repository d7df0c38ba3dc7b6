package unnamed;

/**
 * Identifies a mail by parentFolder and nativeId. localId is carried but ignored by equals and
 * hashCode.
 */
public final
class NativeMailId extends Versioned {
    /**
     * The native id of a mail.
     */
    public int nativeId;
    
    /**
     * The id of the folder the mail belongs to.
     */
    private int parentFolder;

    public int localId;

    /**
     * Create an instance of the NativeMailId class.
     *
     * @param nativeId The native mail id
     * @param parentFolder The native folder id
     */
    public
    NativeMailId (int nativeId, int parentFolder, int localId) {
        this.nativeId = nativeId;
        this.parentFolder = parentFolder;
        this.localId = localId;
    }
    
    /**
     * Return the type of the object.
     *
     * @return Type of the object.
     */
    public final short
    getType () {
        return 101;
    }

    /**
     * Return the hash code for this native mail id.
     *
     * @return The hash code associated with this native mail id.
     */
    public final int
    hashCode () {
        // The low 8 bits of parentFolder fill the top byte and the low 24 bits of nativeId fill
        // the rest. Folder 3 with nativeId 5 gives 0x03000005. Ids in one folder that differ only
        // above bit 23 share a hash, and equals still tells them apart.
        return (parentFolder << 24) | (nativeId & 0x00FFFFFF);
    }

    /**
     * Compare this NativeMailId istance with another object.
     *
     * @param obj Object to be compared with.
     *
     * @return True if the object is equal with this object or false otherwise.
     */
    public final boolean
    equals (Object obj) {
        if (obj instanceof NativeMailId) {
            NativeMailId nobj = (NativeMailId)obj;
            if (nobj.parentFolder == parentFolder && nobj.nativeId == nativeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return a string representation of the native mail id.
     *
     * @return A string with the parent folder id and the native mail id.
     */
    public final String
    toString () {
        StringBuffer sb = new StringBuffer ();
        sb.append ("parent folder = ");
        sb.append (parentFolder);
        sb.append (" mail native id = ");
        sb.append (nativeId);

        return sb.toString ();
    }
}
