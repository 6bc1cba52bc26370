/*
 * Walks a Vector's backing array from index zero, reading its elementCount and elementData fields
 * directly through a cursor.
 */
package java.util;

final class VectorEnumerator<E> implements Enumeration<E> {

    Vector<E> vector;

    int count;

    VectorEnumerator(Vector<E> v) {
        vector = v;
        count = 0;
    }

    public boolean hasMoreElements() {
        return count < vector.elementCount;
    }

    @SuppressWarnings("unchecked")
    public E nextElement() {
        synchronized (vector) {
            if (count < vector.elementCount) {
                return (E) vector.elementData[count++];
            }
        }
        // Reached when count is not below elementCount, such as after the last element or on an
        // empty vector.
        throw new NoSuchElementException("VectorEnumerator");
    }
}
