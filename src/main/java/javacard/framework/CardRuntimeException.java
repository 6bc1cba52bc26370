package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * CardRuntimeException represents an unchecked exception carrying a reason
 * code.
 */

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class CardRuntimeException extends RuntimeException {

    /**
     * Package-private so framework subclasses can reach it. It must hold only 0 to 0xFFFF for
     * getReason to return the same value that was set.
     */
    int theSw;

    /**
     * Constructs a <code>CardRuntimeException</code> with specified reason.
     * 
     * @param reason the reason for the exception.
     */
    public CardRuntimeException(short reason) {
        // Masking keeps the unsigned form: -1 ((short)0xFFFF) is stored as 65535.
        theSw = (reason & 0xffff);
    }

    /**
     * Get encapsulated reason / status word
     * 
     * @return the encapsulated reason / status word
     */

    public short getReason() {
        // The cast undoes the mask, so a stored 65535 returns as -1.
        return (short) (theSw & 0xffff);
    }

    /**
     * Set reason in a pre-instantiated <code>CardRuntimeException</code>
     * object
     * 
     * @param reason the new reason
     */

    public void setReason(short reason) {
        theSw = (reason & 0xffff);
    }

    /**
     * Throw a new instance of the <code>CardRuntimeException</code> class.
     * 
     * @param reason the reason
     * @throws CardRuntimeException the <code>CardRuntimeException</code>
     * object created with the given reason.
     */
    public static void throwIt(short reason)
            throws CardRuntimeException {
        throw new CardRuntimeException(reason);
    }
}
