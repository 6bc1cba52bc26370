package com.sun.javacard.spi.cardmgmt;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Encapsulates deployment exceptions on behalf of one or more components.
 *
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class DeploymentException extends Exception {
    /**
     * Kept apart from Throwable's own cause; getCause() and getMessage() read only this field.
     */
    private Throwable cause = null;

    /**
     * Create an exception without a message.
     */
    public DeploymentException() {
        super();
    }

    /**
     * Create an exception with a message.
     * 
     * @param s
     *                exception string
     */
    public DeploymentException(String s) {
        super(s);
    }

    /**
     * Create an exception with a message and a nested exception.
     * 
     * @param s
     *                exception string.
     * @param nestedException
     *                the nested cause
     */
    public DeploymentException(String s, Throwable nestedException) {
        super(s);
        cause = nestedException;
    }

    @Override
    public String getMessage() {
        // The message becomes "msg; nested exception is: \n\t" plus cause.toString(). A null
        // message shows up as the text "null".
        if (cause == null)
            return super.getMessage();
        else
            return super.getMessage() + "; nested exception is: \n\t" + cause.toString();
    }

    /**
     * Returns the nested exception or null if none.
     * @return the nested cause or null
     */
    public Throwable getCause() {
        return cause;
    }
    
}
