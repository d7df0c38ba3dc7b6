/*
 * Maps int keys to arbitrary objects using two parallel arrays, keys and values, whose first size
 * slots hold the entries in insertion order. Every lookup goes through indexOf, a linear scan, so
 * put, get, remove and containsKey take time proportional to size. put overwrites in place or
 * appends, growing both arrays together by doubling. removeAt shifts later entries left so the
 * used slots stay contiguous. The typed getters wrap get and return a default or null when the
 * stored object has another type, and copy and deepCopy build new maps from the used slots.
 */
package unnamed;

import java.util.Date;

public class IntObjectMap
{
    public IntObjectMap()
    {
        this(10);
    }

    public IntObjectMap(int capacity)
    {
        // Capacities below 10 are raised to 10, so the constructors never create empty arrays and
        // the doubling in put always makes room for at least one more entry.
        if(capacity < 10)
            capacity = 10;
        keys = new int[capacity];
        values = new Object[capacity];
        size = 0;
    }

    public IntObjectMap(IntObjectMap other)
    {
        // Sizing from other.size leaves no spare slot when that size is 10 or more, so the next
        // new key grows the arrays; a null source gives an empty map.
        this(other == null ? 10 : other.size);
        if(other != null)
            putAll(other);
    }

    public final void clear()
    {
        // Only values are nulled so the objects can be collected; stale keys past size stay in
        // place but are never read, since indexOf scans only below size.
        for(int i = 0; i < size; i++)
            values[i] = null;

        size = 0;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append('{');
        for(int i = 0; i < size; i++)
        {
            if(i != 0)
                buffer.append(", ");
            buffer.append(Integer.toString(keys[i]));
            buffer.append('=');
            Object value;
            // String values are quoted while everything else, null included, goes through
            // String.valueOf, so a map holding 1 to "a" and 2 to an Integer 5 prints {1="a", 2=5}.
            if((value = values[i]) instanceof String)
            {
                buffer.append('"');
                buffer.append((String)value);
                buffer.append('"');
            } else
            {
                buffer.append(String.valueOf(value));
            }
        }

        buffer.append('}');
        return buffer.toString();
    }

    public final Object copy()
    {
        // A shallow copy: array slots are copied by reference, so both maps share the same value
        // objects, and IntObjectMap(size) guarantees the target arrays are at least size long.
        IntObjectMap result = new IntObjectMap(size);
        System.arraycopy(keys, 0, result.keys, 0, size);
        System.arraycopy(values, 0, result.values, 0, size);
        result.size = size;
        return result;
    }

    /**
     * index is a slot position from 0 to size minus 1; positions at or past size hold no entry
     * even when the array is longer.
     */
    public final int getKey(int index)
    {
        return keys[index];
    }

    public final Object getValue(int index)
    {
        return values[index];
    }

    /**
     * The caller must pass an index below size. Later entries slide one slot left so order is
     * kept: for size 4 and index 1, tail is 2, slots 2 and 3 move to 1 and 2, and size becomes 3.
     */
    public final Object removeAt(int index)
    {
        Object removed = null;
        removed = values[index];
        int tail;
        if((tail = size - index - 1) > 0)
        {
            System.arraycopy(keys, index + 1, keys, index, tail);
            System.arraycopy(values, index + 1, values, index, tail);
        }
        size--;
        // The vacated last slot is cleared so the moved or removed reference is not kept alive by
        // the array.
        keys[size] = 0;
        values[size] = null;
        return removed;
    }

    /**
     * A null result means either that the key is absent or that it maps to null; containsKey tells
     * the two apart.
     */
    public final Object get(int key)
    {
        int index;
        if((index = indexOf(key)) == -1)
            return null;
        else
            return values[index];
    }

    public final boolean getBoolean(int key, boolean defaultValue)
    {
        Object value;
        if(!((value = get(key)) instanceof Boolean))
            return defaultValue;
        else
            return ((Boolean)value).booleanValue();
    }

    /**
     * Integer, Short and Byte values are widened to int; any other type, or a missing key, yields
     * defaultValue, so a stored Long returns the default rather than a truncated number.
     */
    public final int getInt(int key, int defaultValue)
    {
        Object value;
        if((value = get(key)) instanceof Integer)
            return ((Integer)value).intValue();
        if(value instanceof Short)
            return ((Short)value).shortValue();
        if(value instanceof Byte)
            return ((Byte)value).byteValue();
        else
            return defaultValue;
    }

