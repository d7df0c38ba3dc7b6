package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Very bare-bones map implementation.
 */
public final class SimpleMap {

    /**
     * Hashtable rejects null keys and values with a NullPointerException.
     */
    private Hashtable map;

    /**
     * Constructor (empty).
     */
    public SimpleMap() {
        this.map = new Hashtable();
    }

    /**
     * Gets the value object referenced by a key
     */
    public final Object get(Object key) {
        return this.map.get(key);
    }

    /**
     * Puts a value object with a key into the map
     */
    public final Object put(Object key, Object val) {
        return this.map.put(key, val);
    }

    /**
     * Removes some object from the map.
     */
    public final Object remove(Object key) {
        return this.map.remove(key);
    }

    /**
     * Tells the current size of the map (number of values).
     */
    public final int size() {
        return this.map.size();
    }

    /**
     * Returns a new list built from the current values. Later changes to it or to the map do not
     * affect each other.
     */
    public final ItemCollection values() {
        ItemCollection c = new ObjectList();
        for (Enumeration e = this.map.elements(); e.hasMoreElements();) {
            c.add(e.nextElement());
        }
        return c;
    }
}
