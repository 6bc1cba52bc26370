package com.sun.javacard.crypto;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * AES in CBC mode. No card API class asks the providers for a cipher, so the
 * start-up only prepares its zero IV.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class AES128CBCCipher {

    private static byte[] iv;

    /**
     * Allocates the zero IV.
     */
    public static synchronized void initIV() {
        if (iv == null) {
            iv = new byte[16];
        }
    }
}
