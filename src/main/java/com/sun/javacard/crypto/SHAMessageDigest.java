package com.sun.javacard.crypto;

import javacard.security.MessageDigest;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The SHA-1 message digest ("SHA").
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SHAMessageDigest extends JCAMessageDigest {

    public SHAMessageDigest() {
        super(MessageDigest.ALG_SHA, "SHA", "SHA-1");
    }

    /**
     * Makes sure at start-up that the JDK provides the algorithm.
     */
    public static void init() {
        new SHAMessageDigest();
    }
}
