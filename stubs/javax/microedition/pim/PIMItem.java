// Stand-in for JSR-75 javax.microedition.pim.PIMItem (the members the client calls).
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    void commit() throws PIMException;
}
