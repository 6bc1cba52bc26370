package com.sun.javacard.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javacard.security.CryptoException;
import javacard.security.RandomData;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Random data from the JDK. Pseudo random data comes from a SHA1PRNG
 * generator of its own, which a seed given before the first data fixes;
 * secure random data comes from one strong generator the runtime shares, to
 * which a seed only adds.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class UtilityRandomData extends RandomData {

    private static SecureRandom secureSource;

    private final SecureRandom source;

    /**
     * Creates the shared secure generator, at start-up, so that the first
     * application asking for secure random data does not wait for it.
     */
    public static synchronized void init() {
        if (secureSource == null) {
            secureSource = new SecureRandom();
        }
    }

    /**
     * @param algorithm RandomData.ALG_PSEUDO_RANDOM or ALG_SECURE_RANDOM
     */
    public UtilityRandomData(byte algorithm) {
        if (algorithm == ALG_PSEUDO_RANDOM) {
            SecureRandom pseudo = null;
            try {
                pseudo = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
            }
            source = pseudo;
        } else {
            init();
            source = secureSource;
        }
    }

    public void generateData(byte[] outBuff, short outOffset, short length) throws CryptoException {
        if (outOffset < 0 || length < 0 || outOffset + length > outBuff.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        byte[] data = new byte[length];
        source.nextBytes(data);
        System.arraycopy(data, 0, outBuff, outOffset, length);
    }

    public void setSeed(byte[] seedBuffer, short seedOffset, short length) {
        byte[] seed = new byte[length];
        System.arraycopy(seedBuffer, seedOffset, seed, 0, length);
        source.setSeed(seed);
    }
}
