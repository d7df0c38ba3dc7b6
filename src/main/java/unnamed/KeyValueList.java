/*
 * Maps keys to values in insertion order using two parallel arrays that are searched linearly,
 * with keys compared by equals. Entry i is keys[i] and values[i] for each i below size. Removal
 * shifts later entries left, and a new key is appended, doubling both arrays when they are full.
 * deepClone and copy build independent copies of the value types they recognize.
 */
package unnamed;

import java.util.Date;

/**
 * Insertion-ordered key/value list backed by parallel arrays.
 */
public final class KeyValueList
{
	private static LogCanvas log = LogCanvas.getInstance();
	public Object[] keys;
	public Object[] values;
	public int size;

	public KeyValueList()
	{
		this(10);
	}

	public KeyValueList(int capacity)
	{
		// Capacity is never below 10, which also keeps the doubling in putInternal from starting
		// at 0.
		if (capacity < 10)
		{
			capacity = 10;
		}
		keys = new Object[capacity];
		values = new Object[capacity];
		size = 0;
	}

	public KeyValueList(KeyValueList mapToClone)
	{
		// Copies the entries into a new list but shares the key and value objects with the source.
		this(mapToClone.size);
		putAll(mapToClone);
	}

	public final boolean isEmpty()
	{
		return (size == 0);
	}

	public final String toString()
	{
		StringBuffer retval = new StringBuffer();
		retval.append('{');
		for (int i = 0; i < size; i++)
		{
			if (i != 0)
			{
				retval.append(", ");
			}
			retval.append(String.valueOf(keys[i]));
			retval.append('=');
			Object value = values[i];

			// String values are quoted, for example {a="x", b=5}.
			if (value instanceof String)
			{
				retval.append('"');
				retval.append((String) value);
				retval.append('"');
			}
			else
			{
				retval.append(String.valueOf(value));
			}

		}
		retval.append('}');
		return retval.toString();
	}

	public final Object getKey(int index)
	{
		return keys[index];
	}

	public final Object getValue(int index)
	{
		return values[index];
	}

	public final Object removeAt(int index)
	{
		Object oldval = values[index];
		// For example, with size 5 and index 1, three entries move left and size becomes 4; the
		// freed last slot is cleared so it holds no stale reference.
		int shiftLength = size - index - 1;
		if (shiftLength > 0)
		{
			// System.arraycopy handles the overlapping source and target ranges correctly.
			System.arraycopy(keys, index + 1, keys, index, shiftLength);
			System.arraycopy(values, index + 1, values, index, shiftLength);
		}
		--size;
		keys[size] = null; // remove extra copy
		values[size] = null; // remove extra copy
		return oldval;
	}

	public final Object get(Object key)
	{
		int index = indexOf(key);
		if (index == -1)
		{
			return null;
		}
		return values[index];
	}

	public final Object put(Object key, Object value)
	{
		return putInternal(key, value, false);
	}

	private Object putInternal(Object key, Object value, boolean addFlag)
	{
		Object oldvalue = null;
		// Null keys are rejected here, while indexOf treats null as absent, so get(null) and
		// remove(null) give null.
		if (key == null)
		{
			throw new NullPointerException();
		}
		int index = indexOf(key);
		if (index != -1)
		{
			oldvalue = values[index];
			if (addFlag)
			{// add=true
				if ((oldvalue != null) && oldvalue instanceof ObjectList)
				{
					((ObjectList) oldvalue).add(value);
				}
				else
				{
					ObjectList valuelist = new ObjectList();
					valuelist.add(oldvalue);
					valuelist.add(value);
					values[index] = valuelist;
				}
			}
			else
			{
				values[index] = value;
			}
		}
		else
		{
			if (size == keys.length)
			{
				// For example, a full list of 10 grows to 20.
				int newCapacity = size * 2;
				Object[] keyArrayNew = new Object[newCapacity];
				System.arraycopy(keys, 0, keyArrayNew, 0, size);
				keys = keyArrayNew;
				Object[] valuesArrayNew = new Object[newCapacity];
				System.arraycopy(values, 0, valuesArrayNew, 0, size);
				values = valuesArrayNew;
			}
			keys[size] = key;
			values[size] = value;
			++size;
		}
		// Gives the replaced value, or null for a new key.
		return oldvalue;
	}

