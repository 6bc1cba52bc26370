package com.sun.javacard.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

import javacard.security.KeyBuilder;
import javacard.security.PrivateKey;
import javacard.security.PublicKey;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * An elliptic curve key pair over a prime field, on the JDK's named curve of
 * the key length (256, 384 or 521 bits).
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ECKeyPair extends JCAKeyPair {

    /**
     * Creates a pair of keys of the given length, with no value yet.
     *
     * @param keyLength the key length in bits
     */
    public ECKeyPair(short keyLength) {
        super(new JCAKey.ECPublic(keyLength),
                new JCAKey.Private(KeyBuilder.TYPE_EC_FP_PRIVATE, keyLength));
    }

    /**
     * Creates a pair of the given elliptic curve keys.
     *
     * @throws javacard.security.CryptoException with the reason ILLEGAL_VALUE
     *             if the keys are not a public and a private EC key of this
     *             provider of the same size
     */
    public ECKeyPair(PublicKey publicKey, PrivateKey privateKey) {
        super(publicKey, privateKey, KeyBuilder.TYPE_EC_FP_PRIVATE, KeyBuilder.TYPE_EC_FP_PRIVATE);
    }

    KeyPairGenerator generator(short size) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(size);
        return generator;
    }
}
