package com.sun.javacard.apduio;

import com.sun.javacard.appletcontainer.APDUComm;
import com.sun.javacard.appletcontainer.APDUDispatcher;
import com.sun.javacard.impl.Constants;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

/**
 * Serves T=1 APDU transport over one listening socket. A client is accepted on demand, sent an
 * ATR, and block operations are passed to its ServerT1Protocol.
 */
public class T1APDUConnection implements CadServerListener, Constants {
    
    private static final short BUFFER_OVERFLOW = (short)0xC001; //-16383
    private static final short READ_ERROR = (short)0xC003; //-16381
    private static final short WRITE_ERROR = (short)0xC004; //-16380
    private static final short INVALID_GET_RESPONSE =
        (short)0xC006; //-16378

    /**
    * These are the commands than can be acknowledged with a standard ack
    */
    private static final byte ACK_NONE = 0x00;
    private static final byte ACK_INS = 0x01;
    private static final byte ACK_NOT_INS = 0x02;

    private static final byte GET_RESPONSE_CLA = 0x00;
    private static final byte GET_RESPONSE_INS = (byte) 0xC0;
    private static final byte GET_RESPONSE_P1 = 0x00;
    private static final byte GET_RESPONSE_P2 = 0x00;

    private boolean invalidGetResponse = false;

    public int port = 0;
    public ServerSocketConnection srvSock = null;

    protected ServerT1Protocol t1Protocol;
    
    private short apduStatus = 0;

    private byte command[] = new byte[5];

    /**
     * A pre-allocated buffer used to store the APDU blocks.
     */
    private byte[] t1APDUBuffer = new byte[133];
    /**
     * Index 0 holds the byte count of the last received block. Index 1 holds the status words that
     * t1RcvBlockDiscardData returns.
     */
    private short[] t1Len = new short[2];

    private boolean[] t1Last = new boolean[1];

    private int protocol;
    
    private static final byte T1_EVENT_NONE =0;
    private static final byte T1_EVENT_POWERUP =1;
    private static final byte T1_EVENT_POWERDOWN =2;
    

    public T1APDUConnection(int port, int protocol) {
        this.port = port;
        this.protocol = protocol;

        try {
            // Listening starts at construction. On failure the exception is only printed, and an
            // unchecked exception without a cause is thrown.
            srvSock = (ServerSocketConnection) Connector.open("socket://:" + port);
        } catch (Exception iE) { 
            System.err.println(iE); 
            throw new RuntimeException();
        }
    }

    public void powerUp(CadEvent evt) {
        // NOP
    }

    public void powerDown(CadEvent evt) {
	// drop the protocol and deselect all channels when called
	// from the dispatcher thread
	t1Protocol = null;
	// With t1Protocol cleared, the next operation accepts a new connection and sends a new ATR.
	Thread ct = Thread.currentThread();
	// Channels are deselected only on a dispatcher thread. Other callers just drop the protocol.
	if (ct instanceof APDUDispatcher) {
	    APDUDispatcher dispatcher = (APDUDispatcher) ct;
	    dispatcher.getChannelManager().deselectAll();
	}
    }

    /**
     * Opens the connection lazily, and acceptAndOpen blocks until a client connects. Every t1
     * method goes through here, so any of them can block on first use.
     */
    private ServerT1Protocol getCadT1Dual() {
	if (t1Protocol == null) {
	    SocketConnection sock = null;
	    try {
		sock = (SocketConnection) srvSock.acceptAndOpen();
		t1Protocol = new ServerT1Protocol(sock.openInputStream(), sock.openOutputStream());
		t1Protocol.addCadServerListener(this);

		// send the ATR on the newly accepted connection
		byte[] ATR = { 0x3B, (byte) 0xF0, 0x11, 0x00, (byte) 0xFF,
			       (byte) ((protocol == APDUComm.PROTOCOL_TCL)?0x01:0x00) }; 
		// The last ATR byte is 0x01 only when protocol is -111.
		t1Protocol.sendATR(ATR);
	    } catch (Exception e) {
		System.err.println(e);
		if (sock != null) {
		    try {
			sock.close();
		    } catch (IOException ex) {
		    }
		}
		// The half-open protocol is dropped so the next call accepts again. The socket, if it was
		// opened, is closed first.
		powerDown(null);
		throw new RuntimeException();
	    }
	}
	return t1Protocol;
    }

