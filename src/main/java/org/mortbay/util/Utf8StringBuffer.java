/*
 * Decodes UTF-8 bytes one at a time into a StringBuffer, keeping state between calls. A lead byte
 * sets the count of continuation bytes still expected and the starting bits. Each continuation
 * byte shifts in six more bits, and the character is appended when the count reaches zero. A
 * broken sequence becomes '?'.
 */
package org.mortbay.util;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/* ------------------------------------------------------------ */
/**
 * Utf8StringBuffer Buffer for writing UTF8 characters.
 * 
 * This class wraps a standard {@link java.lang.StringBuffer} and provides
 * methods to append UTF8 bytes. Malformed sequences cause '?' to be written.
 * 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Utf8StringBuffer {
	StringBuffer buffer;

	/**
	 * Continuation bytes still expected; 0 between characters.
	 */
	int more;

	int bits;

	// ------------------------------------------------------------
	Utf8StringBuffer() {
		buffer = new StringBuffer();
	}

	// ------------------------------------------------------------
	Utf8StringBuffer(int capacity) {
		buffer = new StringBuffer(capacity);
	}

	// ------------------------------------------------------------
	public void append(byte b) {
		// Bytes are signed, so 0x00-0x7F are single-byte characters and 0x80-0xFF take the else
		// branch.
		if (b >= 0) {
			if (more > 0) {
				buffer.append('?');
				more = 0;
				bits = 0;
			} else {
				buffer.append((char) (0x7f & b));
			}
		} else {
			if (more == 0) {
				// A 10xxxxxx byte with nothing pending is a stray continuation.
				if ((b & 0xc0) != 0xc0) {
					buffer.append('?');
					more = 0;
					bits = 0;
				} else if ((b & 0xe0) == 0xc0) {
					// For example, 0xC3 starts with 110, so one continuation follows and its low
					// five bits 0x03 are kept.
					more = 1;
					bits = b & 0x1f;
				} else if ((b & 0xf0) == 0xe0) {
					more = 2;
					bits = b & 0x0f;
				} else if ((b & 0xf8) == 0xf0) {
					more = 3;
					bits = b & 0x07;
				} else if ((b & 0xfc) == 0xf8) {
					more = 4;
					bits = b & 0x03;
				} else if ((b & 0xfe) == 0xfc) {
					more = 5;
					bits = b & 0x01;
				}
			} else {
				// A lead byte where a continuation was expected yields one '?' and is itself
				// dropped.
				if ((b & 0xc0) == 0xc0) {
					buffer.append('?');
					more = 0;
					bits = 0;
				} else {
					// Continuing the example, 0xA9 adds 0x29: (0x03 << 6) | 0x29 = 0xE9, which is
					// appended.
					bits = (bits << 6) | (b & 0x3f);
					more--;
					if (more == 0) {
						buffer.append((char) bits);
					}
				}
			}
		}
	}

	// ------------------------------------------------------------
	public int length() {
		return buffer.length();
	}

	// ------------------------------------------------------------
	public void reset() {
		// Also clears the pending state, so a half-read sequence cannot carry into new text.
		buffer.setLength(0);
		more = 0;
		bits = 0;
	}

	// ------------------------------------------------------------
	public StringBuffer getStringBuffer() {
		return buffer;
	}

	// ------------------------------------------------------------
	public String toString() {
		return buffer.toString();
	}
}
