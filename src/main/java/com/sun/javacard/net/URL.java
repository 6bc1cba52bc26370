package com.sun.javacard.net;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A plain holder for the string; no parsing is done.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class URL {
	String URL;
	public URL(String uri){
		this.URL = uri;
	}
	public String toString(){
		return this.URL;
	}
}
