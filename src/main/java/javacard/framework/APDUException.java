package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * APDUException reports an error in the use of an <code>APDU</code>.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class APDUException extends CardRuntimeException {

    /** The method may not be called at this point of the APDU's processing. */
    public static final short ILLEGAL_USE = 1;

    /** An I/O error occurred while sending or receiving data. */
    public static final short IO_ERROR = 4;

    /**
     * Constructs a <code>APDUException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     */
    public APDUException(short reason) {
        super(reason);
    }

    /**
     * Throws a new <code>APDUException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     * @throws APDUException always.
     */
    public static void throwIt(short reason) throws APDUException {
        throw new APDUException(reason);
    }
}