    /**
     * Only Short and Byte are accepted, since an Integer might not fit; anything else, or a
     * missing key, gives defaultValue.
     */
    public final short getShort(int key, short defaultValue)
    {
        Object value;
        if((value = get(key)) instanceof Short)
            return ((Short)value).shortValue();
        if(value instanceof Byte)
            return ((Byte)value).byteValue();
        else
            return defaultValue;
    }

    public final String getString(int key, String defaultValue)
    {
        Object value;
        if(!((value = get(key)) instanceof String))
            return defaultValue;
        else
            return (String)value;
    }

    public final String getString(int key)
    {
        return getString(key, null);
    }

    public final Date getDate(int key)
    {
        Object value;
        if(!((value = get(key)) instanceof Date))
            return null;
        else
            return (Date)value;
    }

    public final byte[] getBytes(int key)
    {
        Object value;
        if(!((value = get(key)) instanceof byte[]))
            return null;
        else
            return (byte[])(byte[])value;
    }

    public final ObjectList getObjectList(int key)
    {
        Object value;
        if(!((value = get(key)) instanceof ObjectList))
            return null;
        else
            return (ObjectList)value;
    }

    public final IntObjectMap getMap(int key)
    {
        Object value;
        if(!((value = get(key)) instanceof IntObjectMap))
            return null;
        else
            return (IntObjectMap)value;
    }

    public final ClientException getIdentifier(int key)
    {
        Object value;
        if(!((value = get(key)) instanceof ClientException))
            return null;
        else
            return (ClientException)value;
    }

    /**
     * Returns the replaced value, or null for a new key, which is also what replacing a stored
     * null returns.
     */
    public final Object put(int key, Object value)
    {
        Object previous = null;
        int index;
        if((index = indexOf(key)) != -1)
        {
            previous = values[index];
            values[index] = value;
        } else
        {
            // When full, both arrays are reallocated at twice the size and the used slots are
            // copied, so a map holding 10 entries grows to 20 slots on the eleventh distinct key.
            if(size == keys.length)
            {
                int newCapacity;
                int newKeys[] = new int[newCapacity = size * 2];
                System.arraycopy(keys, 0, newKeys, 0, size);
                keys = newKeys;
                Object newValues[] = new Object[newCapacity];
                System.arraycopy(values, 0, newValues, 0, size);
                values = newValues;
            }
            keys[size] = key;
            values[size] = value;
            size++;
        }
        return previous;
    }

    /**
     * Entries are inserted in the source's order through put, so keys already present here are
     * overwritten in place and keep their position; other must not be null.
     */
    public final void putAll(IntObjectMap other)
    {
        int count = other.size;
        for(int i = 0; i < count; i++)
            put(other.getKey(i), other.getValue(i));
    }

    public final Object remove(int key)
    {
        int index;
        if((index = indexOf(key)) == -1)
            return null;
        else
            return removeAt(index);
    }

    public final boolean containsKey(int key)
    {
        return indexOf(key) != -1;
    }

    public final int[] getKeys()
    {
        // Returns null rather than an empty array when the map is empty, so callers must check
        // before iterating.
        if(size == 0)
        {
            return null;
        } else
        {
            int result[] = new int[size];
            System.arraycopy(keys, 0, result, 0, size);
            return result;
        }
    }

    /**
     * Only the values are collected, in slot order; the keys are dropped.
     */
    public final ObjectList toList()
    {
        ObjectList list = new ObjectList();
        for(int i = 0; i < size; i++)
            list.add(values[i]);

        return list;
    }

    public final IntObjectMap deepCopy()
    {
        // Entries are inserted through put into a fresh map sized to size, so keys and order are
        // kept; how other types are copied is left to KeyValueList.deepClone.
        IntObjectMap result = new IntObjectMap(size);
        for(int i = 0; i < size; i++)
        {
            Object value;
            // strings, integers and booleans are shared, everything else is cloned
            result.put(getKey(i), (value = getValue(i)) == null || (value instanceof String) || (value instanceof Integer) || (value instanceof Boolean) ? value : KeyValueList.deepClone(value));
        }

        return result;
    }

    /**
     * Returns the first slot holding key, or -1; since put checks indexOf before appending,
     * entries added only through put leave each key in at most one slot.
     */
    public final int indexOf(int key)
    {
        for(int i = 0; i < size; i++)
            if(key == keys[i])
                return i;

        return -1;
    }

    /**
     * Only the first size slots of keys and values hold entries; this class's methods keep both
     * arrays the same length by growing them together.
     */
    public Object values[];
    public int size;
    public int keys[];
}
