package lorvozo.biometry;

import javacard.framework.CardRuntimeException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * BioException represents the errors of the biometry classes. The nature of
 * the error is given by the reason code.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class BioException extends CardRuntimeException {

    /**
     * The requested biometric type is not supported.
     */
    public static final short NO_SUCH_BIO_TEMPLATE = 3;

    /**
     * No template has been enrolled yet.
     */
    public static final short NO_TEMPLATES_ENROLLED = 4;

    /**
     * The method was called out of sequence.
     */
    public static final short ILLEGAL_USE = 5;

    /**
     * Constructs a <code>BioException</code> with the specified reason.
     *
     * @param reason
     *            the reason for the exception
     */
    public BioException(short reason) {
        super(reason);
    }
}
