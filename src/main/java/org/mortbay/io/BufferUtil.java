package org.mortbay.io;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Helpers that read values out of a Buffer.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class BufferUtil
{
    /**
     * Reads the buffer's content, such as the port of a Host header, as a decimal number.
     *
     * @throws NumberFormatException if the content is not a number
     */
    public static int toInt(Buffer buffer)
    {
        return Integer.parseInt(buffer.toString().trim());
    }
}
