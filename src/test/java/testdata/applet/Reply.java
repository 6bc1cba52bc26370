/*
 * Sends length bytes of the APDU buffer from offset as the outgoing response.
 */
package testdata.applet;

import javacard.framework.APDU;

class Reply {

    static void send(APDU apdu, short offset, short length) {
        apdu.setOutgoing();
        apdu.setOutgoingLength(length);
        apdu.sendBytes(offset, length);
    }
}
