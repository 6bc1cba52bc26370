package com.sun.javacard.appletcontainer;

import javacard.framework.APDU;
import javacard.framework.APDUException;

/**
 * The APDU handling of one card interface, over the T=0 or the T=1 exchanges of its transport
 * layer. complete() answers the current command and waits for the next one; the other methods
 * serve the applet's transfers of that command.
 * <p>
 * T=0: P3 is Lc once the applet receives data and Le otherwise. After data was received the
 * response goes out through GET RESPONSE: the card answers 61xx and sends the data with the
 * reader's GET RESPONSE.
 * <p>
 * T=1: the command is read block by block until the reader's last block or a full buffer; what
 * the applet leaves unread is received and dropped before the response goes out, which takes Le
 * from the command's end. Response data goes out in blocks of at most IFSD bytes, and the status
 * words in the last block.
 */
class APDUCommImpl extends APDUComm {

    /**
     * T0APDUConnection.t0SndData acknowledges the data with the INS byte for this value.
     */
    private static final byte ACK_INS = 1;

    private static final short OFFSET_CDATA = 5;

    private APDUTransportLayer transport;

    /**
     * The same layer as transport on a T=1 interface, null on a T=0 one.
     */
    private T1TransportLayer t1;

    private byte protocol;

    /**
     * Set while a received command still owes its status words.
     */
    private boolean commandPending;

    /**
     * T=0: how many more bytes the current reply may carry (Le, or the GET RESPONSE length).
     */
    private short allowance;

    /**
     * T=1: how many bytes of the current command were taken from the reader.
     */
    private short received;

    /**
     * The command's Lc.
     */
    private short incomingLength;

    /**
     * The count returned by the first receive, kept so that undoIncomingAndReceive can hand the
     * same data out again.
     */
    private short firstCount;

    /**
     * firstCount after undoIncomingAndReceive, -1 otherwise.
     */
    private short keptCount = -1;

    APDUCommImpl(APDUTransportLayer transport, byte protocol) {
        this.transport = transport;
        this.protocol = protocol;
        if (transport instanceof T1TransportLayer) {
            t1 = (T1TransportLayer) transport;
        }
        buffer = transport.initAPDUBuffer();
        ramByteVars = new byte[RAM_BYTE_VARS_LENGTH];
        ramShortVars = new short[3];
    }

