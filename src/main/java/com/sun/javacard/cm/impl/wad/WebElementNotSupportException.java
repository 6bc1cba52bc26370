package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * WebElementNotSupportException will be thrown if WAD contains 
 * unknown elements.
 *   
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class WebElementNotSupportException extends Exception {

    /**
     * Marked NOT_SUPPORTED for transactions, unlike the descriptor data classes here, which are
     * SUPPORTS.
     */
    public WebElementNotSupportException() {
        super();
    }

    public WebElementNotSupportException(String s) {
        super(s);
    }
}
