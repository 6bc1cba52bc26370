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
     * Reads a decimal integer from the buffer's content, skipping leading spaces and stopping at
     * the first byte that is not a digit; a leading '-' gives a negative value.
     *
     * @throws NumberFormatException if the content holds no digit
     */
    public static int toInt(Buffer buffer)
    {
        int value = 0;
        boolean started = false;
        boolean minus = false;
        for (int i = buffer.getReadIndex(); i < buffer.putIndex(); i++)
        {
            byte b = buffer.peek(i);
            if (b >= '0' && b <= '9')
            {
                value = value * 10 + (b - '0');
                started = true;
            }
            else if (b == '-' && !started && !minus)
                minus = true;
            else if (b == ' ' && !started && !minus)
                continue;
            else
                break;
        }
        if (!started)
            throw new NumberFormatException(buffer.toString());
        return minus ? -value : value;
    }
}
