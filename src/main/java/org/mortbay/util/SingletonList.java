/*
 * Wraps one element as a single-entry list: get accepts only index 0 and size always reports 1.
 * The inner iterator walks that one element forward and back, using a cursor that is 0 before the
 * element and 1 after it.
 */
package org.mortbay.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**********************************************************
 * SingletonList.
 * 
 * This list is immutable.
 * 
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class SingletonList<T> {
	T element;

	// -----------------------------------------------------------------------
	private SingletonList(T element) {
		this.element = element;
	}

	// -----------------------------------------------------------------------
	public static <T> SingletonList<T> newSingletonList(T element) {
		// The element may be null; size still reports 1.
		return new SingletonList<T>(element);
	}

	// -----------------------------------------------------------------------
	public Object get(int i) {
		// Any index other than 0, negatives included, throws; get(1) reports "index 1".
		if (i != 0) {
			throw new IndexOutOfBoundsException("index " + i);
		}
		return element;
	}

	// -----------------------------------------------------------------------
	public int size() {
		return 1;
	}

	// -----------------------------------------------------------------------
	public Iterator<T> iterator() {
		return new SIterator<T>();
	}

	// -----------------------------------------------------------------------
	private class SIterator<E> implements Iterator<E> {
		/**
		 * Cursor: 0 means the element is still ahead, 1 means it has been returned.
		 */
		int i;

		// -----------------------------------------------------------------------
		SIterator() {
			i = 0;
		}

		// -----------------------------------------------------------------------
		SIterator(int i) {
			// Only positions 0 and 1 exist, so a start of -1 or 2 is rejected.
			if (i < 0 || i > 1) {
				throw new IndexOutOfBoundsException("index " + i);
			}
			this.i = i;
		}

		// -----------------------------------------------------------------------
		public boolean hasNext() {
			return i == 0;
		}

		// -----------------------------------------------------------------------
		public boolean hasPrevious() {
			return i == 1;
		}

		// -----------------------------------------------------------------------
		public E next() {
			// A second next() throws because the cursor already sits past the element.
			if (i != 0) {
				throw new NoSuchElementException();
			}
			i++;
			// Unchecked cast from the outer T to E; iterator() creates this with E equal to T.
			return (E) element;
		}

		// -----------------------------------------------------------------------
		public E previous() {
			if (i != 1) {
				throw new NoSuchElementException();
			}
			// Stepping back returns the same element and lets next() return it again.
			i--;
			return (E) element;
		}

	}
}
