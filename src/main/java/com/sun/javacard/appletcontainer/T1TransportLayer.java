package com.sun.javacard.appletcontainer;

import com.sun.javacard.apduio.T1APDUConnection;

/**
 * Every method forwards to the one connection and returns its result unchanged, so status codes
 * and buffer contents come from the connection.
 */
public class T1TransportLayer extends APDUTransportLayer {
  private T1APDUConnection apduConnection;
  /**
   * The connection is built once per instance from the given port and protocol and is never
   * replaced.
   */
  public T1TransportLayer(int port, int protocol) {
    apduConnection = new T1APDUConnection(port, protocol);
  }
  // initializes the apdu buffer
  // return Std apdu buffer
  public byte[] initAPDUBuffer() {
	return apduConnection.t1InitAPDUBuffer();
  }

  // sends one block from the apdu buffer and waits for acknowledgement
  public short t1SndBlockRcvAck(short blockOffSet, short blockLen,
                                boolean isLastBlock) {
    return apduConnection.t1SndBlockRcvAck(blockOffSet, blockLen, isLastBlock);
  }
  // receives one block of data into the apdu buffer at the given offset
  public short t1RcvBlock(short blockOffSet, short dataLimit) {
    return apduConnection.t1RcvBlock(blockOffSet, dataLimit);
  }
  // receives the remaining data and discards it
  public short t1RcvAndDiscardData(short numBytesExpected, short numBytesReceived) {
    return apduConnection.t1RcvBlockDiscardData(numBytesExpected,
                                                numBytesReceived);
  }
  // aborts the current block transmission
  public short t1Abort() {
    return apduConnection.t1Abort();
  }

  // requests a waiting time extension
  public short t1Wait() {
    return apduConnection.t1Wait();
  }
  public byte t1GetNAD() {
    return apduConnection.t1GetNAD();
  }
  public boolean t1LastBlockReceived() {
    return apduConnection.t1LastBlockReceived();
  }
  /**
   * Read from the connection on each call, not cached here.
   */
  public short t1GetIFSC() {
    return   apduConnection.t1GetIFSC();
  }
  public short t1GetIFSD() {
    return apduConnection.t1GetIFSD();
  }
}
