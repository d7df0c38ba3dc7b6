package unnamed;

import java.util.Vector;

/**
 * Ordered list backed by a Vector. Duplicates are allowed; lookups use equals.
 */
public class ObjectList implements ItemCollection
{

	private Vector items;

	public ObjectList()
	{
		items = new Vector();
	}

	public ObjectList(int capacity)
	{
		items = new Vector(capacity);
	}

	public boolean add(Object obj)
	{
		items.addElement(obj);
		return true;
	}

	public Object get(int index)
	{
		return items.elementAt(index);
	}

	/**
	 * Replaces the element at index.
	 */
	public void set(int index, Object obj)
	{
		items.setElementAt(obj, index);
	}

	/**
	 * Inserts before index.
	 */
	public void insertAt(int index, Object obj)
	{
		items.insertElementAt(obj, index);
	}

	/**
	 * Removes the element at index and returns it.
	 */
	public Object removeAt(int index)
	{
		Object obj = items.elementAt(index);
		items.removeElementAt(index);
		return obj;
	}

	public boolean remove(Object obj)
	{
		return items.removeElement(obj);
	}

	public boolean contains(Object obj)
	{
		return items.contains(obj);
	}

	public void clear()
	{
		items.removeAllElements();
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	public int size()
	{
		return items.size();
	}

	public ElementIterator iterator()
	{
		return new EnumIterator(items.elements());
	}

	public Object[] toArray()
	{
		Object[] arr = new Object[items.size()];
		items.copyInto(arr);
		return arr;
	}

	/**
	 * A new list holding the elements from (inclusive) to (exclusive).
	 */
	public ObjectList subList(int from, int to)
	{
		ObjectList list = new ObjectList(to - from);
		for (int i = from; i < to; i++)
		{
			list.add(items.elementAt(i));
		}
		return list;
	}

	public String toString()
	{
		return items.toString();
	}

}
