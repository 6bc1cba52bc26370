package com.sun.javacard.apduio;

import java.util.MissingResourceException;

/**
 * This class defines all exceptions thrown in case of errors in the transport
 * layer. Errors of the transport layer are not APDU errors. They are errors of
 * the transport layer working underneath APDU.
 */
public class T1Exception extends CadTransportException {
	public static final int T1_WRONG_LENGTH = -128;
	public static final int T1_UNINITIALIZED = -127;
	public static final int T1_BLOCK_IO_ERROR = -126;
	public static final int T1_FUNCTION_NOT_SUPPORTED = -125;
	public static final int T1_PROTOCOL_VIOLATION = -124;
	public static final int T1_BAD_CHECKSUM = -123;

	/**
	 * constructor
	 * 
	 * @param status
	 *            the code
	 */
	public T1Exception(int status) {
		super(status);
	}

	/**
	 * convert to a String
	 * 
	 * @return the string
	 */
	public String toString() {
		String str;
		try {
			// The status is appended in decimal after "0x", so T1_BLOCK_IO_ERROR prints
			// "T1Exception.0x-126".
			str = "T1Exception.0x" + status;
		} catch (MissingResourceException e) {
			try {
				str = "T1Exception";
			} catch (MissingResourceException ex) {
				str = "0x" + Integer.toHexString(status);
			}
		}

		return str;
	}
}
