package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * SystemException reports an error of the runtime's system services.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class SystemException extends CardRuntimeException {

    /** A value was illegal. */
    public static final short ILLEGAL_VALUE = 1;

    /** There is not enough space for the transient object asked for. */
    public static final short NO_TRANSIENT_SPACE = 2;

    /** A transient object may not be stored in a persistent field. */
    public static final short ILLEGAL_TRANSIENT = 3;

    /** The AID is already in use or is illegal. */
    public static final short ILLEGAL_AID = 4;

    /** The request is not allowed in this state. */
    public static final short ILLEGAL_USE = 6;

    /**
     * Constructs a <code>SystemException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     */
    public SystemException(short reason) {
        super(reason);
    }

    /**
     * Throws a new <code>SystemException</code> with the specified reason.
     * 
     * @param reason the reason for the exception.
     * @throws SystemException always.
     */
    public static void throwIt(short reason) throws SystemException {
        throw new SystemException(reason);
    }
}
