package com.sun.javacard.apduio;

import com.sun.javacard.Logger;

import java.io.IOException;

/************************************************************************/
/* Class: T0ServerState                                                 */
/* Description: Base class for the T=0 protocol state objects.          */
/************************************************************************/
abstract class T0ServerState {

    /*
     * Transition method to change to a new protocol state.
     * 
     * @param cadT0Obj ServerT0Protocol object.
     * 
     * @param newState New protocol object state.
     */
    protected void changeState(ServerT0Protocol cadT0Obj, T0ServerState newState)
    {
        // Transitions are recorded on the protocol object, because the state singletons are shared
        // and hold nothing per connection.
        cadT0Obj.changeState(newState);
    }

    /**
     * Receive a command.
     * 
     * @param cadT0Obj
     *            ServerT0Protocol object.
     * @param command
     *            Array where the command will be stored.
     * @return Returns 1 since the command is not allowed in this state.
     * @throws java.io.IOException
     *             If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *             If an error occurs during the communication.
     */
    int t0RcvCommand(ServerT0Protocol cadT0Obj, byte[] command)
        throws IOException, TLP224Exception {
        /*
         * All error messages are the same, only the state objects differ.
         */
        return errorMsg("T=0 protocol error: t0RcvCommand(), current state is ");
    }

    /**
     * Send the status and receive the next command.
     * 
     * @param cadT0Obj
     *            ServerT0Protocol object.
     * @param command
     *            Array where the command will be stored.
     * @param sw1sw2
     *            Status of the last APDU processing
     * @return Returns 1 since the command is not allowed in this state.
     * @throws java.io.IOException
     *             If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *             If an error occurs during the communication.
     */
    int t0SndStatusRcvCommand(ServerT0Protocol cadT0Obj, byte[] command, short sw1sw2)
        throws IOException, TLP224Exception {
        /*
         * All error messages are the same, only the state objects differ.
         */
        return errorMsg("T=0 protocol error: t0SndStatusRcvCommand(), current state is ");
    }

    /**
     * Receive the data bytes with the given procByte.
     * 
     * @param cadT0Obj
     *            ServerT0Protocol object.
     * @param dst
     *            Destination array.
     * @param offset
     *            Offset of the destination array.
     * @param length
     *            Number of bytes to copy to the destination array.
     * @param procByte
     *            Procedure byte.
     * @return Returns 1 if an error occurs otherwise 0 is returned.
     * @throws java.io.IOException
     *             If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *             If an error occurs during the communication.
     */
    int t0RcvData(ServerT0Protocol cadT0Obj, byte[] dst, short offset, short length, byte procByte)
        throws IOException, TLP224Exception {
        /*
         * All error messages are the same, only the state objects differ.
         */
        return errorMsg("T=0 protocol error: t0RcvData(), current state is ");
    }

    /**
     * Send the data bytes with the given procByte.
     * 
     * @param cadT0Obj
     *            ServerT0Protocol object.
     * @param src
     *            Source array.
     * @param offset
     *            Offset of the source array.
     * @param length
     *            Number of bytes to copy from the source array.
     * @param procByte
     *            Procedure byte.
     * @return Returns 1 if an error occurs otherwise 0 is returned.
     * @throws java.io.IOException
     *             If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *             If an error occurs during the communication.
     */
    int t0SndData(ServerT0Protocol cadT0Obj, byte[] src, short offset, short length, byte procByte)
        throws IOException, TLP224Exception {
        /*
         * All error messages are the same, only the state objects differ.
         */
        return errorMsg("T=0 protocol error: t0SndData(), current state is ");
    }

    /**
     * Send the data bytes without a procByte.
     * 
     * @param cadT0Obj
     *            ServerT0Protocol object.
     * @param src
     *            Source array.
     * @param offset
     *            Offset of the source array.
     * @param length
     *            Number of bytes to copy from the source array.
     * @return Returns 1 if an error occurs otherwise 0 is returned.
     * @throws java.io.IOException
     *             If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *             If an error occurs during the communication.
     */
    int t0SndData(ServerT0Protocol cadT0Obj, byte[] src, short offset, short length)
        throws IOException, TLP224Exception {
        /*
         * All error messages are the same, only the state objects differ.
         */
        return errorMsg("T=0 protocol error: t0SndData(), current state is ");
    }

    /**
     * Send an ATR to the CAD.
     * 
     * @param cadT0Obj
     *            ServerT0Protocol object.
     * @param atr
     *            ATR to send.
     * @throws java.io.IOException
     *             If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *             If an error occurs during the communication.
     */
    void sendATR(ServerT0Protocol cadT0Obj, byte[] atr) throws IOException, TLP224Exception {
        /*
         * All error messages are the same, only the state objects differ.
         */
        errorMsg("T=0 protocol error: sendATR(), current state is ");
    }

    /**
     * Print the state name with an optional message.
     * 
     * @param msg
     *            The optional message.
     * @return Returns 1.
     */
    private int errorMsg(String msg) {
        // Every default operation ends here. An operation the current state does not override is
        // logged with the state name and rejected with 1 rather than an exception. CLOSED
        // overrides only sendATR, OPEN only t0RcvCommand, and ACTIVE the status, send and receive
        // methods.
        Logger.debug(msg, toString());
        // sendATR discards this value, so calling it in the wrong state returns normally with
        // nothing sent.
        return 1;
    }

}
