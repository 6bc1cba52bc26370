package com.sun.javacard.apduio;

import com.sun.javacard.jcre.JCRuntime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines the T=0 protocol for client side.
 */
public class CadT0 extends CadDevice {

  /**
   * Set once the first byte read has been checked as 0x36, or once anything is sent; after that
   * the first-byte check is skipped.
   */
  private boolean protocolByteReceived = false;

  // =================================================

  /**
   * Constructs an CadT0 object with the communication streams.
   * @param in  the communication's input stream.
   * @param out the communication's output stream.
   * @see com.sun.javacard.apduio.CadT1
   */
  public CadT0(InputStream in, OutputStream out) {
    super(CadDevice.PROTOCOL_T0, in, out);
  }
  

  // -------------------------------------------------

  public synchronized void receiveTLP224Message(TLP224Message msg)
    throws IOException, TLP224Exception {
    // The test runs before the increment, so nTry 0 to 5 pass and the seventh attempt throws
    // TLP224Exception(0x01).
    int nTry = 0;
    while (true) {
      // wait for a message and check its validity

      // if have retried more than 5 times, throw exception
      if (nTry++ > 5)
        throw new TLP224Exception(0x01);
      
      int hiNib, loNib;
      boolean messageTooLong = false;
      boolean xmitError = false;
      byte[] msgData = msg.getData();
      int got = 0;

      // read until ETX or EOF
      for (;;) {
    	// Each data byte arrives as two ASCII hex characters; 0x03 (ETX) ends the message.
    	hiNib = in.read();	  

    	if(!protocolByteReceived){

       		// This runs before the ETX and EOF tests, so a first byte of 0x03 or -1 also stops the
       		// runtime.
       		if(hiNib != (byte)0x36) {
       			System.err.println("First command is not PowerUp," +
       			" or T=0/T=1 protocol mismatch between the client and card - EXITING");
       				in.close();
       				JCRuntime.exit(1);
       		}

       		protocolByteReceived = true;
       	}
        if (hiNib == TLP224Message.EOT)
          break;   
        if (hiNib == -1)
          throw new EOFException();

        // read and translate the next two chars
        hiNib -= 0x30;
        // '0'-'9' become 0-9; 'A'-'F' (0x41-0x46) need 7 more off to give 10-15. Lower-case 'a'
        // gives 42 and is flagged as an error.
        if (hiNib > 9)
          hiNib -= 7;
        if (hiNib < 0 || hiNib > 15)
          xmitError = true;
        loNib = in.read();

        // An ETX in the low position means an odd character count.
        if (loNib == TLP224Message.EOT) {
          xmitError = true;
          break;
        }
        if (loNib == -1)
          throw new EOFException();
        loNib -= 0x30;
        if (loNib > 9)
          loNib -= 7;
        if (loNib < 0 || loNib > 15)
          xmitError = true;

        // ignore message data if already over the limit
        if (!messageTooLong && !xmitError) {
          // Past the buffer end, bytes are dropped but reading goes on to ETX, so the next message
          // starts aligned.
          try {
            msgData[got++] = (byte)((hiNib << 4) | loNib);
          } catch (ArrayIndexOutOfBoundsException e) {
            messageTooLong = true;
          }
        }
      }

      // check whether we need to send a Tx error
      if (xmitError) {
        System.out.println("<-- message received with transmission error");
        transmissionError();
        continue;
      }

      // check for buffer overflow before this happens
      if (messageTooLong) {
        System.out.println("<-- received message too long");
        statusResponse(TLP224Message.STATUS_MESSAGE_TOO_LONG);
        continue;
      }

      // got counts opcode, length, payload and LRC, so the length byte must equal got-3 and the
      // last byte must be the LRC of the rest.
      msg.setLength(got);
      System.out.println("<-- " + msg);

      // check LRC 
      if (msgData[got-1] != (byte) msg.computeLRC(got-1)) {
        transmissionError();
        continue;
      }

      // check length 
      if (msgData[1] != (byte) (got-3)) {
        transmissionError();
        continue;
      }

      // check opcode
      if ((msgData[0] != TLP224Message.ACK) && (msgData[0] != (byte) TLP224Message.NACK)) {
        // Any opcode other than 0x60 or 0xE0 is answered with status 0x09 and the message is read
        // again.
        statusResponse(TLP224Message.STATUS_PROTOCOL_ERROR);
        continue;
      }
      return;
    }
  }

  // -------------------------------------------------

  public void sendTLP224Message(TLP224Message msg) throws IOException {
    // translate to hex

	  protocolByteReceived = true;
    byte[] msgData = msg.getData();
    for (int i = 0; i < msg.getLength(); i++) {
      // Each byte goes out as two upper-case hex characters, then ETX. Example: 0x3C is sent as
      // '3' (0x33) then 'C' (0x43).
      int nib = (msgData[i] >> 4) & 0x0f;
      if (nib < 10)
        nib += 0x30;
      else
        nib += 0x37;
      out.write(nib);
      nib = (msgData[i]) & 0x0f;
      if (nib < 10)
        nib += 0x30;
      else
        nib += 0x37;
      out.write(nib);
    }
    out.write(TLP224Message.EOT);
    out.flush();
  }

  // -------------------------------------------------

  // send one of the 'softer' error messages. 

  public void statusResponse(int errorCode) throws IOException {

    // now send a data packet.
    TLP224Message msg = new TLP224Message(new byte[4]);
    byte[] msgData = msg.getData();
    // Four bytes: opcode 0x60, length 1, the code, then the LRC over the first three.
    msgData[0] = TLP224Message.ACK;
    msgData[1] = 0x01;
    msgData[2] = (byte) errorCode;
    msgData[3] = (byte) msg.computeLRC(3);
    msg.setLength(4);

    sendTLP224Message(msg); 
  }

  // -------------------------------------------------

  // mark message as transmission error

  private void transmissionError() throws IOException {
    TLP224Message msg = new TLP224Message(new byte[3]);
    byte[] msgData = msg.getData();
    // Three bytes: opcode 0xE0, length 0, then the LRC over the first two.
    msgData[0] = (byte) TLP224Message.NACK;
    msgData[1] = 0x00;
    msgData[2] = (byte) msg.computeLRC(2);
    msg.setLength(3);
    sendTLP224Message(msg);
  }

  // =================================================

}
