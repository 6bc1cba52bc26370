package javacard.framework;

import com.sun.javacard.appletcontainer.APDUComm;
import com.sun.javacard.appletcontainer.APDUDispatcher;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.JCSystemAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Public front for one shared APDUComm handler. Static methods ask the current thread instead and
 * return defaults when it is not an APDUDispatcher.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class APDU {

    /**
     * APDU is not receiving or sending. Value: (byte)0
     */
    public static final byte STATE_INITIAL = 0x00;

    /**
     * Some incoming data has been received, but not all of it. Value: (byte)1
     */
    public static final byte STATE_PARTIAL_INCOMING = 0x01;

    /**
     * All incoming data has been received. Value: (byte)2
     */
    public static final byte STATE_FULL_INCOMING = 0x02;

    /**
     * Represents an outgoing APDU where outgoing length is being used but has
     * not been set. Value: (byte) 3
     */
    public static final byte STATE_OUTGOING = 0x03;

    /**
     * Represents an outgoing APDU where outgoing length has been set.
     * Value:(byte) 4
     */
    public static final byte STATE_OUTGOING_LENGTH_KNOWN = 0x04;

    /**
     * Some outgoing data has been sent, but not all of it. Value: (byte) 5
     */
    public static final byte STATE_PARTIAL_OUTGOING = 0x05;

    /**
     * All outgoing data has been sent. Value:(byte) 6
     */
    public static final byte STATE_FULL_OUTGOING = 0x06;

    /**
     * T0 specific APDU state indicating that a response requiring
     * GET RESPONSE could not be completed. Value:(byte) - 1
     */
    public static final byte STATE_ERROR_NO_T0_GETRESPONSE = -0x01;

    /**
     * T1 specific APDU state indicating that the T1 IFD Abort has been
     * received. Value:(byte) - 2
     */
    public static final byte STATE_ERROR_T1_IFD_ABORT = -0x02;

    /**
     * APDU state indicating that an I/O error has occurred. Value: (byte) - 3
     */
    public static final byte STATE_ERROR_IO = -0x03;

    /**
     * T0 specific APDU state indicating that the command could not be
     * reissued. Value: (byte) - 4
     */
    public static final byte STATE_ERROR_NO_T0_REISSUE = -0x04;

    /**
     * Mask representing the media type bits in the protocol byte
     */
    public static final byte PROTOCOL_MEDIA_MASK = (byte) 0xF0;

    /**
     * Mask representing the protocol type bits in the protocol byte
     */
    public static final byte PROTOCOL_TYPE_MASK = (byte) 0x0F;

    /**
     * Protocol value in the protocol byte indicating T=0 is in use
     */
    public static final byte PROTOCOL_T0 = (byte) 0x00;

    /**
     * Protocol value in the protocol byte indicating T=1 is in use
     */
    public static final byte PROTOCOL_T1 = (byte) 0x01;

    /**
     * Media type value for the default (contact) media
     */
    public static final byte PROTOCOL_MEDIA_DEFAULT = (byte) 0x00;

    /**
     * Media type value for the contactless Type A
     */
    public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_A = (byte) 0x80;

    /**
     * Media type value for the contactless Type B
     */
    public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_B = (byte) 0x90;

    /**
     * Media type value for Universal Serial Bus
     */
    public static final byte PROTOCOL_MEDIA_USB = (byte) 0xA0;

    /*
     * --------------------------------- Delegation Methods --------------
     */
    /*
     * A single APDU object is shared, so the context specific state is
     * separated into the protocol implementation class. This class provides
     * the public API using the reference to the protocol class and an
     * internal static method 'checkErrorState()'
     */

    /**
     * 
     * Returns current logical channel
     */
    byte getLogicalChannel() {
        return apduProtocol.getLogicalChannel();
    }

    boolean getNoChainingFlag() {
        return apduProtocol.getNoChainingFlag();
    }

    /*
     * ------------------ Protocol Specific Instance Variables -------------
     */

    /**
     * APDU protocol handler.
     */
    private APDUComm apduProtocol;

    /*
     * ------------------ Protocol Specific Public Methods -----------------
     */

    /**
     * Constructs a protocol specific APDU object.
     * 
     * @param protocolObject
     *            protocol specific object.
     */
    private APDU(APDUComm protocolObject) {
        // Private, so the only way to obtain an instance is through the dispatcher, for example
        // via getCurrentAPDU.
        apduProtocol = protocolObject;
    }

    /**
     * Gets the APDU buffer.
     * 
     * @return The bytes of the APDU buffer.
     */
    public byte[] getBuffer() {
        return apduProtocol.getBuffer();
    }

    /**
     * This method returns the bytes/block size supported by the card interface
     * for incoming data
     * @return Block size in bytes
     */
    public static short getInBlockSize() {
        // 0 means this is not a dispatcher thread, so callers must check it before using it as a
        // size or loop bound.
        final Thread ct = Thread.currentThread();
        if (ct instanceof com.sun.javacard.appletcontainer.APDUDispatcher) {
            final APDUDispatcher dispatcher =
                    ((com.sun.javacard.appletcontainer.APDUDispatcher) ct);
            return dispatcher.getInBlockSize();
        }
        // Not running on a dispatcher thread.
        return 0;
    }

    /**
     * This method returns the bytes/block size supported by the card interface
     * for outgoing data
     * @return Block size in bytes
     */
    public static short getOutBlockSize() {
        final Thread ct = Thread.currentThread();
        if (ct instanceof com.sun.javacard.appletcontainer.APDUDispatcher) {
            final APDUDispatcher dispatcher =
                    ((com.sun.javacard.appletcontainer.APDUDispatcher) ct);
            return dispatcher.getOutBlockSize();
        }
        // Not running on a dispatcher thread.
        return 0;
    }

    /**
     * Returns the protocol type.
     * @return Protocol value. Valid values are combinations of PROTOCOL_MEDIA*
     * bitwise ored with a valid byte PROTOCOL_T* value.
     */
    public static byte getProtocol() {
        // Off a dispatcher thread this gives 0x00, which equals PROTOCOL_MEDIA_DEFAULT |
        // PROTOCOL_T0, so it cannot be told apart from contact T=0.
        final Thread ct = Thread.currentThread();
        if (ct instanceof com.sun.javacard.appletcontainer.APDUDispatcher) {
            final APDUDispatcher dispatcher =
                    ((com.sun.javacard.appletcontainer.APDUDispatcher) ct);
            return dispatcher.getProtocol();
        }
        // Not running on a dispatcher thread.
        return 0x00;
    }

    /**
     * returns the NAD byte
     */
    public byte getNAD() {
        return apduProtocol.getNAD();
    }

    /**
     * Prepare the APDU buffer for outgoing APDU. Use of setIncomingAndReceive()
     * before using setOutgoing() call are allowed.
     * 
     * @return Max length of the response the applet can send in bytes.
     * @exception APDUException
     *                with one of the following reasons: ILLEGAL_USE The method
     *                is not expected to be used at this time.
     */
    public short setOutgoing()
            throws APDUException, ISOException {
        // Every transfer method checks the error state first, so nothing is delegated once the
        // current APDU has reached a negative state.
        checkErrorState();
        return apduProtocol.setOutgoing();
    }

    /**
     * Prepare the APDU buffer for outgoing APDU, but do not accept chaining (if
     * supported by the protocol) APDU data. Use of setIncomingAndReceive()
     * before using setOutgoingNoChaining() call are allowed.
     *
     * @return Max length of the response the applet can send in bytes.
     * @exception APDUException
     *                with one of the following reasons: ILLEGAL_USE The method
     *                is not expected to be used at this time.
     */
    public short setOutgoingNoChaining()
            throws APDUException, ISOException {
        checkErrorState();
        return apduProtocol.setOutgoingNoChaining();
    }

    /**
     * Sets the length of outgoing data.
     * 
     * @param length
     *            The length in bytes of outgoing data the applet must send.
     * @exception APDUException
     *                with one of the following reasons: ILLEGAL_USE This method
     *                may only be called after the setOutgoing method had been
     *                called.
     * BUFFER_BOUNDS The length value must be less than the
     *                max value returned by the setOutgoing.
     */
    public void setOutgoingLength(short length)
            throws APDUException {
        checkErrorState();
        apduProtocol.setOutgoingLength(length);
    }

    /**
     * Returns the number of bytes received in the buffer.
     * @param bOff
     * @return Number of bytes received
     * @exception APDUException
     * ILLEGAL_USE The method is not expected to be used at this time.
     * BUFFER_BOUNDS Accepting the received number of bytes from offset bOff
     * would cause the APDU buffer array capacity to be exceeded.
     */
    public short receiveBytes(short bOff)
            throws APDUException {
        checkErrorState();
        return apduProtocol.receiveBytes(bOff);
    }

    /**
     * Returns the number of bytes received in the buffer and sets direction of
     * data transfer for the subsequent APDU exchange.
     * 
     * @return Number of bytes received
     * @exception APDUException
     *                with one of the following reasons: ILLEGAL_USE The method
     *                is not expected to be used at this time.
     */
    public short setIncomingAndReceive()
            throws APDUException {
        checkErrorState();
        return apduProtocol.setIncomingAndReceive();
    }

    /**
     * sends len bytes from APDU buffer starting at bOff.
     * 
     * @param bOff
     *            beginning offset of data to send.
     * @param len
     *            length of data to send
     * @exception APDUException
     *                with one of the following reasons: ILLEGAL_USE The method
     *                is not expected to be used at this time, BUFFER_BOUNDS The
     *                offset and length defines a portion of APDU data buffer
     *                that cannot be accessed.
     */
    public void sendBytes(short bOff, short len)
            throws APDUException {
        checkErrorState();
        apduProtocol.sendBytes(bOff, len);
    }

    /**
     * Send bytes from the specified array.
     * 
     * @param outData
     *            the byte array containing the data to transmit.
     * @param bOff
     *            the start offset in the byte array.
     * @param len
     *            the length of data to send.
     * @throws APDUException
     *             with one of the following reasons: ILLEGAL_USE The method is
     *             not expected to be used at this time.
     * @throws SecurityException
     *             if outData is a reference to an array that is in a different
     *             context than the currently executing applet.
     */
    public void sendBytesLong(byte[] outData, short bOff, short len)
            throws APDUException, SecurityException {
        checkErrorState();
        // Runs after the error-state check and before sending, so an array owned by another
        // context throws SecurityException and no bytes go out.
        NativeMethods.checkPreviousContextAccess(outData);
        apduProtocol.sendBytesLong(outData, bOff, len);
    }

    /**
     * Sets the outgoing length and sends len bytes from the APDU buffer
     * starting at bOff.
     * 
     * @param bOff
     * @param len
     * @throws APDUException
     */
    public void setOutgoingAndSend(short bOff, short len)
            throws APDUException {
        checkErrorState();

        apduProtocol.setOutgoingAndSend(bOff, len);
    }

    /**
     * Negative results are the STATE_ERROR_* codes; checkErrorState treats any of them as
     * IO_ERROR.
     */
    public byte getCurrentState() {
        return apduProtocol.getCurrentState();
    }

    /** Throws if the current APDU is in an error state. */
    private static void checkErrorState()
            throws APDUException {

        // Off a dispatcher thread nothing is checked and the method returns normally. The check
        // uses the dispatcher's APDU, not the instance it was called through.
        final Thread ct = Thread.currentThread();
        APDU apdu = null;
        if (ct instanceof APDUDispatcher) {
            final APDUDispatcher dispatcher = ((APDUDispatcher) ct);
            apdu = dispatcher.getAPDU();
            // Error states run from -1 to -4 and normal states from 0 to 6, so the sign alone
            // separates them.
            if (apdu.getCurrentState() < 0) {
                APDUException.throwIt(APDUException.IO_ERROR);
            }
        }

    }
    
    /**
     * The runtime accessor decides access for the current application id and throws
     * SecurityException on refusal.
     */
    private static void checkAPDUObjectAccess()
    throws SecurityException {
        final int currentAppId = NativeMethods.getCurrentAppId();
        JCSystemAccessor.getJCSystemAccessor().
        checkAPDUObjectAccess(currentAppId);
	
    }

    /**
     * Gets the APDU object.
     * 
     * @return APDU object or null if not called on an APDU dispatcher thread.
     * @throws SecurityException 
     */
    public static APDU getCurrentAPDU()
    throws SecurityException {
        // Access is checked before the thread test, so a refused caller gets SecurityException
        // even where null would otherwise be returned.
        checkAPDUObjectAccess();
        final Thread ct = Thread.currentThread();
        if (ct instanceof APDUDispatcher) {
            final com.sun.javacard.appletcontainer.APDUDispatcher dispatcher =
                    ((com.sun.javacard.appletcontainer.APDUDispatcher) ct);
            return dispatcher.getAPDU();
        }
        return null;
    }

    /**
     * Gets the APDU buffer.
     * 
     * @return APDU buffer or null if not called on an APDU dispatcher thread.
     * @throws SecurityException 
     */
    public static byte[] getCurrentAPDUBuffer()
    throws SecurityException {
        // Same order as getCurrentAPDU: the access check comes first, and null is returned only
        // for permitted callers off a dispatcher thread.
        checkAPDUObjectAccess();
        final Thread ct = Thread.currentThread();
        if (ct instanceof APDUDispatcher) {
            final APDUDispatcher dispatcher = ((APDUDispatcher) ct);
            return dispatcher.getAPDUBuffer();
        }
        return null;
    }

    /**
     * Off a dispatcher thread this returns 0, which is also a valid channel number, so the two
     * cases look the same.
     */
    public static byte getCLAChannel() {

        final Thread ct = Thread.currentThread();

        if (ct instanceof APDUDispatcher) {
            return ((APDUDispatcher) ct).getCLAChannel();
        }
        // Return default logical channel.
        return 0;
    }

    /**
     * Package-private so that only framework code can reset the shared protocol state.
     */
    void resetAPDU() {
        apduProtocol.resetAPDU();
    }

    /**
     * Requests a waiting time extension.
     * 
     * @throws APDUException
     *             with the following reason: ILLEGAL_USE if not called on an
     *             APDU dispatcher thread.
     */
    public static void waitExtension()
            throws APDUException {
        // The error-state check comes before the thread test, so a failed APDU raises IO_ERROR
        // before ILLEGAL_USE is considered.
        checkErrorState();

        final Thread ct = Thread.currentThread();
        if (ct instanceof APDUDispatcher) {
            final APDUDispatcher dispatcher = (APDUDispatcher) ct;
            dispatcher.waitExtension();
        } else {
            // Unlike the static getters, there is no default here; outside a dispatcher thread the
            // call is ILLEGAL_USE.
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }

    }

    /**
     * This and the CLA and length queries below skip checkErrorState, so they still answer while
     * the APDU is in an error state.
     */
    public boolean isCommandChainingCLA() {
        return apduProtocol.isCommandChainingCLA();
    }

    public boolean isSecureMessagingCLA() {
        return apduProtocol.isSecureMessagingCLA();
    }

    public boolean isISOInterindustryCLA() {
        return apduProtocol.isISOInterindustryCLA();
    }

    /** 
     * Checks for a valid class byte value.
     */
    public boolean isValidCLA() {
        return apduProtocol.isValidCLA();
    }

    public short getIncomingLength() {
        return apduProtocol.getIncomingLength();
    }

    public short getOffsetCdata() {
        return apduProtocol.getOffsetCdata();
    }

}
