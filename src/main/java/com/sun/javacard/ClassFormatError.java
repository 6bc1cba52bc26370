/*
 * An Error subclass built either bare or with a message.
 */
package com.sun.javacard;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class ClassFormatError extends Error {

	public ClassFormatError() {
	}

	public ClassFormatError(String msg) {
		super(msg);
	}

}
