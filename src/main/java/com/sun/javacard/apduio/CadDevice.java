package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for the protocol devices. Holds the protocol byte and the two streams that subclasses read
 * and write directly.
 */
public abstract class CadDevice {

	  /**
	   * Selects T=0 protocol supported.
	   */
	  public static final byte PROTOCOL_T0 = 0x00;
	  /**
	   * Selects T=1 protocol supported.
	   */
	  public static final byte PROTOCOL_T1 = 0x01;
	  /**
	   * Selects the TCL protocol.
	   */
	  public static final byte PROTOCOL_TCL = 0x5B;
	  /**
	   * Selects the PCSC protocol.
	   */
	  public static final byte PROTOCOL_PCSC = (byte) 0xAB;

	  /**
	   * The protocol used to communicate with the device implementation.
	   */
	  protected byte deviceProtocol;
	  /**
	   * The input stream.
	   */
	  protected InputStream in;
	  /**
	   * The ouput stream.
	   */
	  protected OutputStream out;

	  // =================================================

	  /**
	   * Constructs a device with its protocol and streams.
	   * @param deviceProtocol one of the supported device protocols.
	   * @param in  the input stream for this device.
	   * @param out the output stream for this device.
	   */
	  protected CadDevice(byte deviceProtocol, InputStream in, OutputStream out) {
	    this.in = in;
	    this.out = out;
	    this.deviceProtocol = deviceProtocol;
	  }


	  /**
	   * Gets the protocol used to communicate with the device. This can be as 
	   * follows : PROTOCOL_T0, PROTOCOL_T1, PROTOCOL_TCL or PROTOCOL_PCSC.
	   *
	   * @return the device protocol used for communication with this device.
	   */
	  public byte getDeviceProtocol() {
	    return deviceProtocol;
	  }


	  /**
	   * Closes the streams of this device.
	   *
	   * @throws IOException if an error occurred while closing the device.
	   */
	  public void close() throws IOException {
	    // Both fields are set to null, so a second close, or any I/O after close, throws
	    // NullPointerException.
	    in.close();
	    in = null;

	    // Flushed before close so that buffered bytes still reach the device.
	    out.flush();
	    out.close();
	    out = null;
	  }

	  // =================================================

}
