package javacard.security;

import javacard.framework.CardRuntimeException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * CryptoException represents a cryptography-related exception.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class CryptoException extends CardRuntimeException {

    /** One or more input parameters is out of allowed bounds. */
    public static final short ILLEGAL_VALUE = 1;

    /** The key is uninitialized. */
    public static final short UNINITIALIZED_KEY = 2;

    /** The requested algorithm or key type is not supported. */
    public static final short NO_SUCH_ALGORITHM = 3;

    /** The object is not correctly initialized, or initialized for another mode. */
    public static final short INVALID_INIT = 4;

    /** The signature or cipher algorithm does not pad the incoming message and the input message is not block aligned. */
    public static final short ILLEGAL_USE = 5;

    /**
     * Constructs a <code>CryptoException</code> with the specified reason.
     * @param reason the reason for the exception.
     */
    public CryptoException(short reason) {
        super(reason);
    }

    /**
     * Throws a new <code>CryptoException</code> with the specified reason.
     * @param reason the reason for the exception.
     * @throws CryptoException always.
     */
    public static void throwIt(short reason) throws CryptoException {
        throw new CryptoException(reason);
    }
}
