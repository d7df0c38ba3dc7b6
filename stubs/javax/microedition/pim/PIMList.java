// Stand-in for JSR-75 javax.microedition.pim.PIMList (the members the client calls).
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);

    void close() throws PIMException;
}