    /**
     * Sends the status words of the current command, if one is pending, and waits until the next
     * command is in the buffer. A reader that goes away or resets the card is replaced by the next
     * one that connects.
     */
    public void complete(short response) throws APDUException {
        boolean got = false;
        if (commandPending) {
            commandPending = false;
            try {
                got = (t1 == null) ? sendStatusT0(response) : sendStatusT1(response);
            } catch (RuntimeException e) {
                got = false;
            }
        }
        while (!got) {
            try {
                got = (t1 == null) ? receiveT0(transport.t0RcvCommand()) : receiveT1();
            } catch (RuntimeException e) {
                got = false;
            }
            if (!got) {
                // a reader whose stream failed answers at once; do not spin on it
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        commandPending = true;
    }

    private boolean sendStatusT0(short status) {
        transport.t0SetStatus(status);
        return receiveT0(transport.t0SndStatusRcvCommand());
    }

    private boolean receiveT0(short result) {
        if (result != 0) {
            return false;
        }
        transport.t0CopyToAPDUBuffer((short) 0, (short) 5);
        return true;
    }

    private boolean sendStatusT1(short status) {
        discardRestT1();
        buffer[0] = (byte) (status >> 8);
        buffer[1] = (byte) status;
        return (t1.t1SndBlockRcvAck((short) 0, (short) 2, true) == 0) && receiveT1();
    }

    private boolean receiveT1() {
        short n = 0;
        do {
            short r = t1.t1RcvBlock(n, (short) buffer.length);
            if (r < 0) {
                return false;
            }
            n += r;
        } while (!t1.t1LastBlockReceived() && n < buffer.length);
        for (short i = n; i < 5; i++) {
            buffer[i] = 0;
        }
        received = n;
        return true;
    }

    /**
     * Receives and drops the data of the command that the applet left unread, and takes Le from
     * the command's end.
     */
    private void discardRestT1() {
        if (!t1.t1LastBlockReceived()) {
            short le = t1.t1RcvAndDiscardData((short) (OFFSET_CDATA + incomingLength), received);
            if (le >= 0) {
                setLe((byte) le);
            }
        }
    }

    public void resetAPDU() {
        resetIncomingFlag();
        resetOutgoingFlag();
        resetOutgoingLenSetFlag();
        resetSendInProgressFlag();
        resetNoChainingFlag();
        resetExtendedAPDUFlag();
        resetDeterminedLEFlag();
        resetExtendedSupportFlag();
        keptCount = -1;
        ramByteVars[CURRENT_STATE] = APDU.STATE_INITIAL;
        ramByteVars[LOGICAL_CHN] = getCLAChannel();
        ramShortVars[LR] = 0;
        if (t1 == null) {
            incomingLength = (short) (buffer[4] & 0xFF);
            ramShortVars[LE] = incomingLength;
        } else {
            // CLA INS P1 P2, then Lc and data, then Le
            incomingLength = 0;
            ramShortVars[LE] = 0;
            if (received == 5) {
                setLe(buffer[4]);
            } else if (received > 5) {
                incomingLength = (short) (buffer[4] & 0xFF);
                if (received == 6 + incomingLength) {
                    setLe(buffer[5 + incomingLength]);
                }
            }
        }
        ramShortVars[LC] = incomingLength;
    }

    private void setLe(byte le) {
        ramShortVars[LE] = (le == 0) ? 256 : (short) (le & 0xFF);
        setDeterminedLEFlag();
    }

    public short setIncomingAndReceive() throws APDUException {
        if (getIncomingFlag() || getOutgoingFlag()) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        setIncomingFlag();
        if (keptCount >= 0) {
            keptCount = -1;
        } else if (t1 == null) {
            firstCount = receiveT0Data(OFFSET_CDATA);
        } else {
            short inBuffer = (short) (received - OFFSET_CDATA);
            firstCount = (inBuffer < ramShortVars[LC]) ? inBuffer : ramShortVars[LC];
            if (firstCount < 0) {
                firstCount = 0;
            }
            ramShortVars[LC] -= firstCount;
        }
        setIncomingState();
        return firstCount;
    }

    public void undoIncomingAndReceive() {
        if (getIncomingFlag()) {
            resetIncomingFlag();
            keptCount = firstCount;
            ramByteVars[CURRENT_STATE] = APDU.STATE_INITIAL;
        }
    }

    public short receiveBytes(short b_off) throws APDUException {
        if (!getIncomingFlag() || getOutgoingFlag() || b_off < 0 || b_off >= buffer.length) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        short count = (t1 == null) ? receiveT0Data(b_off) : receiveT1Data(b_off);
        setIncomingState();
        return count;
    }

    private short receiveT0Data(short off) {
        if (ramShortVars[LC] == 0) {
            return 0;
        }
        short n = transport.t0RcvData(off);
        if (n < 0) {
            ioError(APDU.STATE_ERROR_IO);
        }
        transport.t0CopyToAPDUBuffer(off, n);
        ramShortVars[LC] -= n;
        return n;
    }

    private short receiveT1Data(short off) {
        short remaining = ramShortVars[LC];
        if (remaining == 0) {
            return 0;
        }
        short r = t1.t1RcvBlock(off, (short) buffer.length);
        if (r < 0) {
            ioError(APDU.STATE_ERROR_IO);
        }
        received += r;
        short n = (r > remaining) ? remaining : r;
        if (r == n + 1) {
            // the last block ends with Le
            setLe(buffer[off + n]);
        }
        ramShortVars[LC] -= n;
        return n;
    }

    private void setIncomingState() {
        ramByteVars[CURRENT_STATE] = (ramShortVars[LC] == 0) ? APDU.STATE_FULL_INCOMING
                : APDU.STATE_PARTIAL_INCOMING;
    }

    public short setOutgoing() throws APDUException {
        if (getOutgoingFlag()) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        setOutgoingFlag();
        if (t1 != null) {
            discardRestT1();
        }
        short le = ramShortVars[LE];
        if (t1 == null && (getIncomingFlag() || keptCount >= 0)) {
            // P3 was Lc: the reader learns the length from 61xx and asks with GET RESPONSE
            le = 256;
            allowance = 0;
        } else {
            if (le == 0) {
                le = 256;
            }
            allowance = le;
        }
        ramShortVars[LE] = le;
        ramByteVars[CURRENT_STATE] = APDU.STATE_OUTGOING;
        return le;
    }

    public short setOutgoingNoChaining() throws APDUException {
        short le = setOutgoing();
        setNoChainingFlag();
        return le;
    }

    public void setOutgoingLength(short len) throws APDUException {
        if (!getOutgoingFlag() || getOutgoingLenSetFlag() || len < 0 || len > ramShortVars[LE]) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        setOutgoingLenSetFlag();
        ramShortVars[LR] = len;
        ramByteVars[CURRENT_STATE] = APDU.STATE_OUTGOING_LENGTH_KNOWN;
    }

    public void sendBytes(short buf_off, short len) throws APDUException {
        if (buf_off < 0 || len < 0 || buf_off + len > buffer.length) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        send(buffer, buf_off, len);
    }

    public void sendBytesLong(byte[] outdata, short b_off, short len)
            throws APDUException, SecurityException {
        send(outdata, b_off, len);
    }

    private void send(byte[] data, short off, short len) {
        if (!getOutgoingLenSetFlag() || len > ramShortVars[LR]) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        setSendInProgressFlag();
        while (len > 0) {
            short n;
            if (t1 == null) {
                if (allowance == 0) {
                    transport.t0SetStatus((short) (0x6100 | (ramShortVars[LR] & 0xFF)));
                    short le = transport.t0SndGetResponse(ramByteVars[LOGICAL_CHN]);
                    if (le < 0) {
                        ioError(APDU.STATE_ERROR_NO_T0_GETRESPONSE);
                    }
                    allowance = (le == 0) ? 256 : le;
                }
                n = (len < allowance) ? len : allowance;
                if (transport.t0SndData(data, off, n, ACK_INS) != 0) {
                    ioError(APDU.STATE_ERROR_IO);
                }
                allowance -= n;
            } else {
                short ifsd = t1.t1GetIFSD();
                n = (len < ifsd) ? len : ifsd;
                short from = off;
                if (data != buffer) {
                    System.arraycopy(data, off, buffer, 0, n);
                    from = 0;
                }
                if (t1.t1SndBlockRcvAck(from, n, false) != 0) {
                    ioError(APDU.STATE_ERROR_IO);
                }
            }
            off += n;
            len -= n;
            ramShortVars[LR] -= n;
        }
        resetSendInProgressFlag();
        ramByteVars[CURRENT_STATE] = (ramShortVars[LR] == 0) ? APDU.STATE_FULL_OUTGOING
                : APDU.STATE_PARTIAL_OUTGOING;
    }

    private void ioError(byte state) {
        resetSendInProgressFlag();
        ramByteVars[CURRENT_STATE] = state;
        APDUException.throwIt(APDUException.IO_ERROR);
    }

    public void waitExtension() throws APDUException {
        short result = (t1 == null) ? transport.t0Wait() : t1.t1Wait();
        if (result != 0) {
            APDUException.throwIt(APDUException.IO_ERROR);
        }
    }

    public byte getLogicalChannel() {
        return ramByteVars[LOGICAL_CHN];
    }

    /**
     * Reads the channel from the CLA byte: bits 1-0 in the first interindustry coding, bits 3-0
     * plus 4 in the further one.
     */
    public byte getCLAChannel() {
        byte cla = buffer[0];
        if ((cla & APDU_TYPE_MASK) == 0) {
            return (byte) (cla & LOGICAL_CHN_MASK_TYPE4);
        }
        return (byte) ((cla & LOGICAL_CHN_MASK_TYPE16) + 4);
    }

    public short getInBlockSize() {
        return (t1 == null) ? 1 : t1.t1GetIFSC();
    }

    public short getOutBlockSize() {
        return (t1 == null) ? 258 : t1.t1GetIFSD();
    }

    public byte getProtocol() {
        return protocol;
    }

    public byte getNAD() {
        return (t1 == null) ? 0 : t1.t1GetNAD();
    }

    public byte getCurrentState() {
        return ramByteVars[CURRENT_STATE];
    }

    public byte[] getCurrentAPDUBuffer() throws SecurityException {
        return buffer;
    }

    public void markExtendedSupport(boolean enable) throws APDUException {
        if (enable) {
            setExtendedSupportFlag();
        } else {
            resetExtendedSupportFlag();
        }
    }

    public short getIncomingLength() {
        return incomingLength;
    }

    public short getOffsetCdata() {
        return OFFSET_CDATA;
    }

    /**
     * 0xFF is invalid, and so is a first interindustry CLA with bit 6 set.
     */
    public boolean isValidCLA() {
        byte cla = buffer[0];
        if (cla == (byte) 0xFF) {
            return false;
        }
        return (cla & APDU_ISOCLASS_MASK) != 0 || (cla & APDU_TYPE_MASK) != 0
                || (cla & APDU_INVALID_TYPE4_MASK) == 0;
    }

    public boolean isCommandChainingCLA() {
        return (buffer[0] & APDU_CHAINING_MASK) != 0;
    }

    public boolean isSecureMessagingCLA() {
        byte cla = buffer[0];
        if ((cla & APDU_TYPE_MASK) == 0) {
            return (cla & APDU_SM_MASK_TYPE4) != 0;
        }
        return (cla & APDU_SM_MASK_TYPE16) != 0;
    }

    public boolean isISOInterindustryCLA() {
        return (buffer[0] & APDU_ISOCLASS_MASK) == 0;
    }

    /**
     * Refuses an outgoing length longer than the Le of the command.
     */
    public void verifyLe() {
        if (getDeterminedLEFlag() && getOutgoingLenSetFlag()
                && ramShortVars[LR] > ramShortVars[LE]) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
    }

}
