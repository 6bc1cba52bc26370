package lorvozo.external;

import javacard.framework.CardRuntimeException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * ExternalException represents the errors of the external memory classes. The
 * nature of the error is given by the reason code.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class ExternalException extends CardRuntimeException {

    /**
     * Constructs an <code>ExternalException</code> with the specified reason.
     *
     * @param reason
     *            the reason for the exception
     */
    public ExternalException(short reason) {
        super(reason);
    }
}
