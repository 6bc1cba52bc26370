package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * ISOException carries an ISO 7816-4 status word as its reason.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class ISOException extends CardRuntimeException {

    /**
     * Constructs a <code>ISOException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     */
    public ISOException(short reason) {
        super(reason);
    }

    /**
     * Throws a new <code>ISOException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     * @throws ISOException always.
     */
    public static void throwIt(short reason) throws ISOException {
        throw new ISOException(reason);
    }
}
