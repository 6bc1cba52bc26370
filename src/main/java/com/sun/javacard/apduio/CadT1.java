package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class handles the emulation of the T=1 transport protocol
 * used to send commands to the card emulator. The packets sent or 
 * received are wrapped in an additional <i>block protocol</i> that
 * adds a length field and a one-byte LRC to the T=1 block.
 * <p>
 * <b>T=1 block format definition:</b>
 * <table border=1>
 * <tr><td>Opcode</td><td>Length<td colspan=2>Real T=1 block data<td>LRC</td>
 * </tr>
 * <tr><td>Opcode</td><td>Length<td>Node address<td>PCB<td>LEN<td>INF<td align=center>...
 *                <td>LRC 
 * </tr>
 * </table>
 */


public class CadT1 extends CadDevice {
  /**
   * Communication buffer for sending to the card.
   */
  byte sendBuffer[] = new byte[40];
  /**
   * Communication buffer for receiving from the card.
   */
  byte recvBuffer[] = new byte[40];
  /**
   * Maximum IFS size.
   */
  public static final int MAX_IFS_SIZE = 32;
  /**
   * Internal constant : power up message opcode.
   */
  private final static byte BLOCKPROTOCOL_POWERUP = (byte) 0xF0;
  /**
   * Internal constant : power down message opcode.
   */
  private final static byte BLOCKPROTOCOL_POWERDOWN = (byte) 0xE0;
  /**
   * Internal constant : T=1 block message opcode.
   */
  private final static byte BLOCKPROTOCOL_COMMAND = (byte) 0x80;

  /**
   * Internal constant : offset of opcode byte in the block protocol wrapper message.
   */
  private final static int BLOCKPROTOCOL_OFFSET_OPCODE = 0;
  /**
   * Internal constant : offset of the 2-byte length field in the block protocol wrapper message.
   */
  private final static int BLOCKPROTOCOL_OFFSET_LENGTH = 1;
  /**
   * Internal constant : offset of T=1 block message in the wrapper message.
   */
  private final static int BLOCKPROTOCOL_OFFSET_MESSAGE = 3;
  /**
   * Internal constant : length of the block portion of the wrapper message.
   */
  private final static int BLOCKPROTOCOL_HEADER_SIZE = 3;
  /**
   * Internal constant : overhead of the block protocol.
   * This is the size of the header plus the LRC trailer.
   */
  private final static int BLOCKPROTOCOL_OVERHEAD_SIZE = 4;

  // =================================================

  /**
   * Create the T=1 class. 
   *
   * @param in The input stream
   * @param out The output stream
   * @see com.sun.javacard.apduio.CadT0
   */
  public CadT1(InputStream in, OutputStream out) {
    super(CadDevice.PROTOCOL_T1, in, out);
  }

  // =================================================

  /**
   * Sends a block protocol message when BlockProtocol.sendBuffer
   * is filled with a block protocol message.
   * 
   * @param msgLen Length of the message to send
   * @throws EOFException Connection failure.
   * @throws IOException Streams failure.
   */
  synchronized void sendBlockProtocolMessage(int msgLen) throws IOException, T1Exception {
    // Writes the first msgLen bytes of sendBuffer as they are; the caller must already have filled
    // in the header, the block and the LRC.
    out.write(sendBuffer, 0, msgLen);
    out.flush();
  }

  // =================================================

