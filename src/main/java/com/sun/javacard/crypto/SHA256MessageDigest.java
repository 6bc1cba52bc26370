package com.sun.javacard.crypto;

import javacard.security.MessageDigest;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The SHA-256 message digest ("SHA_256").
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SHA256MessageDigest extends JCAMessageDigest {

    public SHA256MessageDigest() {
        super(MessageDigest.ALG_SHA_256, "SHA_256", "SHA-256");
    }

    /**
     * Makes sure at start-up that the JDK provides the algorithm.
     */
    public static void init() {
        new SHA256MessageDigest();
    }
}
