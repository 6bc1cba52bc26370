/*
 * Serves a T=0 card interface over a socket: the constructor listens on the given port, and
 * getClient accepts one connection on demand, wraps it in ServerT0Protocol and sends a fixed ATR.
 * Commands arrive in t0ScratchAPDUBuffer and their five header bytes are kept in command, whose P3
 * byte, command[4], sets how many data bytes t0RcvData reads. The status stored by t0SetStatus
 * goes out with the next t0SndStatusRcvCommand or t0SndGetResponse. A power-down drops the
 * connection, so the next call accepts a new one. Errors come back as negative short codes rather
 * than exceptions, except when the connection is set up.
 */
package com.sun.javacard.apduio;

import com.sun.javacard.appletcontainer.APDUDispatcher;
import com.sun.javacard.impl.Constants;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public class T0APDUConnection implements   CadServerListener, Constants {

    private static final short BUFFER_OVERFLOW = 
	-16383;
    private static final short READ_ERROR =      
	-16381;
    private static final short WRITE_ERROR =     
	-16380;
    private static final short INVALID_GET_RESPONSE =
	-16378;

    /**
     * Procedure-byte choices for t0SndData: none, the INS byte, or its complement.
     */
    private static final byte ACK_NONE = 0, ACK_INS = 1, ACK_NOT_INS = 2;
    private static final byte GET_RESPONSE_CLA = 0x00;
    private static final byte GET_RESPONSE_INS = -64;
    private static final byte GET_RESPONSE_P1 = 0x00;
    private static final byte GET_RESPONSE_P2 = 0x00;
    /**
     * Set when a command read in place of a GET RESPONSE was something else; the next
     * t0SndStatusRcvCommand then replays that command instead of reading a new one.
     */
    private boolean invalidGetResponse = false;

    public int port = 0;
    public ServerSocketConnection serverSocketConnection = null;
    protected ServerT0Protocol t0Protocol;

    /**
     * Both buffers hold 133 bytes, and t0RcvData limits each receive to the space left in them.
     */
    private byte [] t0APDUBuffer = new byte[ 133]; 
    private byte [] t0ScratchAPDUBuffer = new byte[ 133]; 
    private short apduStatus = (short) 0;
    /**
     * Header of the current command: CLA, INS, P1, P2 and P3.
     */
    private byte[] command = new byte[5];


    public T0APDUConnection(int port) {
        this.port = port;

        try {
            // Connector.open with no host name yields a server socket; on failure the error is
            // printed and a RuntimeException is thrown.
            serverSocketConnection =  (ServerSocketConnection)Connector.open("socket://:" + port);
        } catch (Exception e) {
            System.err.println(e);
            throw new RuntimeException();
        }
    }    

    public byte [] t0InitAPDUBuffer() {
        return t0APDUBuffer;
    }
    
    /**
     * acceptAndOpen blocks until a reader connects. On any failure the socket is closed,
     * powerDown(null) clears the protocol and a RuntimeException is thrown.
     */
    private ServerT0Protocol getClient() {
        byte [] atr = {0x3b, (byte)0xf0, 
                       0x11,
                       0x00, (byte)0xff,
                       0x00 };
        if(t0Protocol == null) {
            SocketConnection sock = null;
            try {
                sock = (SocketConnection) serverSocketConnection.acceptAndOpen();
                t0Protocol = new ServerT0Protocol(sock.openInputStream(), 
                                                  sock.openOutputStream());
                // Registering here makes stream failures in the protocol call powerDown below.
                t0Protocol.addCadServerListener(this);
                t0Protocol.sendATR(atr);
            } catch(Exception e) {
                if (sock != null) {
                    try {
                    sock.close();
                    } catch(IOException ex) {}
                }
                powerDown(null);
                throw new RuntimeException();
            }
            
        }
        return t0Protocol;
        
    }

    public void powerUp(CadEvent evt) {
    }

    public void powerDown(CadEvent evt) {


        // With t0Protocol cleared, the next getClient call waits for a new connection.
        t0Protocol = null;
        Thread currentThread = Thread.currentThread();
        if(currentThread instanceof APDUDispatcher) {
            APDUDispatcher dispatcher = (APDUDispatcher) currentThread;
            dispatcher.getChannelManager().deselectAll();

        } 
    }

    public short t0RcvCommand() {
        if (getClient().t0RcvCommand(t0ScratchAPDUBuffer) != 0) {
            return READ_ERROR; 
        } 
        // The header is kept only after a successful receive.
        System.arraycopy( t0ScratchAPDUBuffer, 0, command, 0, 5);
        return 0;
    }

    public short t0SndStatusRcvCommand() {
        byte result = 0;
        if(invalidGetResponse) {
            invalidGetResponse = false;
            // The command already read by t0SndGetResponse is used again, with no I/O and a result
            // of 0.
            System.arraycopy( command, 0, t0ScratchAPDUBuffer, 0, 5);
        } else {
            result = getClient().t0SndStatusRcvCommand(t0ScratchAPDUBuffer, apduStatus);
            // POWER_DOWN_MESSAGE is passed through so the caller sees the power-down; the header
            // is still copied.
            if(result != 0 && result != APDUConnection.POWER_DOWN_MESSAGE) {
                return READ_ERROR;
            }
            System.arraycopy( t0ScratchAPDUBuffer, 0, command, 0, 5);
        }
        return (short) result;
        
    }

    /**
     * Reads P3 bytes into the scratch buffer at offset and returns the count taken. If P3 exceeds
     * the 133 - offset bytes of space, only the space is filled, one byte per call with the
     * complemented INS as procedure byte, stopping at the first failure. Example: offset 5 and P3
     * 200 read 128 bytes and leave command[4] at 72.
     */
    public short t0RcvData(short offset) {
        int status = 0;
        short receiveLen = (short) (command[4] & 0xff) ;
        short receiveSpace = (short) 
            (133 - offset);
        
        if ( receiveLen > receiveSpace) { // BUFFER_OVERFLOW
            receiveLen = receiveSpace; 
            while(receiveSpace-- != 0) {
                if ( status != 0 ) {
                    break;
                }
                status = getClient().t0RcvData( t0ScratchAPDUBuffer,
                                                offset++, (short) 1, 
                                                (byte) ~command[1]) ;  
            }
        } else {
            status = getClient().t0RcvData( t0ScratchAPDUBuffer,
                                            offset, receiveLen, command[1]) ;  
        }
        // command[4] keeps the count of bytes not read yet.
        command[4] = (byte) (command[4] - receiveLen); 
        if ( status == 0 ) {
            return receiveLen;
        } 
        return READ_ERROR;
    }

    public short t0SndData(byte [] data, short offset, short length,
                           byte procByteType) {
        switch(procByteType) {
        case ACK_NONE:
            if((getClient()).t0SndData(data, offset, length)
               != 0) {
                return WRITE_ERROR;
            }
            break;

        case ACK_INS:
            if((getClient()).t0SndData(data, offset, length,
                                       command[1])
               != 0) {
                return WRITE_ERROR;
            }
            break;
            
        case ACK_NOT_INS:
            if((getClient()).t0SndData(data, offset, length,
                                       (byte)~command[1])
               != 0) {
                return WRITE_ERROR;
            }
            break;
            
        // Any other procedure-byte type sends nothing.
        default:
            return WRITE_ERROR;
            

        }
        return 0;
        

    }
    /**
     * Sends the stored status, reads the next header into command and checks that it is a GET
     * RESPONSE on channelId. Returns its Le (P3, 0 to 255), or INVALID_GET_RESPONSE with
     * invalidGetResponse set so that the header is replayed later.
     */
    public short t0SndGetResponse(byte channelId) {
        if (getClient().t0SndStatusRcvCommand(command, apduStatus) != 0) { 
            return READ_ERROR; 
        } 
        // Bit 0x40 of CLA selects the wider channel encoding: the low four bits plus 4 give the
        // channel, otherwise the low two bits do. Example: CLA 0x41 gives channel 5 and class bits
        // 0x00.
        boolean extChannel = (command[0] & 0x40) != 0;
        byte cla =0;
        byte receivedChannelID = 0;
        if(extChannel) {
            cla = (byte) (command[0] & ~0x4f);
            receivedChannelID = (byte) ((command[0] & 0x0f) + 0x04);
        } else {
            cla = (byte) (command[0] & ~0x03);
            receivedChannelID = (byte) (command[0] & 0x03);
        }

        
        if((cla != GET_RESPONSE_CLA) 
           || (command[1] != GET_RESPONSE_INS) 
           || (command[2] != GET_RESPONSE_P1)
           || (command[3] != GET_RESPONSE_P2)
           ){
            invalidGetResponse = true;
            return INVALID_GET_RESPONSE;
        }

            
        if(receivedChannelID != channelId) {
            invalidGetResponse = true;
            return INVALID_GET_RESPONSE;
                
        }
            
        return (short) (command[4] & 0xff) ;
    }
    public short t0Wait() {
        if((getClient()).t0SndData(t0ScratchAPDUBuffer, (short)0, (short)0,
                                   (byte) 0x60)
           != 0) {
            return WRITE_ERROR;
        }
        return 0;
    }

    public byte [] t0InitScratchAPDUBuffer() { 
        return t0ScratchAPDUBuffer; 
    } 

    /**
     * The bytes keep the same offset in both buffers.
     */
    public void t0CopyToAPDUBuffer(short offset, short length) { 
        System.arraycopy(t0ScratchAPDUBuffer, offset, t0APDUBuffer, 
                         offset, length); 
    } 
    public short t0SetStatus(short sw1Sw2) {
        // The status is only stored here; later calls send it.
        apduStatus =  sw1Sw2;
        return 0;

    }
}
