package org.mortbay.io;

/**
 * A byte buffer with a read index and a put index: the bytes between the two are its content.
 * Indexes given to peek are absolute, so a caller adds getReadIndex() to reach the content.
 */
public interface Buffer
{
    /**
     * @return the number of content bytes, from the read index up to the put index
     */
    int length();

    /**
     * @return the index of the first content byte
     */
    int getReadIndex();

    /**
     * @return the index the next put writes to
     */
    int putIndex();

    /**
     * @return the number of bytes the buffer can hold
     */
    int capacity();

    /**
     * @param index an absolute index
     * @return the byte at index, without moving the read index
     */
    byte peek(int index);

    /**
     * @param index an absolute index
     * @param length the number of bytes
     * @return a new buffer holding a copy of length bytes from index
     */
    Buffer peek(int index, int length);

    /**
     * Appends a byte at the put index.
     *
     * @throws IllegalStateException if the buffer is full
     */
    void put(byte b);

    /**
     * @return the content bytes as a string, one char per byte (ISO-8859-1)
     */
    String toString();
}
