/*
 * Keeps distinct objects in a Vector. add appends only when no equal element is present and
 * returns false otherwise, and iterator wraps the Vector's enumeration. Membership checks scan the
 * whole Vector.
 */
package unnamed;

import java.util.Vector;

public final class ObjectSet implements ProvisioningService
{

	public Vector items;

	public ObjectSet()
	{
		items = new Vector();
	}

	public final boolean add(Object obj)
	{
		if (items.contains(obj))
		{
			return false;
		}
		items.addElement(obj);
		return true;
	}

	public final void clear()
	{
		items.removeAllElements();
	}

	public final boolean contains(Object obj)
	{
		return items.contains(obj);
	}

	public final boolean isEmpty()
	{
		return (items == null) || (items.size() == 0);
	}

	public final ElementIterator iterator()
	{
		return new EnumIterator(items.elements());
	}

	public final boolean remove(Object obj)
	{
		return items.removeElement(obj);
	}

	public final int size()
	{
		return items.size();
	}

}
