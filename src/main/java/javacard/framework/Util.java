package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Utility functions. These functions implement various utility operations. The
 * array functions are explicit method calls, for speed of operation.
 * 
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Util {

	/*
	 * Prohibit constructing instances of this class.
	 */
	Util() {
	}

	/**
	 * Copies the bytes from the source byte array starting at offset srcOff to
	 * the destination array starting at offset destOff. The copy requires a
	 * transaction.
	 * 
	 * @param src
	 *            the source array
	 * @param srcOff
	 *            the offset into the source byte array
	 * @param dest
	 *            the destination array
	 * @param destOff
	 *            the offset into the destination array
	 * @param length
	 *            the byte length to be copied
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             is thrown if the copy operation causes access of data outside
	 *             array bounds.
	 * @throws NullPointerException
	 *             is thrown if the source or dest array is null.
	 * @throws TransactionException
	 *             if the transactional copy cannot be completed.
	 */
	@TransactionType(TransactionTypeValue.REQUIRED)
	public static final short arrayCopy(byte[] src, short srcOff,
			byte[] dest, short destOff, short length)
            throws ArrayIndexOutOfBoundsException, NullPointerException,
			TransactionException {
		return cardvm.Memory.arrayCopy(src, srcOff, dest, destOff, length);
	}

	/**
	 * <p>
	 * Copies the bytes from the source byte array starting at offset srcOff to
	 * the destination array starting at offset destOff.<p>
	 * The update is not done atomically; failure during the copy might leave
	 * the destination array in an uncertain state. <p>
	 * The transaction status is not used or modified.
	 * 
	 * @param src
	 *            the source array
	 * @param srcOff
	 *            the offset into the source byte array
	 * @param dest
	 *            the destination array
	 * @param destOff
	 *            the offset into the destination array
	 * @param length
	 *            the byte length to be copied
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             is thrown if the copy operation causes access of data outside
	 *             array bounds.
	 * @throws NullPointerException
	 *             is thrown if the source or dest array is null.
	 */
	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	public static final short arrayCopyNonAtomic(byte[] src,
			short srcOff, byte[] dest, short destOff, short length)
			throws ArrayIndexOutOfBoundsException, NullPointerException {
		return cardvm.Memory.arrayCopyNonAtomic(src, srcOff, dest, destOff, length);
	}

	/**
	 * Fills the contents of an array with the specified byte value. Updates
	 * the contents of an array in unconditional manner. However failure during
	 * the fill operation can leave partial data.
	 * 
	 * @param bArray
	 *            the byte array
	 * @param bOff
	 *            the start offset
	 * @param bLen
	 *            the byte length
	 * @param value
	 *            the byte value
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if array access is out of bounds.
	 * 
	 * @throws NullPointerException
	 *             if the passed in array reference is null.
	 */
	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	public static final short arrayFillNonAtomic(byte[] bArray,
			short bOff, short bLen, byte value)
			throws ArrayIndexOutOfBoundsException, NullPointerException {
		return cardvm.Memory.arrayFillNonAtomic(bArray, bOff, bLen, value);
	}

	/**
	 * Compares two arrays.
	 * 
	 * @param src
	 *            the source array
	 * @param srcOff
	 *            the offset into the source byte array
	 * @param dest
	 *            the destination array
	 * @param destOff
	 *            the offset into the destination array
	 * @param length
	 *            the byte length to be compared
	 * 
	 * @return the comparison result
	 * 
	 * @throws NullPointerException
	 *             is thrown if array reference is null.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if array is accessed outside its bounds.
	 */
	public static final byte arrayCompare(byte[] src, short srcOff,
			byte[] dest, short destOff, short length)
			throws ArrayIndexOutOfBoundsException, NullPointerException {
		return cardvm.Memory.arrayCompare(src, srcOff, dest, destOff, length);
	}

	/**
	 * Makes a short from two bytes.
	 * 
	 * @param b1
	 *            the high byte
	 * @param b2
	 *            the low byte
	 * 
	 * @return the short value
	 */
	public static final short makeShort(byte b1, byte b2) {
		// b1 is sign-extended when it is promoted to int, but those upper bits are dropped by the
		// short cast. b2 must be masked with 0xff, or a negative low byte would subtract from the
		// high part. Example: b1 = 0x12 and b2 = (byte) 0x80 give 0x1200 + 0x80 = 0x1280. Without
		// the mask the result would be 0x1200 - 128 = 0x1180.
		return (short) ((b1 << 8) + (b2 & 0xff));
	}

	/**
	 * Extract shorts from a byte array.
	 * 
	 * @param bArray
	 *            the byte array
	 * @param bOff
	 *            the offset
	 * 
	 * @return the short value
	 * 
	 * @throws NullPointerException
	 *             is thrown if array reference is null.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if array is accessed outside its bounds.
	 */
	public static final short getShort(byte[] bArray, short bOff)
			throws NullPointerException, ArrayIndexOutOfBoundsException {
		// The value is read big-endian: bArray[bOff] is the high byte and bArray[bOff + 1] is the
		// low byte, combined and masked as in makeShort. Both indices must be in bounds. The
		// second offset is cast back to short, so bOff = 32767 wraps to -32768 and throws
		// ArrayIndexOutOfBoundsException rather than reading index 32768. Example: bytes 0x01,
		// 0xFF at bOff give 0x01FF = 511. Bytes 0xFF, 0xFE give -2.
		return (short) ((bArray[bOff] << 8) + (bArray[(short) (bOff + 1)] & 0xff));
	}

	/**
	 * Sets a short into a byte array.
	 * 
	 * @param bArray
	 *            the byte array
	 * @param bOff
	 *            the offset
	 * @param sValue
	 *            the short value
	 * 
	 * @throws TransactionException
	 *             if the transactional update cannot be completed.
	 * @throws NullPointerException
	 *             is thrown if array reference is null.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if array is accessed outside its bounds.
	 */
	@TransactionType(TransactionTypeValue.REQUIRED)
	public static final short setShort(byte[] bArray, short bOff,
			short sValue) throws TransactionException, NullPointerException,
			ArrayIndexOutOfBoundsException {
		return cardvm.Memory.setShort(bArray, bOff, sValue);
	}
}