    /**
    * Sends a block from the APDU buffer and receives the acknowledgement.
    * @return short the status, or the error status of a T=1 failure
    */
    public short t1SndBlockRcvAck(short offset, short length,
                                  boolean isLastBlock) {
            try {
                return getCadT1Dual().t1SndBlockRcvAck(t1APDUBuffer, offset, length, isLastBlock);
            } catch (T1Exception t1e) {
                    // The exception status is returned as a short holding its low 16 bits.
                    return (short) (t1e.getStatus() & 0xFFFF);
            }
    }

    /**
    * Receives a block into the APDU buffer. Returns the number of bytes
    * received, or a negative status on error.
    */
    public short t1RcvBlock(short offset, short dataLimit) {
	try {
	    ServerT1Protocol serverProtocol = getCadT1Dual();
	    short status = serverProtocol.t1RcvBlock(t1APDUBuffer, t1Len, offset, 
			                 dataLimit);
	    if (status < 0) {
		return status;
	    }
	    // Returns the byte count of the block, not the status.
	    return t1Len[0];
	} catch (T1Exception t1e) {
	    return (short) (t1e.getStatus() & 0xFFFF);
	}
    }

    /**
     * Receives response APDUs until the lastBlock flag is true. This routine
     * discards the data of the packets, but returns the last status words of
     * the received APDUs.
     */
    public short t1RcvBlockDiscardData(short expectedOutputLength, short actualOutputLength) {
	try {
	    ServerT1Protocol serverProtocol = getCadT1Dual();
	    // Runs until the peer flags the last block. Each block's data is discarded, and its length
	    // is added to actualOutputLength.
	    while (!t1LastBlockReceived()) {
		short status = serverProtocol.t1RcvBlock(null, t1Len, (short) 0, Short.MAX_VALUE);
		if (status <= -1) {
		    return status;
		}
		serverProtocol.discardIncomingGetLe(t1Len, expectedOutputLength, actualOutputLength);
		actualOutputLength += t1Len[0];
	    }
	} catch (T1Exception t1e) {
	    return (short) (t1e.getStatus() & 0xFFFF);
	}
        // Returns -2 when the lengths differ and the last status is negative. Returns -1 when
        // exactly the expected count arrived. Otherwise returns the last status words.
        if (actualOutputLength != expectedOutputLength && t1Len[1] < 0) {
	    return -2;
        }
        if (actualOutputLength == expectedOutputLength) {
            return -1;
        }
        return t1Len[1];
    }

    /**
     * Sends the Abort.
     *
     * @return short 0 if ACK, -1 if NAK, otherwise the status words from the
     *         SAM
     */
    public short t1Abort() 
    {
	try {
	    boolean result = getCadT1Dual().t1Abort();
	    if (result) {
		return 0;
	    } else {
		return -1;
	    }
	} catch (T1Exception t1e) {
	    return (short) (t1e.getStatus() & 0xFFFF);
	}
    }

    /**
     * Send a Wait Time Extension Block
     *
     * @return short 0 for success, -1 on failure, otherwise status words from SAM
     */
    public short t1Wait() 
    {
	try {
	    boolean result = getCadT1Dual().t1Wait();
	    if (result) {
		return 0;
	    } else {
		return -1;
	    }
	} catch (T1Exception t1e) {
	    return (short) (t1e.getStatus() & 0xFFFF);
	}
    }

    /**
    * Return the value of the nad byte
    */
    public byte t1GetNAD() 
    {
	    return getCadT1Dual().t1GetNAD();
    }

    /**
    * Return the value of the lastBlock flag
    */
    public boolean t1LastBlockReceived() 
    {
	return getCadT1Dual().t1LastBlockReceived();
    }

    /**
     * Returns the IFSC Size
     *
     * @return the IFSC size
     */
    public short t1GetIFSC() 
    {
	return getCadT1Dual().t1GetIFSC();
    }

    /**
     * Returns the IFSD Size
     *
     * @return the IFSD size
     */
    public short t1GetIFSD() 
    {
	return getCadT1Dual().t1GetIFSD();
    }

    public byte[] t1InitAPDUBuffer() {
        return t1APDUBuffer;
    }

}
