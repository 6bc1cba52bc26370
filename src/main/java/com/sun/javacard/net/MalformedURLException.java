/*
 * Checked IOException subtype for malformed URL text; the constructors pass either nothing or a
 * message through to IOException.
 */
package com.sun.javacard.net;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class MalformedURLException extends IOException {
	public MalformedURLException(){
		super();		
	}
	public MalformedURLException(String msg){
		super(msg);		
	}
}
