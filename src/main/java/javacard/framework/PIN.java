package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.SensitiveType;
import lorvozo.security.SensitivityValue;

/**
 * The PIN interface is used to represent a Personal Identification Number (PIN)
 * object.
 * */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SensitiveType(sensitivity=SensitivityValue.FULL)
public interface PIN {

	/**
	 * Returns the number of times left the PIN can be validated wrongly.
	 * 
	 * @return the number of times left the PIN can be validated wrongly. <p>May
	 *         return zero if the PIN is blocked.
	 */
	public byte getTriesRemaining();

	/**
	 * Validates the PIN and changes the validated state of the PIN object to
	 * true upon success. The number of tries left remaining to validate a wrong
	 * pin is decremented on failure of the PIN validation and is reset
	 * otherwise. The validated state of the PIN object is reset for all card
	 * reset or failed validation. When the number of tries left remaining has
	 * reached 0, further attempts to validate the PIN with this method always
	 * return false whether or not the provided pin value is correct.
	 * 
	 * @param pin
	 *            the PIN value to be checked
	 * 
	 * @param offset
	 *            the starting offset in pin
	 * 
	 * @param length
	 *            the PIN length
	 * 
	 * @return true if the PIN can be validated within the number of tries
	 *         allowed
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if array access is out of bounds.
	 * 
	 * @throws NullPointerException
	 *             if the passed in array reference is null.
	 */
	public boolean check(byte[] pin, short offset, byte length)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	/**
	 * Returns the current validated state of this PIN object.
	 * 
	 * @return true if the PIN has been successfully validated since the last
	 *         card reset.
	 */
	public boolean isValidated();

	/**
	 * Invalidates this PIN. This resets the validated state of the PIN object.
	 */
	public void reset();
}