  /**
   * Receives a Block Protocol Message 
   * 
   * @return The length of the message received.
   * @throws EOFException Connection failure.
   * @throws IOException Streams failure.
   */
  synchronized int receiveBlockProtocolMessage() throws IOException, T1Exception {
    int recvLen, lenT1Block;
    // The header is the opcode followed by a two-byte big-endian length; the block and the
    // one-byte LRC follow it.
    recvLen = readFully(0, BLOCKPROTOCOL_HEADER_SIZE);
    if (recvLen < 0) throw new EOFException();
    lenT1Block = (recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] << 8 ) | recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1];
    // With a 40-byte buffer, 37 bytes follow the header, so the largest accepted block is 36 bytes
    // plus the LRC.
    if (lenT1Block < 0 || lenT1Block + 1 > recvBuffer.length - BLOCKPROTOCOL_OFFSET_MESSAGE)
      throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
    // recvLen adds the header to the rest, giving block length + 4; callers subtract the 4.
    recvLen += readFully(BLOCKPROTOCOL_OFFSET_MESSAGE, lenT1Block+1);
    // Power-down is tested before the opcode check, so it returns the marker instead of throwing.
    if ((recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] == BLOCKPROTOCOL_POWERDOWN)){
      // As an int this is -14, which cannot be confused with a real length.
      return APDUConnection.POWER_DOWN_MESSAGE;
    }
    if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_COMMAND)
      throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
    return recvLen;
  }

  // =================================================

  /**
   * Sends the T=1 block and receives the answer block.
   * 
   * @param blockTo The block to send
   * @param blockFrom The block that receives the answer
   *
   * @return True if an answer block was received
   * @throws EOFException Connection failure.
   * @throws IOException Streams failure.
   */
  public synchronized boolean exchangeBlock(T1Block blockTo, T1Block blockFrom) throws IOException, T1Exception {
    int blockLen;
    // Wraps the block as opcode 0x80, a big-endian length, the block, then the XOR LRC. Example: a
    // 5-byte block gives length bytes 0x00 0x05, the LRC at index 8 and 9 bytes sent.
    byte[] blockData = blockTo.toByteArray();

    // Add block protocol selector and message length
    blockLen = blockData.length;
    sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (blockLen>>8);
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1] = (byte) blockLen;

    // The block must fit after the 3-byte header with room for the LRC, which is at most 36 bytes
    // in the 40-byte sendBuffer.
    System.arraycopy(blockData,0, sendBuffer,BLOCKPROTOCOL_OFFSET_MESSAGE,  blockLen);
    sendBuffer[blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE] = computeLRC(sendBuffer,0,blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE);

    // now send the block protocol message
    sendBlockProtocolMessage(blockLen+BLOCKPROTOCOL_OVERHEAD_SIZE);
    blockLen = receiveBlockProtocolMessage();
    // -1 or the power-down marker means no answer block, and blockFrom is left untouched.
    if (blockLen == -1 || blockLen == APDUConnection.POWER_DOWN_MESSAGE)
      return false;
    // Subtracting 4 removes the 3 header bytes and the LRC.
    blockFrom.readBlockInstance(recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen - BLOCKPROTOCOL_OVERHEAD_SIZE);
      return true;
  }

  /**
   * Same as the receive half of exchangeBlock: returns false on -1 or power-down, otherwise fills
   * blockFrom.
   */
  public synchronized boolean receiveBlock(T1Block blockFrom) throws IOException, T1Exception {
    int blockLen;
    blockLen = receiveBlockProtocolMessage();
    if(blockLen == -1 || blockLen == APDUConnection.POWER_DOWN_MESSAGE) return false;
    blockFrom.readBlockInstance(recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen - BLOCKPROTOCOL_OVERHEAD_SIZE);
    return true;
  }

  /**
   * Transmit the ATR (Answer To Reset), this is just the ATR bytes with
   * a block protocol wrapper
   * 
   * @param atrData  The bytes of atr
   * 
   */
  public boolean sendATR(byte[] atrData) throws IOException, T1Exception {
    // Uses the same wrapper as T=1 blocks, with opcode 0x80. Always returns true; failures surface
    // only as exceptions.
    int blockLen;
    // Add block protocol selector and message length
    blockLen = atrData.length;
    sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (blockLen>>8);
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1] = (byte) blockLen;
    System.arraycopy(atrData,0, sendBuffer,BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen);
    sendBuffer[blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE] = computeLRC(sendBuffer,0,blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE);

    // now send the block protocol message
    sendBlockProtocolMessage(blockLen+BLOCKPROTOCOL_OVERHEAD_SIZE);
    return true;
  }

  // =================================================

  public int getMaxIFSSize() {
    return MAX_IFS_SIZE;
  }

  // =================================================


  /**
   * Retrieve the ATR (Answer To Reset) 
   *
   * @return The bytes of the ATR or null if imcomplete ATR 
   * @throws EOFException Connection failure.
   * @throws IOException Streams failure.
   */
  public byte[] retrieveATR() throws IOException, T1Exception {
    // Returns null for a wrong opcode, a zero or negative length, a length too large for
    // recvBuffer, or an LRC mismatch; it throws only on EOF.
    int recvLen;
    int lenATR;
    byte theATR[];

    recvLen = readFully(0, BLOCKPROTOCOL_HEADER_SIZE);
    if(recvLen < 0) throw new EOFException();
    if(recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_COMMAND) 
      return null;
      lenATR = (recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] << 8 ) | recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1];
      if(lenATR <= 0) return null;
      if(lenATR + 1 > recvBuffer.length - BLOCKPROTOCOL_OFFSET_MESSAGE) return null;
      recvLen = readFully(BLOCKPROTOCOL_OFFSET_MESSAGE, lenATR+1);
      // XOR over header, data and LRC is 0 when the LRC matches. Example: lenATR 10 XORs 14 bytes.
      if(computeLRC(recvBuffer,0,lenATR+BLOCKPROTOCOL_OVERHEAD_SIZE) != 0) 
        return null;
      theATR = new byte[lenATR];
      System.arraycopy(recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, theATR, 0, lenATR);
     return theATR;
  }

  /**
   * Receive a power Up message.
   *
   * @return true if the received message is a power up message.
   * @throws IOException if a communication failure occured.
   */
  public synchronized boolean receivePowerUp() throws IOException, T1Exception {
    int recvLen;
    int noOfBytesToRead;

    // The whole message is read and discarded whatever it is; true only when the opcode is 0xF0.
    recvLen = readFully(0, BLOCKPROTOCOL_HEADER_SIZE);
    noOfBytesToRead = (recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] << 8 ) | recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1];
    if (noOfBytesToRead < 0 || noOfBytesToRead + 1 > recvBuffer.length - BLOCKPROTOCOL_OFFSET_MESSAGE)
      throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
    recvLen = readFully(BLOCKPROTOCOL_OFFSET_MESSAGE, noOfBytesToRead+1);

    if(recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_POWERUP) return false;
  
    return true;
  }

  // =================================================

  /**
   * Send a power Up message by constructing a
   * message containing a block protocol opcode
   * and sends the message. An exception is thrown 
   * if the communication between client and card 
   * failed.
   *
   * @throws IOException if a communication failure.
   */
  public synchronized void sendPowerUp() throws IOException, T1Exception {
    // Four bytes: 0xF0, 0x00, 0x00, then the LRC, which works out to 0xF0 because both length
    // bytes are zero.
    sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_POWERUP;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = 0;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1] = 0;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+2] = computeLRC(sendBuffer,0,BLOCKPROTOCOL_HEADER_SIZE);
    // now send binary on the line
    sendBlockProtocolMessage(BLOCKPROTOCOL_OVERHEAD_SIZE);
  }

  // =================================================

  /**
   * Send a power Down message by constructing a
   * message containing a block protocol opcode
   * and sends the message. An exception is thrown 
   * if the communication between client and card 
   * failed.
   *
   * @throws IOException if a communication failure.
   */
  public synchronized void sendPowerDown() throws IOException, T1Exception {
    // As in sendPowerUp, but with opcode 0xE0, so the LRC is also 0xE0.
    sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_POWERDOWN;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = 0;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1] = 0;
    sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+2] = computeLRC(sendBuffer,0,BLOCKPROTOCOL_HEADER_SIZE);
    // now send binary on the line
    sendBlockProtocolMessage(BLOCKPROTOCOL_OVERHEAD_SIZE);
  }

  // =================================================

  /**
   * Reads exactly len bytes into recvBuffer at offset, however the stream splits them.
   *
   * @return len
   * @throws EOFException The stream ended first.
   */
  private int readFully(int offset, int len) throws IOException {
    for (int done = 0; done < len; ) {
      int n = in.read(recvBuffer, offset + done, len - done);
      if (n < 0) throw new EOFException();
      done += n;
    }
    return len;
  }

  // =================================================

  private byte computeLRC(byte[] buffer, int offset, int len) {
    // Plain XOR of len bytes from offset; XOR over a whole message including its LRC byte gives 0.
    byte lrcVal = 0;
    for(int i=0; i<len; i++) {
      lrcVal ^=  buffer[offset+i];
    }
    return lrcVal;
  }

  // =================================================
}
