package com.sun.javacard.net;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Stores the string exactly as given, with no parsing.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class URI {
	String URI;
	public URI(String uri){
		this.URI = uri;
	}
	public String toString(){
		return this.URI;
	}
	/**
	 * The URL wraps the same string, unchanged.
	 */
	public URL toURL(){
		return new URL(this.URI);
	}
}
