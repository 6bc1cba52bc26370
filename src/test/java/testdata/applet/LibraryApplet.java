package testdata.applet;

import javacard.framework.APDU;
import javacard.framework.Applet;

import testdata.lib.Increment;

/**
 * Test applet: answers P1 plus one, worked out by the extension library {@link Increment}, which
 * its first command resolves.
 */
public class LibraryApplet extends Applet {

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new LibraryApplet().register();
    }

    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (selectingApplet()) {
            return;
        }
        buffer[0] = Increment.of(buffer[2]);
        apdu.setOutgoingAndSend((short) 0, (short) 1);
    }
}
