package com.sun.javacard.apduio;

/**
 * CadT1 receive methods return this marker in place of a length when a power-down message arrives.
 */
public class APDUConnection {
	/**
	 * Power down Message.
	 */
	// 0xF2
	public static final byte POWER_DOWN_MESSAGE = (byte) 0xF2;
}
