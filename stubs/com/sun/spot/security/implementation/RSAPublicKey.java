package com.sun.spot.security.implementation;

import javacard.security.KeyBuilder;
import javacard.security.PublicKey;

import com.sun.javacard.crypto.JCAKeyHolder;

/**
 * Stand-in for the platform library's RSA public key: it holds a JCA RSA public key, such as the
 * one of a certificate.
 */
public class RSAPublicKey implements PublicKey, JCAKeyHolder {

    private final java.security.interfaces.RSAPublicKey key;

    public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
        this.key = key;
    }

    /**
     * Returns the JCA key that holds this key's values.
     */
    public java.security.PublicKey getJcaKey() {
        return key;
    }

    public byte getType() {
        return KeyBuilder.TYPE_RSA_PUBLIC;
    }

    public String getTypeName() {
        return "RSA_PUBLIC";
    }

    public short getSize() {
        return (short) key.getModulus().bitLength();
    }
}
