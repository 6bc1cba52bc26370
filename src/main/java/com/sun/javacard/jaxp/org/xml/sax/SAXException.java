package com.sun.javacard.jaxp.org.xml.sax;

/**
 * Reports a descriptor that is not well-formed XML. The parser's own exception, when there is one,
 * is kept as the cause.
 */
public class SAXException extends Exception {

    public SAXException(String message, Throwable cause) {
        super(message, cause);
    }

}
