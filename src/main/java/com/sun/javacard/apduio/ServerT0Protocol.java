package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Forwards every call to the current state object, which switches states through changeState.
 * Listeners hear only of changes into the closed or open state.
 */
public final class ServerT0Protocol {

	TLP224Message tlp224Msg;

	CadT0 cad;

	private T0ServerState state;

	private Vector<CadServerListener> listeners = new Vector<CadServerListener>();

	// =================================================

	/**
	 * Constructs a T=0 protocol with an input stream "in" and output stream
	 * "out" The state of the protocol is closed.
	 */
	public ServerT0Protocol(InputStream in, OutputStream out) {
		cad = new CadT0(in, out);
		tlp224Msg = new TLP224Message();
		// The protocol starts closed, and no listener is told of this first state.
		state = T0ServerClosed.instance();
	}

	// =========================================

	void changeState(T0ServerState newState) {
		// The state is stored before listeners run, so they see the new state. Each listener gets
		// a fresh CadEvent; states other than closed or open notify nobody.
		state = newState;
		for (int i = 0; i < listeners.size(); i++) {
			if (state instanceof T0ServerClosed) {
				listeners.elementAt(i)
						.powerDown(new CadEvent(this));
			} else if (state instanceof T0ServerOpen) {
				listeners.elementAt(i)
						.powerUp(new CadEvent(this));
			}
		}
	}

	// =========================================

	/**
	 * A reader whose stream failed has gone: the protocol closes as on a
	 * power-down, so that the listeners take the next reader as a new session.
	 * 
	 * @return 1, the result of an I/O error
	 */
	private byte readerLost() {
		changeState(T0ServerClosed.instance());
		return 1;
	}

	// =========================================

	/**
	 * Adds "listener" as a listener of this event.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public void addCadServerListener(CadServerListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice; removeElement drops
		// only the first occurrence.
		listeners.addElement(listener);
	}

	// =========================================

	/**
	 * Removes "listener" as a listener of this event.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public void removeCadServerListener(CadServerListener listener) {
		listeners.removeElement(listener);
	}

	// =========================================

	/**
	 * Receives a command in T=0 protocol.
	 * 
	 * @param command
	 *            the buffer receiving the command.
	 * @return the result of the current state, or 1 on a protocol or I/O
	 *         error.
	 */
	public byte t0RcvCommand(byte[] command) {
		try {
			// The result is narrowed to byte. Both exception types map to 1, the same value a
			// state may return, so callers cannot tell them apart.
			return (byte) state.t0RcvCommand(this, command);
		} catch (TLP224Exception e) {
			return 1;
		} catch (java.io.IOException e) {
			return readerLost();
		}
	}

	// =========================================

	/**
	 * Sends a status word and receives the next command in T=0 protocol.
	 * 
	 * @param command
	 *            the buffer receiving the command.
	 * @param sw1sw2
	 *            the status word to send. CaD does not check whether sw1sw2
	 *            equals any valid value, or not.
	 * @return the result of the current state, or 1 on a protocol or I/O
	 *         error.
	 */
	public byte t0SndStatusRcvCommand(byte[] command, short sw1sw2) {
		try {
			return (byte) state.t0SndStatusRcvCommand(this, command, sw1sw2);
		} catch (TLP224Exception e) {
			return 1;
		} catch (java.io.IOException e) {
			return readerLost();
		}
	}

	// =========================================

	/**
	 * Receives data in T=0 protocol.
	 * 
	 * @param theData
	 *            the buffer into which data are written.
	 * @param theOffset
	 *            the offset of the buffer into which data are written.
	 * @param length
	 *            the number of bytes to receive.
	 * @param ack
	 *            the procedure byte.
	 * @return the result of the current state, or 1 on a protocol or I/O
	 *         error.
	 */
	public byte t0RcvData(byte[] theData, short theOffset, short length,
			byte ack) {
		try {
			return (byte) state.t0RcvData(this, theData, theOffset, length, ack);
		} catch (TLP224Exception e) {
			return 1;
		} catch (java.io.IOException e) {
			return readerLost();
		}
	}

	// =========================================

	/**
	 * Sends data in T=0 protocol. Take the data at "theOffset" to
	 * "theOffset+length" from theData and send them to the reader.
	 * 
	 * @param theData
	 *            the buffer from which data are taken to be sent.
	 * @param theOffset
	 *            the buffer offset from which data are taken to be sent.
	 * @param length
	 *            the number of bytes to be sent.
	 * @param ack
	 *            the procedure byte.
	 * @return the result of the current state, or 1 on a protocol or I/O
	 *         error.
	 */
	public byte t0SndData(byte[] theData, short theOffset, short length,
			byte ack) {
		try {
			return (byte) state.t0SndData(this, theData, theOffset, length, ack);
		} catch (TLP224Exception e) {
			return 1;
		} catch (java.io.IOException e) {
			return readerLost();
		}
	}

	// =========================================

	/**
	 * Sends data in T=0 protocol. Take the data at "theOffset" to
	 * "theOffset+length" from theData and send them to the reader.
	 * 
	 * @param theData
	 *            the buffer from which data are taken to be sent.
	 * @param theOffset
	 *            the buffer offset from which data are taken to be sent.
	 * @param length
	 *            the number of bytes to be sent.
	 * @return the result of the current state, or 1 on a protocol or I/O
	 *         error.
	 */
	public byte t0SndData(byte[] theData, short theOffset, short length) {
		try {
			// Overload with no procedure byte; its errors map to 1 in the same way.
			return (byte) state.t0SndData(this, theData, theOffset, length);
		} catch (TLP224Exception e) {
			return 1;
		} catch (java.io.IOException e) {
			return readerLost();
		}
	}

	// =========================================

	/**
	 * Sends the ATR through the current state.
	 * 
	 * @param atr the ATR bytes
	 * @throws IOException
	 * @throws TLP224Exception
	 */
	public void sendATR(byte[] atr) throws IOException, TLP224Exception{
		// Unlike the other methods, this one lets exceptions propagate to the caller.
		state.sendATR(this, atr);
	}

}
