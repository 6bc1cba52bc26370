package com.sun.javacard.apduio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/************************************************************************/
/* Class: T0ServerActive                                                */
/* Description: Active state of the T=0 protocol engine                 */
/************************************************************************/
class T0ServerActive extends T0ServerState {
    /****************************/
    /* Protected Static Fields  */
    /****************************/
    protected static T0ServerActive    _instance  = null;

    /****************************/
    /* Class Constructor        */
    /****************************/
    /**
     * The constructor is private since this is a singleton.
     */
    private T0ServerActive() {}

    /****************************/
    /* Public Methods           */
    /****************************/
    /**
     * Return the singleton.
     *
     * @return T0ServerActive
     *         The singleton T0ServerActive.
     */
    static T0ServerActive instance() {
        // Created on first use and shared by every protocol object. The state keeps no
        // per-connection fields, and each call supplies its own cad and message through cadT0Obj.
        if (_instance == null) {
            _instance = new T0ServerActive();
        }
        return _instance;
    }

    /**
     * Send the status and receive the next command.
     *
     * @param cadT0Obj
     *        ServerT0Protocol object.
     * @param command
     *        Array where the command will be stored.
     * @param sw1sw2
     *        Status of the last APDU processing
     * @return
     *        Returns 0 if everything is ok or -14 if the CAD requests a reset.
     * @throws java.io.IOException
     *         If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *         If an error occurs during the communication.
     */
    int t0SndStatusRcvCommand(ServerT0Protocol cadT0Obj, byte[] command, short sw1sw2)
        throws IOException, TLP224Exception {
        // Sends the status for the previous command, then blocks until a usable command arrives.
        // Returns -14 after a reset, having moved to CLOSED. Otherwise returns 0 with the 5 header
        // bytes copied into command.
        CadT0 cad = cadT0Obj.cad;
        TLP224Message tlp224Msg = cadT0Obj.tlp224Msg;
        byte[] msgData = tlp224Msg.getData();
        int le = 0;

        /**
         * Initialize the header bytes of the outgoing message.
         */
        msgData[0] = TLP224Message.ACK;
        // Byte 1 counts the procedure byte and SW1 SW2, plus any response bytes added below.
        msgData[1] = (byte)0x03;

        /**
         * Copy the data if available.
         */
        if (tlp224Msg.dataOut != null) {
            byte data[] = tlp224Msg.dataOut.toByteArray();
            /*
             * Set the procedure byte.
             */
            le = data.length;
            if (le == 0) {
                // An output stream with nothing written selects E5 instead of the status-dependent
                // procedure byte.
                msgData[2] = (byte)TLP224Message.STATUS_INTERRUPTED_EXCHANGE;
            } else {
                /**
                 * no system warning
                 */
                msgData[2] = (sw1sw2 == (short)0x9000) ?
                    (byte)TLP224Message.STATUS_SUCCESS : (byte)TLP224Message.STATUS_CARD_ERROR;

                // Response data sits between the procedure byte and the status words. Example: 4
                // data bytes give msgData[1] = 7, data at 3..6, SW1 SW2 at 7 and 8, and LRC at 9.
                msgData[1] += le;
                System.arraycopy(data, 0, msgData, 3, le);
            }
        } else if (tlp224Msg.dataIn != null) {
            /*
             * Set the procedure byte.
             */
            if (tlp224Msg.dataIn.available() > 0) {
                // Command data still unread in the input stream also selects E5, whatever sw1sw2
                // holds.
                msgData[2] = (byte)TLP224Message.STATUS_INTERRUPTED_EXCHANGE;
            } else {
                /* no system warning */
                msgData[2] = (sw1sw2 == (short)0x9000) ?
                    (byte)TLP224Message.STATUS_SUCCESS : (byte)TLP224Message.STATUS_CARD_ERROR;
            }
        } else {
            /* no system warning */
            msgData[2] = (sw1sw2 == (short)0x9000) ?
                (byte)TLP224Message.STATUS_SUCCESS : (byte)TLP224Message.STATUS_CARD_ERROR;
        }

        // le stays 0 unless data was copied, so SW1 SW2 then land at 3 and 4, the LRC at 5, and
        // the total length is 6.
        msgData[3 + le] =(byte)(sw1sw2 >> 8);
        msgData[4 + le] =(byte)(sw1sw2);
        // The LRC is written last because it depends on the 5 + le bytes placed before it.
        msgData[5 + le] = (byte)tlp224Msg.computeLRC(5 + le);

        /*
         * Set the correct length for the TLP224Message.
         */
        tlp224Msg.setLength(5 + le + 1);

        /*
         * Send the status response.
         */
        cad.sendTLP224Message(tlp224Msg);

        // Rejected or acknowledged messages loop back here. Only a valid TPDU breaks out, and only
        // a reset returns early.
        for (;;) {
            /*
             * Receive the command APDU.
             */
            tlp224Msg.dataIn = null;
            // Both streams are cleared before every receive, so streams from the previous command
            // never carry over to the new one.
            tlp224Msg.dataOut = null;
            cad.receiveTLP224Message(tlp224Msg);

            /*
             * Retrieve the data of the TLP224Message.
             */
            msgData = tlp224Msg.getData();

            /*
             * Check which kind of TLP224Message has been received.
             */
            switch (msgData[2] & 0xFF) {

                /*
                 * TPDU, C-APDU with command data. [T=0]
                 */
                case TLP224Message.ISO_INPUT:
                    /*
                     * Check that the INS byte is not 0x6X or 0x9X
                     * which have a special meaning in the T=0 protocol.
                     */
                    if (((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x60) ||
                        ((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x90)) {
                        // The message is answered with status 17 and dropped, and command is left
                        // untouched.
                        cad.statusResponse(TLP224Message.STATUS_ISO_CMD_ERROR);
                        continue;
                    }

                    /*
                     * Check that P3 matches the number of data bytes.
                     */
                    if (msgData[TLP224Message.OFFSET_P3] != (byte)(tlp224Msg.getLength() - 9)) {
                        // The total length is 9 bytes plus the data, so P3 = 4 needs a length of
                        // 13. Both sides are compared as bytes.
                        cad.statusResponse(TLP224Message.STATUS_ISO_LC_ERROR);
                        continue;
                    }

                    /*
                     * Put the command bytes in the given buffer.
                     */
                    System.arraycopy(msgData, TLP224Message.OFFSET_CLA, command, 0, 5);

                    /*
                     * Prepare the stream for the command data.
                     */
                    if ((msgData[TLP224Message.OFFSET_P3] & 0xFF) > 0) {
                        // When P3 is 0, no input stream is created.
                        tlp224Msg.dataIn = new ByteArrayInputStream(msgData, TLP224Message.OFFSET_DATA_IN, msgData[TLP224Message.OFFSET_P3] & 0xFF);
                    }
                    break;

                /*
                 * TPDU, C-APDU header with expected response length. [T=0]
                 */
                case TLP224Message.ISO_OUTPUT:
                    /*
                     * Check that the INS byte is not 0x6X or 0x9X
                     * which have a special meaning in the T=0 protocol.
                     */
                    if (((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x60) ||
                        ((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x90)) {
                        cad.statusResponse(TLP224Message.STATUS_ISO_CMD_ERROR);
                        continue;
                    }

                    /*
                     * Check that there is no incoming data.
                     */
                    if (tlp224Msg.getLength() != 9) {
                        // A message without data is exactly 9 bytes long. Any longer message is
                        // answered with status 3.
                        cad.statusResponse(TLP224Message.STATUS_INCORRECT_NUMBER_OF_ARGS);
                        continue;
                    }

                    /*
                     * Put the command bytes in the given buffer.
                     */
                    System.arraycopy(msgData, TLP224Message.OFFSET_CLA, command, 0, 5);

                    /*
                     * Prepare buffer for the response data.
                     */
                    {
                        int length = msgData[TLP224Message.OFFSET_P3] & 0xFF;
                        if (length == 0) {
                            // In T=0, a P3 of 0 asks for 256 bytes. The value only sizes the
                            // stream and does not cap what is written.
                            length = 256;
                        }
                        tlp224Msg.dataOut = new ByteArrayOutputStream(length);
                    }
                    break;

                /*
                 * Do a reset.
                 */
                case TLP224Message.POWER_DOWN:
                    /*
                     * Send a status response.
                     */
                    cad.statusResponse(TLP224Message.STATUS_SUCCESS);

                    /*
                     * Enter CLOSED state.
                     */
                    changeState(cadT0Obj, T0ServerClosed.instance());
                    // CLOSED accepts only sendATR, so an ATR must be sent before any further
                    // command.
                    return APDUConnection.POWER_DOWN_MESSAGE;

                /*
                 * Power on request, acknowledge and wait for the next message.
                 */
                case TLP224Message.POWER_UP:
                    // A power-on message must carry length byte 4. It is acknowledged but does not
                    // end the wait for a command.
                    if (msgData[1] != 4) {
                        cad.statusResponse(TLP224Message.STATUS_INCORRECT_NUMBER_OF_ARGS);
                        continue;
                    }
                    cad.statusResponse(TLP224Message.STATUS_SUCCESS);
                    continue;

                /*
                 * Undefined TPDU BRC value.
                 */
                default:
                    // Any other message type is answered with status 4 and skipped.
                    cadT0Obj.cad.statusResponse(TLP224Message.STATUS_COMMAND_UNKNOWN);
                    continue;
            }
            break;
        }
        // Reached only through the break after a valid TPDU.
        return 0;
    }

    /**
     * Receive the data bytes with the given procByte.
     *
     * @param cadT0Obj
     *        ServerT0Protocol object.
     * @param dst
     *        Destination array.
     * @param offset
     *        Offset of the destination array.
     * @param length
     *        Number of bytes to copy to the destination array.
     * @param procByte
     *        Procedure byte.
     * @return
     *        Returns 1 if an error occurs otherwise 0 is returned.
     * @throws java.io.IOException
     *         If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *         If an error occurs during the communication.
     */
    int t0RcvData(ServerT0Protocol cadT0Obj, byte[] dst, short offset, short length, byte procByte)
        throws IOException, TLP224Exception {
        /*
         * Return immediately on zero length data.
         */
        int pb = procByte & 0xFF;

        // Procedure byte 0x60 with length 0 succeeds without touching the stream, even when dataIn
        // is null.
        if ((length == 0) && (pb == 0x60)) {
            return 0;
        }

        TLP224Message tlp224Msg = cadT0Obj.tlp224Msg;
        ByteArrayInputStream dataIn = tlp224Msg.dataIn;

        // dataIn exists only after a data-carrying command whose P3 is above 0.
        if (dataIn == null) {
            System.err.println("T0ServerState._messages.getString(\"active.t0RcvData\")");
            return 1;
        }

        /*
         * Check the procedure byte.
         */
        byte[] msgData = tlp224Msg.getData();
        int ins = msgData[TLP224Message.OFFSET_INS] & 0xFF;
        int p3 = msgData[TLP224Message.OFFSET_P3] & 0xFF;

        // Following T=0 procedure bytes, pb equal to INS, or to INS with bit 0 flipped, allows up
        // to P3 bytes. pb equal to the complement of INS (xor 0xFF or 0xFE) allows exactly one
        // byte.
        if ((((pb ^ ins) & 0xFF) == 0 && length <= p3) ||
            (((pb ^ ins) & 0xFF) == 1 && length <= p3) ||
            (((pb ^ ins) & 0xFF) == 0xFE && length == 1) ||
            (((pb ^ ins) & 0xFF) == 0xFF && length == 1)) {

            /*
             * Copy the data to the destination array.
             */
            dataIn.read(dst, offset, length);
            // The stream is consumed in order, so consecutive calls continue where the previous
            // one stopped.
            return 0;
        } else {
            System.err.println("T0ServerState._messages.getString(\"active.t0RcvDataProcByte\")");
            return 1;
        }
    }

    /**
     * Send the data bytes with the given procByte.
     *
     * @param cadT0Obj
     *        ServerT0Protocol object.
     * @param src
     *        Source array.
     * @param offset
     *        Offset of the source array.
     * @param length
     *        Number of bytes to copy from the source array.
     * @param procByte
     *        Procedure byte.
     * @return
     *        Returns 1 if an error occurs otherwise 0 is returned.
     * @throws java.io.IOException
     *         If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *         If an error occurs during the communication.
     */
    int t0SndData(ServerT0Protocol cadT0Obj, byte[] src, short offset, short length, byte procByte)
        throws IOException, TLP224Exception {
        /*
         * Return immediately on zero length data.
         */
        int pb = procByte & 0xFF;
        if ((length == 0) && (pb == 0x60)) {
            return 0;
        }

        TLP224Message tlp224Msg = cadT0Obj.tlp224Msg;
        ByteArrayOutputStream dataOut = tlp224Msg.dataOut;

        if (dataOut == null) {
            System.err.println("T0ServerState._messages.getString(\"active.t0SndData\")");
            return 1;
        }

        /*
         * Check the procedure byte.
         */
        byte[] msgData = tlp224Msg.getData();
        int ins = msgData[TLP224Message.OFFSET_INS] & 0xFF;
        int p3 = msgData[TLP224Message.OFFSET_P3] & 0xFF;
        // For outgoing data, a P3 of 0 counts as 256.
        if (p3 == 0) {
            p3 = 256;
        }
        // Example: INS 0xB0 accepts pb 0xB0 or 0xB1 for up to P3 bytes, and 0x4F or 0x4E for
        // exactly one byte.
        if (((pb & 0xFE) == (ins & 0xFE) && length <= p3) ||
            (((pb ^ ins) & 0xFF) == 1 && length <= p3) ||
            (((pb ^ ins) & 0xFF) == 0xFE && length == 1) ||
            (((pb ^ ins) & 0xFF) == 0xFF && length == 1)) {
            // Writes accumulate and are sent with the next t0SndStatusRcvCommand.
            dataOut.write(src, offset, length);
            return 0;
        } else {
            System.err.println("T0ServerState._messages.getString(\"active.t0SndDataProcByte\")");
            return 1;
        }
    }

    /**
     * Send the data bytes without using a procByte.
     *
     * @param cadT0Obj
     *        ServerT0Protocol object.
     * @param src
     *        Source array of the data.
     * @param offset
     *        Offset of the source array.
     * @param length
     *        Number of bytes to copy from the source array.
     * @return
     *        Returns 1 if an error occurs otherwise 0 is returned.
     * @throws java.io.IOException
     *         If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *         If an error occurs during the communication.
     */
    int t0SndData(ServerT0Protocol cadT0Obj, byte[] src, short offset, short length)
        throws IOException, TLP224Exception {
        // Appends without checking P3 or a procedure byte. Only an existing output stream is
        // required.
        TLP224Message tlp224Msg = cadT0Obj.tlp224Msg;
        ByteArrayOutputStream dataOut = tlp224Msg.dataOut;

        if (dataOut == null) {
            System.err.println("T0ServerState._messages.getString(\"active.t0SndData\")");
            return 1;
        }

        dataOut.write(src, offset, length);
        return 0;
    }

    /**
     * Returns the optional state name.
     *
     * @return
     *        Returns the state name.
     */
    public String toString() {
        return "T0ServerState._messages.getString(\"state.active\")";
    }
}
