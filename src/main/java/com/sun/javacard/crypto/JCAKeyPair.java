package com.sun.javacard.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

import javacard.security.CryptoException;
import javacard.security.PrivateKey;
import javacard.security.PublicKey;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A key pair whose values the JDK's key pair generator makes: each
 * <code>genKeyPair</code> puts a new value into the same two key objects.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
abstract class JCAKeyPair implements KeyPairInterfaceInternal {

    private final JCAKey.Public publicKey;
    private final JCAKey.Private privateKey;

    JCAKeyPair(JCAKey.Public publicKey, JCAKey.Private privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * Takes two existing keys, which must be keys of this provider of the
     * same size, the private key of one of the types given.
     *
     * @throws CryptoException with the reason ILLEGAL_VALUE otherwise
     */
    JCAKeyPair(PublicKey publicKey, PrivateKey privateKey, byte privateType1, byte privateType2) {
        if (!(publicKey instanceof JCAKey.Public) || !(privateKey instanceof JCAKey.Private)
                || publicKey.getSize() != privateKey.getSize()
                || (privateKey.getType() != privateType1 && privateKey.getType() != privateType2)) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        this.publicKey = (JCAKey.Public) publicKey;
        this.privateKey = (JCAKey.Private) privateKey;
    }

    /**
     * @return a JDK key pair generator set up for keys of the given size
     */
    abstract KeyPairGenerator generator(short size) throws GeneralSecurityException;

    public void genKeyPair() throws CryptoException {
        java.security.KeyPair pair = null;
        try {
            pair = generator(publicKey.getSize()).generateKeyPair();
        } catch (GeneralSecurityException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        publicKey.setValue(pair.getPublic());
        privateKey.setValue(pair.getPrivate());
    }

    public PublicKey getPublic() {
        return publicKey;
    }

    public PrivateKey getPrivate() {
        return privateKey;
    }
}
