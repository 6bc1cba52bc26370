/*
 * Holds a URI string as given; toURL wraps the same string in a URL without parsing or checking
 * it.
 */
package com.sun.javacard.net;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class URI {
	String uri;
	public URI(String uri){
		this.uri = uri;
	}
	public String toString(){
		return this.uri;
	}
	public URL toURL(){
		return new URL(this.uri);
	}
}
