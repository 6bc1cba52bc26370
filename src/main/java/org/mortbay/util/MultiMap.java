package org.mortbay.util;

import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**********************************************************
 * MultiMap
 * 
 * A MultiMap is a Map with multiple values for each key. It allows multiple
 * values to be set, added to and removed per key. It can be seen as a
 * collection of named List values.
 * 
 * The MultiMap is particularly suited to HTTP parameter maps and HTTP header
 * maps where multiple values may be received but most often there is only one.
 * 
 * @param <T>
 *            The type of each value
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class MultiMap<T> extends Hashtable<String, LazyList<T>> {
	/**
	 * Constructor.
	 */
	public MultiMap() {
		super();
	}

	// -----------------------------------------------------------------------
	/** Construct. */
	public MultiMap(int size) {
		super(size);
	}

	// -----------------------------------------------------------------------
	/**
	 * Get multiple values.
	 * 
	 * @param name
	 *            The entry key.
	 * @return The list of values, or null if there are none. The list is a
	 *         live view of the MultiMap and thus if the map is modified, so is
	 *         list returned by this call.
	 */
	public Vector<T> getValues(String name) {
		// With nullForEmpty true, a missing key gives null rather than the shared empty vector. A
		// present key's list is switched to a live Vector.
		return LazyList.getList(super.get(name), true);
	}

	// -----------------------------------------------------------------------
	public T getValue(String name, int i) {
		LazyList<T> list = super.get(name);
		// Index 0 on a missing or empty key gives null instead of throwing; any other index still
		// throws.
		if (i == 0 && LazyList.size(list) == 0) {
			return null;
		}
		return LazyList.get(list, i);
	}

	// -----------------------------------------------------------------------
	/**
	 * @param name
	 *            The entry key.
	 * @return The values as a single comma separated String.
	 */
	public String getString(String name) {
		LazyList<T> list = super.get(name);

		switch (LazyList.size(list)) {
		case 0:
			return null;

		case 1:
			T value = LazyList.get(list, 0);
			return value == null ? null : value.toString();

		default:
			// Null elements are skipped and commas go only between written values, so a, null, b
			// gives "a,b".
			StringBuffer values = new StringBuffer(128);
			synchronized (values) {
				for (int i = 0; i < LazyList.size(list); i++) {
					T element = LazyList.get(list, i);
					if (element != null) {
						if (values.length() > 0) {
							values.append(',');
						}
						values.append(element.toString());
					}
				}
				return values.toString();
			}
		}
	}

	// -----------------------------------------------------------------------
	@Override
	public LazyList<T> get(Object name) {
		return super.get(name);
	}

	// -----------------------------------------------------------------------
	@Override
	public LazyList<T> put(String name, LazyList<T> value) {
		return super.put(name, value);
	}

	// -----------------------------------------------------------------------
	/**
	 * Add value to multi valued entry. If the entry is single valued, it is
	 * converted to the first value of a multi valued entry.
	 * 
	 * @param name
	 *            The entry key.
	 * @param value
	 *            The entry value.
	 */
	public void add(String name, T value) {
		LazyList<T> oldList = super.get(name);
		LazyList<T> newList = LazyList.add(oldList, value);
		// LazyList.add returns a different object only when the key had no list, so put is needed
		// only then.
		if (oldList != newList) {
			super.put(name, newList);
		}
	}

	// -----------------------------------------------------------------------
	public void addValues(String name, Vector<T> values) {
		LazyList<T> oldList = super.get(name);
		LazyList<T> newList = LazyList.addCollection(oldList, values);
		// Adding an empty collection to a missing key leaves newList null and equal to oldList, so
		// nothing is stored.
		if (oldList != newList) {
			super.put(name, newList);
		}
	}

	// -----------------------------------------------------------------------
	/** Remove value. */
	public boolean removeValue(String name, T value) {
		LazyList<T> oldList = super.get(name);
		if (oldList != null) {
			int size = LazyList.size(oldList);
			LazyList<T> newList = LazyList.remove(oldList, value);
			// An emptied list comes back as null, so the key is removed to keep empty lists out of
			// the map.
			if (newList == null) {
				super.remove(name);
			}
			// True only if value was among the key's values.
			return LazyList.size(newList) != size;
		}
		return false;
	}
}
