package org.mortbay.jetty;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * EofException Used to indicate a premature close of the request stream such that the
 * request/response cannot be completed.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class EofException extends IOException
{
    /**
     * Leaves the message null; this only signals that the stream ended early.
     */
    public EofException()
    {
        
    }

    /**
     * @param th the cause, whose message becomes this exception's message
     */
    public EofException(Throwable th)
    {
        // Only the cause's message is kept, not the cause itself; th must not be null.
        super(th.getMessage());
    }
}
