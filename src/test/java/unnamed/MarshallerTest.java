/*
 * Checks that Marshaller.serialize and Marshaller.deserialize carry an IntObjectMap through bytes
 * and back, with a value of a different type under each key from 0 to 15. The read-back map is
 * queried through its typed getters (getBoolean, getShort, getInt, getString, getDate, getBytes,
 * getMap, getIdentifier, getObjectList), so the same map class is checked on both the writing and
 * the reading side.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class MarshallerTest {

    /** A field map holding a value of every wire tag, written and read back. */
    @Test
    public void fieldMapWithEveryTagRoundTrips() throws Exception {
        // The host setup comes first, before any Marshaller call.
        HostFixture.midlet();
        ObjectList list = new ObjectList();
        list.add(new Short((short) 32));
        list.add(new Short((short) 64));
        KeyValueList map = new KeyValueList();
        map.put("15 1X0", new Integer(7));
        IntObjectMap inner = new IntObjectMap();
        inner.put(10, new Short((short) 3));
        // The exception carries a nested cause, so the read-back checks that code, result,
        // description and the cause's code all survive, not only the outer exception.
        ClientException error = new ClientException(StatusCode.codeHundredFour, TagConstant.category1Sub7,
                "nack reason code: 49", new ClientException(StatusCode.codeHundred));

        IntObjectMap fields = new IntObjectMap();
        fields.put(0, null);
        fields.put(1, Boolean.TRUE);
        fields.put(2, Boolean.FALSE);
        fields.put(3, new Short((short) -2));
        fields.put(4, new Integer(0x12345678));
        fields.put(5, new Long(-5000000000L));
        fields.put(6, "Grüße \u20ac");
        fields.put(7, new Date(1766000000000L));
        fields.put(8, new byte[] { 0, 1, (byte) 0xff });
        fields.put(9, list);
        fields.put(10, map);
        fields.put(11, inner);
        fields.put(12, error);
        // A twelve-value tuple; only values 1, 8 and 12 (60, 10 and 180) are read back below.
        fields.put(13, new ShortTuple((short) 60, (short) 3, (short) 0, (short) 5, (short) 2, (short) 120,
                (short) 0, (short) 10, (short) 0, (short) 5, (short) 3, (short) 180));
        fields.put(14, new CompositeId(15, 7, (byte) 3));
        // A tuple built from one value: after the round trip value1 is 60 and value12 is 0, so the
        // values not given come back as zero.
        fields.put(15, new ShortTuple((short) 60));

        IntObjectMap back = (IntObjectMap) Marshaller.deserialize(Marshaller.serialize(fields));

        assertEquals(fields.size, back.size);
        assertNull(back.get(0));
        assertTrue(back.getBoolean(1, false));
        assertFalse(back.getBoolean(2, true));
        assertEquals(-2, back.getShort(3, (short) 0));
        assertEquals(0x12345678, back.getInt(4, 0));
        // The long is compared as a boxed Long through get, since -5000000000 does not fit in an
        // int.
        assertEquals(new Long(-5000000000L), back.get(5));
        assertEquals("Grüße \u20ac", back.getString(6));
        assertEquals(1766000000000L, back.getDate(7).getTime());
        assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, back.getBytes(8));
        ObjectList listBack = back.getObjectList(9);
        assertEquals(2, listBack.size());
        assertEquals(new Short((short) 64), listBack.get(1));
        assertEquals(new Integer(7), ((KeyValueList) back.get(10)).get("15 1X0"));
        assertEquals(3, back.getMap(11).getShort(10, (short) 0));
        ClientException errorBack = back.getIdentifier(12);
        assertEquals(StatusCode.codeHundredFour, errorBack.code);
        assertEquals(TagConstant.category1Sub7.value, errorBack.result.value);
        assertEquals("nack reason code: 49", errorBack.description);
        assertEquals(StatusCode.codeHundred, errorBack.cause.code);
        ShortTuple tuple = (ShortTuple) back.get(13);
        assertEquals(60, tuple.value1);
        assertEquals(10, tuple.value8);
        assertEquals(180, tuple.value12);
        // The CompositeId is checked by equals against a freshly built one made from the same
        // three arguments.
        assertEquals(new CompositeId(15, 7, (byte) 3), back.get(14));
        ShortTuple single = (ShortTuple) back.get(15);
        assertEquals(60, single.value1);
        assertEquals(0, single.value12);
    }
}
