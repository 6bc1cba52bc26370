package javacard.security;

import javacard.framework.CardRuntimeException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Thrown by the crypto classes; its reason tells what went wrong.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class CryptoException extends CardRuntimeException {

    /** An argument has a value the operation can't take. */
    public static final short ILLEGAL_VALUE = 1;

    /** The key has no value yet. */
    public static final short UNINITIALIZED_KEY = 2;

    /** No provider offers the algorithm or key asked for. */
    public static final short NO_SUCH_ALGORITHM = 3;

    /** The object was not set up, or was set up for the other mode. */
    public static final short INVALID_INIT = 4;

    /** The input length doesn't suit an algorithm that adds no padding. */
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
