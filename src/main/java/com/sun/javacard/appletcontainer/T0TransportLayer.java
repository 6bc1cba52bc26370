/*
 * Adapts the APDUTransportLayer operations to T=0 by forwarding each overridden call, with its
 * arguments unchanged, to one T0APDUConnection. That connection is created for the given port when
 * the layer is constructed. Its result is returned as is, so the connection's handling governs the
 * exchanges.
 */
package com.sun.javacard.appletcontainer;

import com.sun.javacard.apduio.T0APDUConnection;

/**
 * 
 * T0 transport layer. <p>
 * 
 * Extends {@link APDUTransportLayer} providing T=0 transportation function.
 * 
 *
 */
public class T0TransportLayer extends APDUTransportLayer {
    /**
     * Only field, and the only state the layer keeps; assigned once in the constructor and shared
     * by every override.
     */
    private T0APDUConnection apduConnection;

    /**
     * The port is not checked here; it is handed directly to the new T0APDUConnection.
     */
    public T0TransportLayer(int port) {
        this.apduConnection = new T0APDUConnection(port);
    }

    @Override
    public byte[] initAPDUBuffer() {
        return apduConnection.t0InitAPDUBuffer();
    }

    @Override
    public short t0RcvCommand() {
        return apduConnection.t0RcvCommand();
    }

    @Override
    public short t0SndStatusRcvCommand() {
        return apduConnection.t0SndStatusRcvCommand();
    }

    @Override
    public short t0RcvData(short offset) {
        return apduConnection.t0RcvData(offset);
    }

    @Override
    public short t0SndData(byte[] outBuffer, short offset, short len,
            byte procByteType) {
        // Buffer, offset, length and procedure-byte type pass through without bounds checks in
        // this layer.
        return apduConnection.t0SndData(outBuffer, offset, len, procByteType);
    }

    @Override
    public short t0SndGetResponse(byte channelId) {
        return apduConnection.t0SndGetResponse(channelId);
    }

    @Override
    public short t0Wait() {
        return apduConnection.t0Wait();
    }

    @Override
    public void t0CopyToAPDUBuffer(short offset, short length) {
        apduConnection.t0CopyToAPDUBuffer(offset, length);
    }

    @Override
    public byte[] t0InitScratchAPDUBuffer() {
        return apduConnection.t0InitScratchAPDUBuffer();
    }

    @Override
    public short t0SetStatus(short statusWord) {
        // Returns whatever short the connection yields for the status word.
        return apduConnection.t0SetStatus(statusWord);
    }

}
