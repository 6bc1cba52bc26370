/*
 * Holds bytes in an array whose content runs from readIndex up to putIndex; the String constructor
 * fills it completely, put appends up to capacity, peek copies a region into a new full buffer,
 * and toString maps each byte back to one char.
 */
package org.mortbay.io;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A Buffer over a byte array.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ByteArrayBuffer implements Buffer
{
    private byte[] bytes;
    private int readIndex;
    private int putIndex;

    /**
     * An empty buffer that holds up to size bytes.
     */
    public ByteArrayBuffer(int size)
    {
        bytes = new byte[size];
    }

    /**
     * A full buffer whose content is the ISO-8859-1 bytes of value.
     */
    public ByteArrayBuffer(String value)
    {
        bytes = new byte[value.length()];
        // The byte cast keeps only a char's low eight bits, so 'é' (233) is stored as -23.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) value.charAt(i);
        putIndex = bytes.length;
    }

    public int length()
    {
        return putIndex - readIndex;
    }

    public int getReadIndex()
    {
        return readIndex;
    }

    public int putIndex()
    {
        return putIndex;
    }

    public int capacity()
    {
        return bytes.length;
    }

    public byte peek(int index)
    {
        return bytes[index];
    }

    public Buffer peek(int index, int length)
    {
        ByteArrayBuffer copy = new ByteArrayBuffer(length);
        System.arraycopy(bytes, index, copy.bytes, 0, length);
        // Marks the copy full, so its length() equals length.
        copy.putIndex = length;
        return copy;
    }

    public void put(byte b)
    {
        // Throws before writing so a full buffer keeps its content.
        if (putIndex == bytes.length)
            throw new IllegalStateException("no room left");
        bytes[putIndex++] = b;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(length());
        // Masking with 0xff turns a stored -23 back into char 233 instead of a negative value.
        for (int i = readIndex; i < putIndex; i++)
            sb.append((char) (bytes[i] & 0xff));
        return sb.toString();
    }
}
