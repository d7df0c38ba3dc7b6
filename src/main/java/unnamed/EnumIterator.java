/*
 * Adapts a java.util.Enumeration to ElementIterator by forwarding hasMore and next to it.
 */
package unnamed;

import java.util.Enumeration;

public final class EnumIterator implements ElementIterator
{
	private Enumeration enumeration;

	public EnumIterator(Enumeration en)
	{
	enumeration = en;
	}

	public final boolean hasMore()
	{
	return enumeration.hasMoreElements();
	}

	public final Object next()
	{
	return enumeration.nextElement();
	}

}
