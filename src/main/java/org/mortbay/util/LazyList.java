package org.mortbay.util;

import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**********************************************************
 * Lazy List.
 * 
 * Helper class to avoid {@link java.util.Vector} construction cost where there is
 * only 0 or 1 item in a list. A single item is held directly; a Vector is only
 * created once a second item is added. An empty list is represented by null.
 * 
 * Null items are ignored when added.
 * 
 * Lazy lists are not multi thread safe.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LazyList<T> implements Iterable<T> {
	/**
	 * Holds the only item while vector is null. Once vector exists it is null, so the two fields
	 * never both hold items.
	 */
	private T justObject;

	/**
	 * Stays null until a second item is added or ensureSize or getList forces vector form.
	 */
	private Vector<T> vector;

	// -----------------------------------------------------------------------
	private LazyList(T justObject) {
		this.justObject = justObject;
	}

	public Iterator<T> iterator() {
		return iterator(this);
	}

	// -----------------------------------------------------------------------
	/**
	 * Add an item to a LazyList
	 * 
	 * @param list
	 *            The list to add to or null if a new list
	 * @param item
	 *            The item to add.
	 */
	public static <T> LazyList<T> add(LazyList<T> list, T item) {
		// Handle null items
		if (item == null) {
			// Null items are dropped, so adding null to a null list leaves it null.
			return list;
		}

		// Handle first item
		if (list == null) {
			return new LazyList<T>(item);
		}

		// Handle list lazy
		if (list.vector == null) {
			// Move the held item into the new vector before appending, so it keeps position 0.
			list.vector = new Vector<T>();
			list.vector.addElement(list.justObject);
			list.justObject = null;
		}

		// Add element
		list.vector.addElement(item);
		return list;
	}

	// -----------------------------------------------------------------------
	/**
	 * Add a collection to a LazyList
	 * 
	 * @param list
	 *            The list to add to or null if a new list
	 * @param collection
	 *            The items to add.
	 */
	public static <T> LazyList<T> addCollection(LazyList<T> list, Vector<T> collection) {
		Iterator<T> i = collection.iterator();
		while (i.hasNext()) {
			// Reassign on each pass, because add returns a new list when list was null.
			list = add(list, i.next());
		}
		return list;
	}

	// -----------------------------------------------------------------------
	public static <T> LazyList<T> addArray(LazyList<T> list, T[] array) {
		for (int i = 0; array != null && i < array.length; i++) {
			list = add(list, array[i]);
		}
		return list;
	}

	// -----------------------------------------------------------------------
	public static <T> LazyList<T> ensureSize(LazyList<T> list, int initialSize) {
		if (list == null) {
			// Yields a non-null list with zero items, unlike add, which never returns one.
			list = new LazyList<T>(null);
			list.vector = new Vector<T>(initialSize);
		} else if (list.vector == null) {
			list.vector = new Vector<T>(initialSize);
			list.vector.addElement(list.justObject);
			list.justObject = null;
		}
		// Only raises capacity; the size does not change.
		list.vector.ensureCapacity(initialSize);
		return list;
	}

	// -----------------------------------------------------------------------
	/**
	 * Remove an item from a LazyList
	 * 
	 * @param list
	 *            The list to remove from
	 * @param item
	 *            The item to remove.
	 */
	public static <T> LazyList<T> remove(LazyList<T> list, T item) {
		if (list == null) {
			return null;
		}

		// Handle single item
		if (list.justObject != null) {
			if (!list.justObject.equals(item)) {
				return list;
			}
			list.justObject = null;
			// Returning null keeps empty lists as null, so callers must store the returned value.
			return null;
		}

		// Handle list
		list.vector.removeElement(item);
		if (list.vector.size() == 0) {
			// The emptied list comes back as null, the same rule as above.
			return null;
		}
		return list;
	}

	// -----------------------------------------------------------------------
	public static <T> LazyList<T> remove(LazyList<T> list, int index) {
		if (list == null) {
			return null;
		}

		// Handle single item
		if (list.justObject != null) {
			list.justObject = null;
			return null;
		}

		// Handle list
		if (list.vector != null) {
			list.vector.removeElementAt(index);
			if (list.vector.size() <= 0) {
				return null;
			}
		}
		return list;
	}

	// -----------------------------------------------------------------------
	public static <T> Vector<T> getList(LazyList<T> list) {
		return getList(list, false);
	}

	// -----------------------------------------------------------------------
	public static <T> Vector<T> getList(LazyList<T> list, boolean nullForEmpty) {
		if (list == null) {
			// The shared EmptyLists vector; callers must not add to it.
			return (nullForEmpty) ? null : (Vector<T>) EmptyLists.EMPTY_VECTOR;
		}

		// Switch to vector form so the returned Vector is live, and later adds to this list show
		// up in it.
		if (list.vector == null) {
			list.vector = new Vector<T>();
			list.vector.addElement(list.justObject);
			list.justObject = null;
		}

		return list.vector;
	}

	// -----------------------------------------------------------------------
	public static <T> int size(LazyList<T> list) {
		if (list == null) {
			return 0;
		}

		if (list.vector != null) {
			return list.vector.size();
		}

		// A non-null list without a vector holds exactly one item.
		return 1;
	}

	// -----------------------------------------------------------------------
	public static <T> T get(LazyList<T> list, int i) {
		if (list == null) {
			throw new IndexOutOfBoundsException();
		}

		if (list.vector != null) {
			// Vector.elementAt throws ArrayIndexOutOfBoundsException for a bad index.
			return list.vector.elementAt(i);
		}

		if (i == 0) {
			return list.justObject;
		}
		throw new IndexOutOfBoundsException();
	}

	// -----------------------------------------------------------------------
	public static <T> boolean contains(LazyList<T> list, T item) {
		if (list == null) {
			return false;
		}

		if (list.vector != null) {
			return list.vector.contains(item);
		}

		// A null item never matches the held object.
		return list.justObject != null && list.justObject.equals(item);
	}

	public static <T> LazyList<T> duplicate(LazyList<T> list) {
		if (list == null) {
			return null;
		}

		@SuppressWarnings("unchecked")
		LazyList<T> copy = new LazyList<T>(null);
		// The new vector holds the same element references, but adding to or removing from one
		// list leaves the other unchanged.
		copy.justObject = list.justObject;

		if (list.vector != null) {
			copy.vector = new Vector<T>();
			for (T item : list.vector) {
				copy.vector.addElement(item);
			}
		}

		return copy;
	}

	/**
	 * Iterator for empty or single object list
	 * 
	 * @param list
	 *            A lazy list
	 * @return Iterator over the list
	 */
	public static <T> Iterator<T> iterator(LazyList<T> list) {
		if (list == null) {
			return EmptyLists.EMPTY_VECTOR.iterator();
		}

		if (list.vector != null) {
			return list.vector.iterator();
		}

		// Side effect: the list is switched to vector form.
		return getList(list).iterator();
	}

	/**
	 * Convert an Array to a lazy list
	 * 
	 * @param array
	 *            An array of objects
	 * @return A list, or null if the array is null or empty
	 */
	public static <T> LazyList<T> array2List(T[] array) {
		// Empty input gives null, matching the rule that an empty list is null.
		if (array == null || array.length == 0) {
			return null;
		}

		@SuppressWarnings("unchecked")
		LazyList<T> list = new LazyList<T>(null);

		if (array.length == 0) {
			list.justObject = array[0];
		} else {
			list.vector = new Vector<T>();
			for (T a : array) {
				list.vector.addElement(a);
			}
		}

		return list;
	}
}
