package testdata.applet;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * Test applet: 0x10 echoes the command data, 0x14 receives all of it and answers its length and
 * byte sum, 0x20 counts its calls, 0x40 answers the context and
 * application it runs in, 0x50 asks for a waiting time extension, 0x60 answers the byte it keeps
 * in a clear-on-deselect array and keeps P1 instead. {@link Reply} is loaded only by the first
 * echo.
 */
public class EchoApplet extends Applet {

    private byte count;

    private final byte[] kept = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_DESELECT);

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new EchoApplet().register();
    }

    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (selectingApplet()) {
            return;
        }
        switch (buffer[1]) {
        case 0x10:
            Reply.send(apdu, (short) 5, apdu.setIncomingAndReceive());
            return;
        case 0x14:
            short length = 0;
            byte sum = 0;
            for (short n = apdu.setIncomingAndReceive(); n > 0; n = apdu.receiveBytes((short) 5)) {
                length += n;
                for (short i = 5; i < 5 + n; i++) {
                    sum += buffer[i];
                }
            }
            buffer[0] = (byte) (length >> 8);
            buffer[1] = (byte) length;
            buffer[2] = sum;
            apdu.setOutgoingAndSend((short) 0, (short) 3);
            return;
        case 0x20:
            buffer[0] = ++count;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        case 0x40:
            buffer[0] = (byte) NativeMethods.getCurrentContext();
            buffer[1] = NativeMethods.getCurrentAppId();
            apdu.setOutgoingAndSend((short) 0, (short) 2);
            return;
        case 0x50:
            APDU.waitExtension();
            return;
        case 0x60:
            byte previous = kept[0];
            kept[0] = buffer[2];
            buffer[0] = previous;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        default:
            ISOException.throwIt((short) 0x6D00);
        }
    }
}
