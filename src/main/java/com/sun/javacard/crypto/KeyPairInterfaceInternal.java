package com.sun.javacard.crypto;

import javacard.security.CryptoException;
import javacard.security.PrivateKey;
import javacard.security.PublicKey;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The key pair implementation behind a <code>javacard.security.KeyPair</code>:
 * the provider answers "keyPair.&lt;ALG&gt;.&lt;length&gt;" with one.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface KeyPairInterfaceInternal {

    /**
     * (Re)initializes the public and private key objects of this pair with
     * new key values.
     *
     * @throws CryptoException with the reason ILLEGAL_VALUE if the key
     *             values can't be generated
     */
    void genKeyPair() throws CryptoException;

    /**
     * @return the public key of this pair
     */
    PublicKey getPublic();

    /**
     * @return the private key of this pair
     */
    PrivateKey getPrivate();
}
