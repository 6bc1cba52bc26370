package com.sun.javacard.crypto;

import java.security.NoSuchAlgorithmException;

import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A message digest computed by the JDK's digest of the same algorithm.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class JCAMessageDigest extends InitializedMessageDigest {

    private final byte algorithm;
    private final String name;
    private final java.security.MessageDigest digest;

    /**
     * @param algorithm the MessageDigest.ALG_* code
     * @param name the algorithm name, such as "SHA_256"
     * @param jcaName the JDK's name of the algorithm, such as "SHA-256"
     * @throws CryptoException with the reason NO_SUCH_ALGORITHM if the JDK
     *             lacks the algorithm
     */
    public JCAMessageDigest(byte algorithm, String name, String jcaName) throws CryptoException {
        this.algorithm = algorithm;
        this.name = name;
        java.security.MessageDigest d = null;
        try {
            d = java.security.MessageDigest.getInstance(jcaName);
        } catch (NoSuchAlgorithmException e) {
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        digest = d;
    }

    public byte getAlgorithm() {
        return algorithm;
    }

    public String getAlgorithmName() {
        return name;
    }

    public byte getLength() {
        return (byte) digest.getDigestLength();
    }

    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
            throws CryptoException {
        digest.update(inBuff, inOffset, inLength);
        byte[] result = digest.digest();
        System.arraycopy(result, 0, outBuff, outOffset, result.length);
        return (short) result.length;
    }

    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        digest.update(inBuff, inOffset, inLength);
    }

    public void reset() {
        digest.reset();
    }
}
