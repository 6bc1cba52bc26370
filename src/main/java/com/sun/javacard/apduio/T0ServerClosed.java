package com.sun.javacard.apduio;

import java.io.IOException;

/************************************************************************/
/* Class: T0ServerClosed                                                */
/* Description: Closed state of the T=0 protocol engine                 */
/************************************************************************/
class T0ServerClosed extends T0ServerState {

    /****************************/
    /* Protected Static Fields  */
    /****************************/
    protected static T0ServerClosed    _instance  = null;

    /****************************/
    /* Class Constructor        */
    /****************************/
    /**
     * The constructor is private since this is a singleton.
     */
    private T0ServerClosed() {}

    /****************************/
    /* Public Methods           */
    /****************************/
    /**
     * Return the singleton.
     *
     * @return T0ServerClosed
     *         The singleton T0ServerClosed.
     */
    static T0ServerClosed instance() {
        // Created on first use and shared. No per-connection state is held here.
        if (_instance == null) {
            _instance = new T0ServerClosed();
        }
        return _instance;
    }

    /**
     * Send an ATR to the CAD.
     *
     * @param cadT0Obj
     *        ServerT0Protocol object.
     * @param atr
     *        ATR to send.
     * @throws java.io.IOException
     *         If an IOException is thrown during the communication.
     * @throws com.sun.javacard.apduio.TLP224Exception
     *         If an error occurs during the communication.
     */
    synchronized void sendATR(ServerT0Protocol cadT0Obj, byte[] atr) throws IOException, TLP224Exception {
        // Synchronized on the shared instance, so only one ATR exchange runs at a time across all
        // protocol objects. Blocks until a power-on message arrives.
        CadT0 cad = cadT0Obj.cad;
        TLP224Message tlp224Msg = cadT0Obj.tlp224Msg;
        byte[] msgData = tlp224Msg.getData();
        for (;;) {
            /*
             * Wait for a POWER ON message.
             */
            cad.receiveTLP224Message(tlp224Msg);
            // Any other message is answered with status 21, and a power-on with the wrong length
            // byte gets status 3. Both are then ignored.
            if (msgData[2] != TLP224Message.POWER_UP) {
                cad.statusResponse(TLP224Message.STATUS_CARD_TURNED_OFF);
                continue;
            } else if (msgData[1] != 4) {
                cad.statusResponse(TLP224Message.STATUS_INCORRECT_NUMBER_OF_ARGS);
                continue;
            } else {
                break;
            }
        }

        /*
         * Initialize the TLP224Message.
         */
        msgData[0] = TLP224Message.ACK;
        // The length byte counts from index 2 up to the LRC. Example: a 2-byte ATR gives 6, with
        // the ATR at 6 and 7, the LRC at 8, and a total length of 9.
        msgData[1] = (byte)(atr.length + 4);
        msgData[2] = (byte)0x00;

        /*
         * TPDU fields.
         */
        msgData[3] = (byte)40;
        msgData[4] = (byte)2;
        msgData[5] = (byte)atr.length;
        System.arraycopy(atr, 0, msgData, 6, atr.length);

        // The LRC is written last, over the atr.length + 6 bytes placed before it.
        msgData[atr.length + 6] = (byte)tlp224Msg.computeLRC(atr.length + 6);

        /*
         * Set the correct length for the TLP224Message.
         */
        tlp224Msg.setLength(atr.length + 6 + 1);

        /*
         * Send the ATR.
         */
        cad.sendTLP224Message(tlp224Msg);

        /*
         * Enter OPEN state.
         */
        changeState(cadT0Obj, T0ServerOpen.instance());
    }

    /**
     * Returns the optional state name.
     *
     * @return
     *        Returns the state name.
     */
    public String toString() {
        return "T0ServerState._messages.getString(\"state.closed\")";
    }
}
