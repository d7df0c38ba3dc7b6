/*
 * Declares a collection of objects with add, remove, membership, clearing and iteration through
 * ElementIterator.
 */
package unnamed;

public interface ItemCollection {
    public int size();
    public boolean isEmpty();
    public boolean add(Object element);
    public ElementIterator iterator();
    public boolean remove(Object obj) ;
    public boolean contains(Object obj);
    public void clear();
}
