package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * An AID is an ISO 7816-5 application identifier: a 5-byte RID followed by a
 * PIX of up to 11 bytes.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class AID {

    private final byte[] theAID;

    /**
     * Constructs an <code>AID</code> from the bytes of an application
     * identifier.
     * 
     * @param bArray the array holding the AID bytes.
     * @param offset the offset of the AID bytes in <code>bArray</code>.
     * @param length the number of AID bytes, 5 to 16.
     * @throws SystemException with the reason <code>ILLEGAL_VALUE</code> if
     *             <code>length</code> is out of range.
     */
    public AID(byte[] bArray, short offset, byte length) throws SystemException {
        if (length < 5 || length > 16) {
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        }
        theAID = new byte[length];
        System.arraycopy(bArray, offset, theAID, 0, length);
    }

    /**
     * Copies the AID bytes into <code>dest</code>.
     * 
     * @param dest the array to copy into.
     * @param offset the offset in <code>dest</code>.
     * @return the number of bytes copied.
     */
    public final byte getBytes(byte[] dest, short offset) {
        System.arraycopy(theAID, 0, dest, offset, theAID.length);
        return (byte) theAID.length;
    }

    /**
     * Compares the AID bytes with those of another <code>AID</code>.
     * 
     * @param anObject the object to compare with.
     * @return <code>true</code> if <code>anObject</code> is an
     *         <code>AID</code> holding the same bytes.
     */
    public final boolean equals(Object anObject) {
        return (anObject instanceof AID)
                && java.util.Arrays.equals(theAID, ((AID) anObject).theAID);
    }

    /**
     * Compares the AID bytes with bytes held in an array.
     * 
     * @param bArray the array holding the bytes.
     * @param offset the offset of the bytes in <code>bArray</code>.
     * @param length the number of bytes.
     * @return <code>true</code> if the bytes are the same.
     */
    public final boolean equals(byte[] bArray, short offset, byte length) {
        if (bArray == null || length != theAID.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (theAID[i] != bArray[offset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a hash code consistent with <code>equals</code>.
     * 
     * @return the hash code of the AID bytes.
     */
    public int hashCode() {
        return java.util.Arrays.hashCode(theAID);
    }
}
