package com.sun.spot.security;

import java.security.GeneralSecurityException;

import javacard.security.PublicKey;

import com.sun.javacard.crypto.JCAKeyHolder;

/**
 * Stand-in for the platform library's signature engine: the JCA signature of the same algorithm
 * name does the work.
 */
public class Signature {

    private final java.security.Signature signature;

    private Signature(java.security.Signature signature) {
        this.signature = signature;
    }

    /**
     * Returns a signature engine for an algorithm such as "MD5WithRSA".
     */
    public static Signature getInstance(String algorithm) throws GeneralSecurityException {
        return new Signature(java.security.Signature.getInstance(algorithm));
    }

    /**
     * Prepares verification with a public key whose value a JDK key holds.
     */
    public void initVerify(PublicKey key) throws GeneralSecurityException {
        signature.initVerify((java.security.PublicKey) ((JCAKeyHolder) key).getJcaKey());
    }

    public void update(byte[] data, int offset, int length) throws GeneralSecurityException {
        signature.update(data, offset, length);
    }

    public boolean verify(byte[] sig) throws GeneralSecurityException {
        return signature.verify(sig);
    }
}
