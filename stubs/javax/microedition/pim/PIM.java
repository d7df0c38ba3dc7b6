// Stand-in for JSR-75 javax.microedition.pim.PIM, which the host lacks: opens the one contact list,
// the phone book kept in a vCard file (see FileContactList).
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public PIMList openPIMList(int listType, int mode) throws PIMException {
                    if (listType != CONTACT_LIST) {
                        throw new PIMException("list type not supported: " + listType);
                    }
                    return new FileContactList();
                }
            };
        }
        return instance;
    }

    public abstract PIMList openPIMList(int listType, int mode) throws PIMException;
}
