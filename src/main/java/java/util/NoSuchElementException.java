package java.util;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Unchecked, so callers of Enumeration.nextElement need not declare it.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class NoSuchElementException extends RuntimeException {
    /**
     * Constructs a NoSuchElementException with null as its error message
     * string.
     */
    public NoSuchElementException() {
        super();
    }

    /**
     * Constructs a NoSuchElementException object with the specified detail
     * message.
     *
     * @param s
     *            the detail message.
     */
    public NoSuchElementException(String s) {
        // A null message is allowed and behaves like the no-argument form.
        super(s);
    }
}
