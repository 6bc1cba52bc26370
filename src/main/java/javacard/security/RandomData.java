package javacard.security;

import com.sun.javacard.impl.JCCryptoAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This abstract class defines the methods to be exported by a Random Data
 * Generator. Use this class to generate random data for seed, challenges etc
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class RandomData {

    /**
     * RandomData service name should be "randomData"
     */
    public static final String SERVICE_NAME = "randomData";

    /**
     * Algorithm option for pseudo random number generation.
     */
    public static final byte ALG_PSEUDO_RANDOM = (byte) 1;

    /**
     * Algorithm option for cryptographically strong secure random number
     * generation.
     */
    public static final byte ALG_SECURE_RANDOM = (byte) 2;

    /*
    Random number algorithms:

    PSEUDO_RANDOM           ALG_PSEUDO_RANDOM       1

    SECURE_RANDOM           ALG_SECURE_RANDOM       2

     */

    // singleton
    private static JCCryptoAccessor cryptoAccessorInstance = JCCryptoAccessor
            .getInstance();

    /**
     * The constructor is protected so that only implementation subclasses can be created.
     * Instances come from getInstance.
     */
    protected RandomData() {
    }

    /**
     * Returns a RandomData instance of the specified algorithm.
     *
     * @param algorithm a valid algorithm i.e.<br>
     *                  ALG_SECURE_RANDOM<br>
     *                  ALG_PSEUDO_RANDOM<br>
     * @return the RandomData object of the requested algorithm
     * @throws CryptoException with one of the following reason codes:
     *<ul>
     *<li>NO_SUCH_ALGORITHM</li>
     *</ul>
     */
    public static final RandomData getInstance(byte algorithm)
            throws CryptoException {

        // RandomData has no externalAccess argument. The lookup key is only the service name plus
        // the algorithm name.
        RandomData instance = null;
        switch (algorithm) {
            // Code 1 is looked up as "randomData.PSEUDO_RANDOM" and code 2 as
            // "randomData.SECURE_RANDOM".
            case ALG_PSEUDO_RANDOM: {
                instance = getInstance("PSEUDO_RANDOM");
                break;
            }
            case ALG_SECURE_RANDOM: {
                instance = getInstance("SECURE_RANDOM");
                break;
            }
            // Any other code, including 0 and negative values, throws before a lookup, so null is
            // never returned.
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        return instance;
    }

    /**
     * Returns a RandomData instance of the specified algorithm.
     *
     * @param algorithm is one of the following:<br>
     *                  "SECURE_RANDOM"<br>
     *                  "PSEUDO_RANDOM"<br>
     *
     * @return the RandomData object of the requested algorithm
     * @throws CryptoException with one of the following reason codes:
     * <ul>
     * <li>NO_SUCH_ALGORITHM</li>
     * </ul>
     */
    public static final RandomData getInstance(String algorithm)
            throws CryptoException {

        // This is rejected before concatenation, because appending null would look up
        // "randomData.null".
        if (algorithm == null) {
            throw new NullPointerException();
        }

        // Concatenate the services name and algorithm using a period (".") as a
        // separator.
        StringBuilder sb = new StringBuilder(SERVICE_NAME);
        sb.append('.');
        sb.append(algorithm);

        Object impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString() // service and algorithm string
        );

        // A name the accessor does not know becomes NO_SUCH_ALGORITHM rather than a null
        // generator.
        if (null == impl) {
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        // Everything registered under a "randomData." key must be a RandomData, or this cast
        // throws ClassCastException.
        return (RandomData) impl;
    }

    /**
     * Returns a RandomData instance of the specified algorithm.
     *
     * @param algorithm is one of the following:<br>
     *                  "SECURE_RANDOM"<br>
     *                  "PSEUDO_RANDOM"<br>
     * @param provider  the javacard.security provider ID
     *
     * @return the RandomData object of the requested algorithm and
     * javacard.security Provider
     * @throws CryptoException with one of the following reason codes:
     * <ul>
     * <li>NO_SUCH_ALGORITHM</li>
     * </ul>
     */
    public static final RandomData getInstance(String algorithm,
                                               String provider)
            throws CryptoException {

        // Both arguments are checked, because the provider is passed unchanged to the lookup.
        if ((algorithm == null) || (provider == null)) {
            throw new NullPointerException();
        }

        Object impl = null;
        // Concatenate the services name and algorithm using a period (".") as a
        // separator.
        StringBuilder sb = new StringBuilder(SERVICE_NAME);
        sb.append('.');
        sb.append(algorithm);

        // The key matches the one-argument overload. The provider only restricts which
        // implementation is returned.
        impl = cryptoAccessorInstance.getAlgorithmImpl(
                sb.toString(), // service and algorithm string
                provider // provider
        );

        if (null == impl) {
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        return (RandomData) impl;

    }

    /**
     * Generates random data into the output buffer.
     *
     * @param outBuff        buffer for the random data
     * @param outOffset      offset within the buffer where data is written
     * @param length the amount of random data to be generated
     * @throws NullPointerException           if the input buffer is null
     * @throws ArrayIndexOutOfBoundsException if the offset or the offset+length
     *                                        is out of bounds of the input buffer
     */
    public abstract void generateData(byte[] outBuff, short outOffset,
                                      short length) throws CryptoException;

    /**
     * Seeds the random number generator.
     *
     * @param seedBuffer    the buffer containing the seed
     * @param seedOffset the offset within the buffer where the seed starts
     * @param length the length of the seed data
     * @throws NullPointerException           if the input buffer is null
     * @throws ArrayIndexOutOfBoundsException if the offset or the offset+length
     *                                        is out of bounds of the input buffer
     */
    public abstract void setSeed(byte[] seedBuffer, short seedOffset,
                                 short length);
}
