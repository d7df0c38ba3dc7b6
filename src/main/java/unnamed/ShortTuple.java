/*
 * Holds twelve public, mutable short fields with no checks and no derived values; the
 * twelve-argument constructor copies its arguments in order, so argument n ends up in valueN, and
 * callers may change any field afterwards.
 */
package unnamed;

/**
 * Twelve shorts that go on the wire together (Marshaller tag 13). The one-value form leaves the
 * other eleven at zero.
 */
public final class ShortTuple {

    public short value1;
    public short value2;
    public short value3;
    public short value4;
    public short value5;
    public short value6;
    public short value7;
    public short value8;
    public short value9;
    public short value10;
    public short value11;
    public short value12;

    public ShortTuple(short value1) {
        this.value1 = value1;
    }

    /**
     * Argument order is field order, and since all twelve parameters share the type short,
     * swapping two arguments silently swaps the fields without the compiler noticing.
     */
    public ShortTuple(short value1, short value2, short value3, short value4, short value5, short value6,
            short value7, short value8, short value9, short value10, short value11, short value12) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.value11 = value11;
        this.value12 = value12;
    }
}
