/*
 * Shares empty collection instances, so callers can return an empty vector, enumeration, iterator,
 * table or array without allocating one.
 */
package org.mortbay.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**********************************************************
 * Useful instances of immutables.
 * 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class EmptyLists {
	public static final Vector EMPTY_VECTOR = new Vector();

	/**
	 * The enumeration and iterator are built from the shared vector, so they yield no elements
	 * only while that vector stays empty.
	 */
	public static final Enumeration EMPTY_ENUMERATION = EMPTY_VECTOR.elements();

	public static final Iterator EMPTY_ITERATOR = EMPTY_VECTOR.iterator();

	public static final Hashtable EMPTY_HASHTABLE = new Hashtable();

	public static final Object[] EMPTY_ARRAY = new Object[0];
}
