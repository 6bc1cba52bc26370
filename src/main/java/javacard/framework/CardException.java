package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * CardException represents a checked exception carrying a reason code.
 */

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class CardException extends Exception {

    /**
     * Holds the 16-bit status pattern as an unsigned int from 0 to 0xFFFF.
     */
    private int theSw;

    /**
     * Constructs a <code>CardException</code> object with the specified reason.
     * 
     * @param reason the reason for the exception.
     */
    public CardException(short reason) {
        // Masking keeps the unsigned form: (short)0x9000, which is -28672, is stored as 36864.
        theSw = (reason & 0xffff);
    }

    /**
     * Get encapsulated reason / status word
     * 
     * @return the encapsulated reason / status word
     */

    public short getReason() {
        // The cast restores the original short, so a stored 36864 comes back as (short)0x9000.
        return (short) (theSw & 0xffff);
    }

    /**
     * Set reason in a pre-instantiated <code>CardException</code> object.
     * 
     * @param reason the new reason
     */

    public void setReason(short reason) {
        theSw = (reason & 0xffff);
    }

    /**
     * Throw a new instance of the <code>CardException</code> class.
     * 
     * @param reason the reason
     * @throws CardException the <code>CardException</code> object created with
     *             the given reason.
     */
    public static void throwIt(short reason)
            throws CardException {
        throw new CardException(reason);
    }
}
