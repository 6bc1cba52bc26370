/*
 * Keeps a registry that maps URI strings to lists of entries, each pairing a resource with its
 * registerer and a source URI. insert adds entries under an exact key, while lookup gathers
 * entries from every key that equals the queried URI or, for a key ending in "*", is a strict
 * prefix of it. The remove variants and deleteEntries prune entries by key, by exact entry, by
 * registerer or by caller context. containsStandardURI and getStandardURI scan only keys under
 * SERVICE_STANDARD_URI, and every method works on the one shared Hashtable.
 */
package com.sun.javacard.util;

import com.sun.javacard.impl.NativeMethods;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class PathLookupTable<T> {

	/**
	 * Key is the registered URI, possibly ending in "*"; value holds entries in insertion order,
	 * without duplicates as judged by Entry.equals.
	 */
	Hashtable<String, Vector<Entry>> table = new Hashtable<String, Vector<Entry>>();
	public static final String SERVICE_STANDARD_URI = "sio:///standard/";
	
	
	public void insert(String registerer,String uri, T resource, String sourceURI) {
		 Vector<Entry> v = table.get(uri);
		 if(v == null) {
			 v = new Vector<Entry>();
			 table.put(uri, v);
		 }
		 Entry entry = new Entry(registerer, resource, sourceURI);
		 // Entry.equals compares registerer, resource and sourceURI, so inserting the same triple
		 // twice under one URI keeps a single entry.
		 if(!v.contains(entry))
			 v.addElement(entry);
	 }
	 
	 /**
	  * Empties the list but keeps the key, unlike remove(uri), which drops the key and its list.
	  */
	 public void clear(String uri) {
		 if(table.containsKey(uri)){
			 Vector<Entry> v = table.get(uri);
			 v.removeAllElements();
		 }
	 }
	 
	public void remove(String uri) {
		 table.remove(uri);
	}
	
	public void remove(String registerer, String sourceURI, String uri) {
		Vector<Entry> v = table.get(uri);
		if(v == null)
			return;
		// An entry is removed only when its resource belongs to the caller's previous context, so
		// registrations made from other contexts are left in place.
		int previousContext = NativeMethods.getPreviousContext();
		// Walks backwards so that removeElementAt does not shift the indices of elements not yet
		// visited.
		for(int i = v.size() - 1; i >=0; i--) {
			String entrySourceURI = v.elementAt(i).getSourceURI();
			String entryRegisterer = v.elementAt(i).getRegisterer();
			T entryResource = v.elementAt(i).getResource();
			int objectContext = NativeMethods.objectContext(entryResource);
			// With a null sourceURI, every entry in that context with a null source URI goes,
			// whatever its registerer; with a non-null one, both source URI and registerer must
			// match.
			if(previousContext == objectContext &&
				((sourceURI == null && entrySourceURI == null)
					|| sourceURI != null && sourceURI.equals(entrySourceURI) && registerer.equals(entryRegisterer)))
				v.removeElementAt(i);
		}
	}
	
	/**
	 * Removes every entry registered by appURI under all keys, then drops any key whose list
	 * became empty.
	 */
	public void deleteEntries(String appURI) {
		Enumeration<String> uris = table.keys();
		while(uris.hasMoreElements()) {
			String uri = uris.nextElement();
			Vector<Entry> v = table.get(uri);
			for(int i = v.size() - 1; i >= 0; i--) {
				String entryRegisterer = v.elementAt(i).getRegisterer();
				if(entryRegisterer != null && entryRegisterer.equals(appURI))
				  v.removeElementAt(i);
			}
			if(v.size() == 0)
				table.remove(uri);
		}
	}
	
	/**
	 * Returns true as soon as one resource under any key is owned by an id in appList; a null or
	 * empty appList yields false.
	 */
	public boolean containsDependency(short[] appList) {
		Enumeration<String> uris = table.keys();
		while(uris.hasMoreElements()) {
			String uri = uris.nextElement();
			Vector<Entry> v = table.get(uri);
			for(int i = v.size() - 1; i >= 0; i--) {
				T resource = v.elementAt(i).getResource();
				if(contains(appList,NativeMethods.objectOwner(resource)))
					return true;
			}
		}
		return false;
	}
	
	private boolean contains(short[] appList, int appId) {
		if(appList != null) {
			for(int i = 0; i < appList.length; i++)
				if(appList[i] == appId)
					return true;
		}
		return false;
	}
	 
	/**
	 * Removes one entry equal to the given triple; a URI with no key is ignored.
	 */
	public void remove(String registerer, String uri, T resource, String sourceURI) {
		 if(table.containsKey(uri))
			 table.get(uri).removeElement(new Entry(registerer,resource, sourceURI));
	 }
	 
	 /**
	  * Builds a new vector, so the returned enumeration is not changed by later inserts or
	  * removals.
	  */
	 public Enumeration<Entry> lookup(String uri) {

		 Vector<Entry> v = new Vector<Entry>();

		 Enumeration<String> enumeration = table.keys();

		 while(enumeration.hasMoreElements()) {
			 String key = enumeration.nextElement();
			 if(implies(key,uri)) {
				 Vector<Entry> w = table.get(key);

				 for(Entry e : w)
					 v.addElement(e);
			 }
		 }
		 return v.elements();
	 }
	 
	 /**
	  * Returns the resources under every key with no URI filtering; a resource registered under
	  * several keys appears once per entry.
	  */
	 public Enumeration<T> elements() {
		 Vector<T> v = new Vector<T>();
		 Enumeration<Vector<Entry>> enumeration = table.elements();
		 while(enumeration.hasMoreElements()) {
			 Vector<Entry> w = enumeration.nextElement();
			 for(Entry e : w) 
				 v.addElement(e.resource);
		 }
		 return v.elements();
	 }
	 
	 /**
	  * This method determines whether the path p implies path q.
	  * If p ends with <code>"*"</code> , then p implies q
	  * if q starts with everything in p but there is at least one
	  * character in q after the common prefix. In that case
	  * the length of p is less than the length of q.
	  * If p does not end with <code>"*"</code>, then p must 
	  * be identical to q for p to imply q.
	  * 
	  * @param p should be path.
	  * @param q should be path.
	  * @return <code>true</code> if p implies q; otherwise
	  *         <code>false</code>.
	  */
	 private boolean implies(String p, String q) {
		 if(p.endsWith("*")) {
			 String baseName = p.substring(0,p.length() - 1);
			 return (q.length() > baseName.length()) && q.startsWith(baseName);
		 } else
			 return p.equals(q);
	 }
	 
	 /**
	  * True if appURI registered anything under a key starting with SERVICE_STANDARD_URI; entries
	  * with a null registerer never match.
	  */
	 public boolean containsStandardURI(String appURI) {
		 Enumeration<String> uris = table.keys();
		 while(uris.hasMoreElements()) {
			 String uri = uris.nextElement();
			 if(uri.startsWith(SERVICE_STANDARD_URI)) {
				 Vector<Entry> v = table.get(uri);
				 for(int i = v.size() - 1; i >= 0; i--) {
					 String entryRegisterer = v.elementAt(i).getRegisterer();
					 if(entryRegisterer != null && entryRegisterer.equals(appURI) )
						return true;
				 }
			 }
		 }
		 return false;
	 }
	 
	 /**
	  * A key is added once per matching entry, so two entries by the same registerer under one key
	  * list that key twice.
	  */
	 public Vector<String> getStandardURI(String appURI) {
		 Vector<String> list = new Vector<String>();
		 Enumeration<String> uris = table.keys();
		 while(uris.hasMoreElements()) {
			 String uri = uris.nextElement();
			 if(uri.startsWith(SERVICE_STANDARD_URI)) {
				 Vector<Entry> v = table.get(uri);
				 for(int i = v.size() - 1; i >= 0; i--) {
					 String entryRegisterer = v.elementAt(i).getRegisterer();
					 if(entryRegisterer != null && entryRegisterer.equals(appURI) )
						list.addElement(uri);
				 }
			 }
		 }
		 return list;
	 }
		 
	public class Entry {
		
		String sourceURI;
		String registerer;
		T resource;
		
		Entry(String registerer, T resource, String sourceURI) {
			this.registerer = registerer;
			this.resource = resource;
			this.sourceURI = sourceURI;
		}
		
		public String getRegisterer() {
			return registerer;
		}
		
		public T getResource() {
			return resource;
		}
		
		public String getSourceURI() {
			return sourceURI;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final PathLookupTable<T>.Entry other = (PathLookupTable<T>.Entry)obj;
			if ((this.registerer == null) ? (other.registerer != null) : !this.registerer.equals(other.registerer)) {
				return false;
			}
			// Resources are compared by reference first, so the same object or two nulls count as
			// equal before equals is tried.
			if (this.resource != other.resource && (this.resource == null || !this.resource.equals(other.resource))) {
				return false;
			}
			if ((this.sourceURI == null) ? (other.sourceURI != null) : !this.sourceURI.equals(other.sourceURI)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return registerer.hashCode() + resource.hashCode() + sourceURI.hashCode();
		}
		
	}
}
