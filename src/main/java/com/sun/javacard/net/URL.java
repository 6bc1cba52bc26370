/*
 * Holds a URL string as given and returns it unchanged from toString.
 */
package com.sun.javacard.net;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class URL {
	String url;
	public URL(String url){
		this.url = url;
	}
	public String toString(){
		return this.url;
	}
}
