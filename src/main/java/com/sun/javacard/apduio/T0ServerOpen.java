package com.sun.javacard.apduio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/************************************************************************/
/* Class: T0ServerOpen                                                */
/* Description: Open state of the T=0 protocol engine                 */
/************************************************************************/
class T0ServerOpen extends T0ServerState {
    /****************************/
    /* Protected Static Fields  */
    /****************************/
    protected static T0ServerOpen    _instance  = null;

    /****************************/
    /* Class Constructor        */
    /****************************/
    /**
     * The constructor is private since this is a singleton.
     */
    private T0ServerOpen() {}

    /****************************/
    /* Public Methods           */
    /****************************/
    /**
     * Return the singleton.
     *
     * @return T0ServerOpen
     *            The singleton T0ServerOpen.
     */
    static T0ServerOpen instance() {
        // Created on first use and shared. No per-connection state is held here.
        if (_instance == null) {
            _instance = new T0ServerOpen();
        }
        return _instance;
    }

    /**
     * Receive a command.
     *
     * @param cadT0Obj
     *            ServerT0Protocol object.
     * @param command
     *            Array where the command will be stored.
     * @return Returns 1 on a reset or 0 if everything is ok.
     * @throws java.io.IOException
     *             If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *             If an error occurs during the communication.
     */
    int t0RcvCommand(ServerT0Protocol cadT0Obj, byte[] command)
        throws IOException, TLP224Exception {
        // Blocks until a valid command TPDU arrives, then moves to ACTIVE. A reset instead moves
        // to CLOSED and returns 1, unlike ACTIVE, which returns -14.
        CadT0 cad = cadT0Obj.cad;
        TLP224Message tlp224Msg = cadT0Obj.tlp224Msg;

        loop: for (;;) {
            /*
             * Receive the command APDU.
             */
            tlp224Msg.dataIn = null;
            // Each command starts with no streams. Only the matching case below creates one.
            tlp224Msg.dataOut = null;
            cad.receiveTLP224Message(tlp224Msg);

            /*
             * Retrieve the data of the TLP224Message.
             */
            byte[] msgData = tlp224Msg.getData();

            /*
             * Check which kind of TLP224Message has been received.
             */
            switch (msgData[2] & 0xFF) {
                /*
                 * TPDU, C-APDU with command data. [T=0]
                 */
            case TLP224Message.ISO_INPUT:

                /*
                 * Check that the INS byte is not 0x6X or 0x9X which
                 * have a special meaning in the T=0 protocol.
                 */
                if (((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x60)
                    || ((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x90)) {
                    cad.statusResponse(TLP224Message.STATUS_ISO_CMD_ERROR);
                    continue loop;
                }

                /*
                 * Check that P3 matches the number of data bytes.
                 */
                if (msgData[TLP224Message.OFFSET_P3] != (byte) (tlp224Msg.getLength() - 9)) {
                    // The length is 9 plus the data bytes, so P3 = 4 needs 13. The cast keeps the
                    // comparison within one byte.
                    cad.statusResponse(TLP224Message.STATUS_ISO_LC_ERROR);
                    continue loop;
                }

                /*
                 * Put the command bytes in the given buffer.
                 */
                System.arraycopy(msgData, TLP224Message.OFFSET_CLA, command, 0, 5);

                /*
                 * Prepare the stream for the command data.
                 */
                if ((msgData[TLP224Message.OFFSET_P3] & 0xFF) > 0) {
                    // When P3 is 0, dataIn stays null, and t0RcvData in ACTIVE then rejects any
                    // nonzero length.
                    tlp224Msg.dataIn = new ByteArrayInputStream(msgData, TLP224Message.OFFSET_DATA_IN, msgData[TLP224Message.OFFSET_P3] & 0xFF);
                }
                break;

                /*
                 * TPDU, C-APDU header with expected response length. [T=0]
                 */
            case TLP224Message.ISO_OUTPUT:

                /*
                 * Check that the INS byte is not 0x6X or 0x9X which
                 * have a special meaning in the T=0 protocol.
                 */
                if (((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x60)
                    || ((msgData[TLP224Message.OFFSET_INS] & 0xF0) == 0x90)) {
                    cad.statusResponse(TLP224Message.STATUS_ISO_CMD_ERROR);
                    continue loop;
                }

                /*
                 * Check that there is no incoming data.
                 */
                if (tlp224Msg.getLength() != 9) {
                    // A message without data is exactly 9 bytes long.
                    cad.statusResponse(TLP224Message.STATUS_INCORRECT_NUMBER_OF_ARGS);
                    continue loop;
                }

                /*
                 * Put the command bytes in the given buffer.
                 */
                System.arraycopy(msgData, TLP224Message.OFFSET_CLA, command, 0, 5);

                /*
                 * Prepare buffer for the response data.
                 */
                tlp224Msg.dataOut = new ByteArrayOutputStream(msgData[TLP224Message.OFFSET_P3] & 0xFF);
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
                // CLOSED accepts only sendATR, so an ATR must be sent again.
                return 1;

                /*
                 * Power on request, acknowledge and wait for the next message.
                 */
            case TLP224Message.POWER_UP:
                if (msgData[1] != 4) {
                    cad.statusResponse(TLP224Message.STATUS_INCORRECT_NUMBER_OF_ARGS);
                    continue loop;
                }
                cad.statusResponse(TLP224Message.STATUS_SUCCESS);
                // A power-on is acknowledged, and the state stays OPEN while waiting continues.
                continue loop;

                /*
                 * Undefined TPDU BRC value.
                 */
            default:
                cad.statusResponse(TLP224Message.STATUS_COMMAND_UNKNOWN);
                continue loop;

            }
            // Reached only after a valid TPDU, because every rejected message continues the loop
            // first.
            break loop;
        }
        /*
         * Enter ACTIVE state.
         */
        changeState(cadT0Obj, T0ServerActive.instance());
        return 0;
    }

    /**
     * Returns the optional state name.
     *
     * @return Returns the state name.
     */
    public String toString() {
        return "T0ServerState._messages.getString(\"state.open\")";
    }
}
