/*
 * Holds an application's SSL endpoint as a type tag and a port number, both fixed at construction.
 * The type is expected to be STATIC_PORT or DYNAMIC_PORT, but it is stored exactly as given.
 */
package com.sun.javacard.cm.impl;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
// represent a SSL protected network communication endpoint for
// an application
public class SecurePort {

    final static int STATIC_PORT = 0x10;
    final static int DYNAMIC_PORT = 0x20;

    private int type;
    private int port;

    public SecurePort(int type, int port) {
	this.type = type;
	this.port = port;
    }

    int getType() {
	return type;
    }

    int getPort() {
	return port;
    }
}
