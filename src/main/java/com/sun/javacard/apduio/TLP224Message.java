package com.sun.javacard.apduio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * This class defines a TLP224 message
 */

public class TLP224Message {

	public static final int EOT = 0x03;

	public static final int ACK = 0x60;

	public static final int NACK = 0xe0;

	/* CAD control message defines */

	public static final int POWER_DOWN = 0x4d;

	public static final int POWER_UP = 0x6e;

	/* ISO transport defines */

	public static final int ISO_INPUT = 0xda;

	public static final int ISO_OUTPUT = 0xdb;

	/* command offsets */

	public static final int OFFSET_CLA = 0x03;

	public static final int OFFSET_INS = 0x04;

	public static final int OFFSET_P1 = 0x05;

	public static final int OFFSET_P2 = 0x06;

	public static final int OFFSET_P3 = 0x07;

	public static final int OFFSET_DATA_IN = 0x08;

	// status word
	public static final int STATUS_SUCCESS = 0x00;

	public static final int STATUS_INCORRECT_NUMBER_OF_ARGS = 0x03;

	public static final int STATUS_COMMAND_UNKNOWN = 0x04;

	public static final int STATUS_PROTOCOL_ERROR = 0x09;

	public static final int STATUS_ISO_CMD_ERROR = 0x11;

	public static final int STATUS_MESSAGE_TOO_LONG = 0x12;

	public static final int STATUS_CARD_TURNED_OFF = 0x15;

	public static final int STATUS_UNKNOWN_PROTOCOL = 0x17;

	public static final int STATUS_ISO_LC_ERROR = 0x1a;

	public static final int STATUS_CARD_PROTOCOL_ERROR = 0xa1;

	public static final int STATUS_CARD_MALFUNCTION = 0xa2;

	public static final int STATUS_CARD_ABORTED_CHAINING = 0xa4;

	public static final int STATUS_READER_ABORTED_CHAINING = 0xa5;

	public static final int STATUS_INVALID_PROCEDURE_BYTE = 0xe4;

	public static final int STATUS_INTERRUPTED_EXCHANGE = 0xe5;

	public static final int STATUS_CARD_ERROR = 0xe7;

	public static final int STATUS_CARD_REMOVED = 0xf7;

	public static final int STATUS_CARD_MISSING = 0xfb;

	public static final int MAX_MESSAGE_LEN = 258;

	private byte buf[];

	private int len;

	public ByteArrayInputStream dataIn;

	public ByteArrayOutputStream dataOut;

	/**
	 * TLP224 message constructor
	 */
	public TLP224Message() {
		// len counts the bytes in use, and buf may be longer than that.
		buf = new byte[MAX_MESSAGE_LEN];
		len = 0;
	}

	/**
	 * TLP224 message constructor
	 */
	public TLP224Message(byte buf[]) {
		if (buf == null) {
			throw new IllegalArgumentException();
		}
		// The caller's array is kept by reference, so later writes to it change this message.
		this.buf = buf;
		len = 0;
	}

	/**
	 * Retrieve the data buffer
	 * 
	 * @return the internal data buffer
	 */
	public byte[] getData() {
		return buf;
	}

	/**
	 * Retrieve the length
	 * 
	 * @return the current message length
	 */
	public int getLength() {
		return len;
	}

	/**
	 * Set the buffer array
	 * 
	 * @param newBuf
	 *            the new data buffer
	 */
	public void setData(byte newBuf[]) {
		if (newBuf == null) {
			throw new IllegalArgumentException();
		}
		// len is not adjusted here and may exceed the new buffer until setLength is called.
		buf = newBuf;
	}

	/**
	 * Set the length
	 * 
	 * @param newLen
	 *            set length to this value
	 */
	public void setLength(int newLen) {
		// Only the upper bound is checked. A negative length is stored, and toString then returns
		// "".
		if (newLen > buf.length) {
			throw new IllegalArgumentException();
		}
		len = newLen;
	}

	/**
	 * compute the lrc for the given length
	 * 
	 * @param length
	 *            the length of the buffer to build the lrc over
	 * @return the lrc value
	 */
	public int computeLRC(int length) {
		// XOR over the first length bytes, masked to 0..255. For example, 0x60 then 0x03 gives
		// 0x63. A length beyond buf.length throws.
		int lrc = 0x00;
		for (int i = 0; i < length; i++) {
			lrc ^= buf[i];
		}
		return (lrc & 0xff);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (len <= 0) {
			return "";
		}
		// first byte
		if (buf[0] == ACK) {
			sb.append("<ACK>");
		} else if (buf[0] == (byte) NACK) {
			sb.append("<NACK>");
		} else {
			sb.append("<" + Integer.toHexString(buf[0] & 0xff) + ">");
		}

		for (int i = 1; i < len; i++) {
			// Pads single-digit values, so 0x05 prints as "05".
			if ((buf[i] & 0xff) <= 0x0f) {
				sb.append(", 0");
			} else {
				sb.append(", ");
			}
			sb.append(Integer.toHexString(buf[i] & 0xff));
		}
		return sb.toString();
	}

}
