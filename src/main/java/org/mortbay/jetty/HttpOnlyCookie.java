/*
 * Cookie subtype that passes its name and value to Cookie and adds no behaviour of its own.
 */
package org.mortbay.jetty;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.http.Cookie;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class HttpOnlyCookie extends Cookie {

	public HttpOnlyCookie(String name, String value) {
		super(name, value);
		
	}

}
