package com.sun.spot.security.implementation;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;

import javacard.security.KeyBuilder;
import javacard.security.PrivateKey;

import com.sun.javacard.crypto.JCAKeyHolder;

/**
 * Stand-in for the platform library's RSA private key: the modulus and private exponent make a
 * JCA RSA private key.
 */
public class RSAPrivateKey implements PrivateKey, JCAKeyHolder {

    private final java.security.PrivateKey key;

    private final short size;

    /**
     * @param modulus the modulus, big-endian unsigned
     * @param exponent the private exponent, big-endian unsigned
     */
    public RSAPrivateKey(byte[] modulus, byte[] exponent) throws GeneralSecurityException {
        BigInteger n = new BigInteger(1, modulus);
        key = KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(n, new BigInteger(1, exponent)));
        size = (short) n.bitLength();
    }

    /**
     * Returns the JCA key that holds this key's values.
     */
    public java.security.PrivateKey getJcaKey() {
        return key;
    }

    public byte getType() {
        return KeyBuilder.TYPE_RSA_PRIVATE;
    }

    public String getTypeName() {
        return "RSA_PRIVATE";
    }

    public short getSize() {
        return size;
    }
}