	private void putAll(KeyValueList mapToAdd)
	{
		for (int i = 0, max = mapToAdd.size; i < max; i++)
		{
			put(mapToAdd.getKey(i), mapToAdd.getValue(i));
		}
	}

	public final Object remove(Object key)
	{
		int index = indexOf(key);
		if (index == -1)
		{
			return null;
		}
		return removeAt(index);
	}

	public final boolean containsKey(Object key)
	{
		int i = indexOf(key);
		return (i != -1);
	}

	public final ObjectList keyList()
	{
		ObjectList result = new ObjectList();
		for (int i = 0; i < size; ++i)
		{
			result.add(keys[i]);
		}
		return result;
	}

	private KeyValueList copy()
	{
		KeyValueList retval = new KeyValueList(size);
		for (int i = 0; i < size; i++)
		{
			Object key = getKey(i);
			if (!(key instanceof String))
			{
				deepClone(key);
			}
			Object originalValue = getValue(i);
			// Null, String, Integer and Boolean values are shared; others are deep-cloned.
			Object valueClone =
				((originalValue == null) || (originalValue instanceof String)
						|| (originalValue instanceof Integer) || (originalValue instanceof Boolean) ? originalValue
						: deepClone(originalValue));
			retval.put(key, valueClone);
		}
		return retval;
	}

	public static Object deepClone(Object original)
	{
		Object retval;
		if ((original == null) || (original instanceof String)
				|| (original instanceof Boolean) || (original instanceof Integer))
		{
			retval = original;
		}
		else
		{
			// Lists are copied element by element through deepClone, so nested structures are
			// copied at every level.
			if (original instanceof ObjectList)
			{
				ObjectList originalList = (ObjectList) original;
				int length = originalList.size();
				ItemCollection resultList = new ObjectList(length);
				for (int i = 0; i < length; i++)
				{
					resultList.add(deepClone(originalList.get(i)));
				}
				retval = resultList;
			}
			else if (original instanceof KeyValueList)
			{
				// Nested maps go through copy, which treats their values the same way.
				retval = ((KeyValueList) original).copy();
			}
			else if (original instanceof IntObjectMap)
			{
				retval = ((IntObjectMap) original).deepCopy();
			}
			else if (original instanceof byte[])
			{
				byte[] originalBytes = (byte[]) original;
				byte[] resultLength = new byte[originalBytes.length];
				System
					.arraycopy(originalBytes, 0, resultLength, 0, originalBytes.length);
				return resultLength;
			}
			else if (original instanceof Date)
			{
				Date originalDate = (Date) original;
				retval = new Date(originalDate.getTime());
			}
			else if (original instanceof ClientException)
			{
				// Builds a new exception with the same code, result, description and cause; the
				// cause object is shared.
				ClientException originalException = (ClientException) original;
				retval =
					new ClientException(originalException.code, originalException.result,
							originalException.description, originalException.cause);
			}
			else if (original instanceof Throwable)
			{
				// Other throwables and boxed primitives are returned as they are.
				retval = original;// don't know how to copy throwable
			}
			else if ((original instanceof Short) || (original instanceof Byte)
					|| (original instanceof Long) || (original instanceof Character)
					|| (original instanceof Double) || (original instanceof Float))
			{
				retval = original; // immutable. 
			}
			else
			{
				// Unrecognized types are logged with a stack trace and give null.
				log.errorWithCause(
						"deepClone not supported for: " + original.getClass().getName(),
						new Throwable());
				retval = null;
			}
		}
		return retval;
	}

	private int indexOf(Object key)
	{
		if (key == null)
		{
			return -1;
		}
		// Linear scan, so lookup cost grows with size.
		for (int i = 0; i < size; i++)
		{
			if (key.equals(keys[i]))
			{
				return i;
			}
		}
		return -1;
	}

}
