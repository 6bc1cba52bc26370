/*
 * Holds the header names that Request and Response use to read and set fields, plus the Host name
 * also kept as a Buffer.
 */
package org.mortbay.jetty;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.io.Buffer;
import org.mortbay.io.ByteArrayBuffer;

/**
 * Names of the HTTP header fields the web server reads or writes.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class HttpHeaders
{
    public static final String HOST = "Host";
    public static final String CONNECTION = "Connection";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String DATE = "Date";
    public static final String LOCATION = "Location";
    public static final String COOKIE = "Cookie";
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String AUTHORIZATION = "Authorization";
    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    /**
     * Built once, when the class loads, from the HOST string, so the Buffer and the String always
     * spell the same name.
     */
    public static final Buffer HOST_BUFFER = new ByteArrayBuffer(HOST);
}
