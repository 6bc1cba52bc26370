package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * TransactionException reports an error of the atomic transaction subsystem.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class TransactionException extends CardRuntimeException {

    /**
     * Constructs a <code>TransactionException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     */
    public TransactionException(short reason) {
        super(reason);
    }

    /**
     * Throws a new <code>TransactionException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     * @throws TransactionException always.
     */
    public static void throwIt(short reason) throws TransactionException {
        throw new TransactionException(reason);
    }
}
