package com.sun.javacard.appletcontainer;

import com.sun.javacard.impl.CommandLineOptions;

/**
 * A card interface's link to its reader: the APDU buffer and the exchanges of one transport
 * protocol. {@link T0TransportLayer} serves T=0 and {@link T1TransportLayer} serves T=1; the T=0
 * exchanges are declared here, and on a layer of the other protocol they throw
 * IllegalStateException.
 */
public abstract class APDUTransportLayer {

    /**
     * Returns 2 when a contactless port is configured beside the contacted one, otherwise 1.
     */
    public static int getCardInterfaceCount() {
        return (CommandLineOptions.getContactlessPort() != 0) ? 2 : 1;
    }

    /**
     * Returns the APDU buffer that the exchanges read into and send from.
     */
    public abstract byte[] initAPDUBuffer();

    public short t0RcvCommand() {
        throw new IllegalStateException();
    }

    public short t0SndStatusRcvCommand() {
        throw new IllegalStateException();
    }

    public short t0RcvData(short offset) {
        throw new IllegalStateException();
    }

    public short t0SndData(byte[] outBuffer, short offset, short len, byte procByteType) {
        throw new IllegalStateException();
    }

    public short t0SndGetResponse(byte channelId) {
        throw new IllegalStateException();
    }

    public short t0Wait() {
        throw new IllegalStateException();
    }

    public void t0CopyToAPDUBuffer(short offset, short length) {
        throw new IllegalStateException();
    }

    public byte[] t0InitScratchAPDUBuffer() {
        throw new IllegalStateException();
    }

    public short t0SetStatus(short statusWord) {
        throw new IllegalStateException();
    }

}
