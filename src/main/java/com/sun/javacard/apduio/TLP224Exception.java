package com.sun.javacard.apduio;

import java.util.MissingResourceException;

/**
 * This class defines all exceptions of the transport layer TLP224. They are not
 * ISO7816 APDU errors, but transport errors.
 */
public class TLP224Exception extends CadTransportException {

	/**
	 * Constructor
	 * 
	 * @param status
	 *            the code for this exception
	 */
	public TLP224Exception(int status) {
		super(status);
	}

	/**
	 * convert this exception into a String
	 * 
	 * @return the String
	 */
	public String toString() {
		String str;
		try {
			// The status is appended in decimal after "0x", so status 9 prints
			// "TLP224Exception.0x9".
			str = "TLP224Exception.0x" + status;
		} catch (MissingResourceException e) {
			try {
				str = "TLP224Exception";
			} catch (MissingResourceException ex) {
				str = "0x" + Integer.toHexString(status);
			}
		}

		return str;
	}
}
