package testdata.applet;

import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.Shareable;

import javax.microedition.io.Connector;

import lorvozo.facilities.Event;
import lorvozo.facilities.EventNotificationListener;
import lorvozo.facilities.EventRegistry;
import lorvozo.facilities.ServiceFactory;
import lorvozo.facilities.ServiceRegistry;
import lorvozo.facilities.SharedEvent;
import lorvozo.facilities.TaskRegistry;
import lorvozo.framework.JCSystem;
import lorvozo.io.FileConnection;
import lorvozo.security.CredentialManager;

/**
 * Test applet that calls the facilities as an application does; it is its own service factory,
 * event listener and restartable task. Services: 0x10 registers the factory under
 * <code>sio:&lt;its URI&gt;/echo</code> (P1 = 1: <code>sio:///elsewhere/echo</code>, P1 = 2:
 * <code>sio:///standard/facilities/echo</code>), 0x11 looks it up (01 when the factory's object
 * comes back, 00 for none), 0x12 counts the factory in the list, 0x13 unregisters it, 0x14 registers
 * the object that the standard one looks up as its own factory. Events: 0x20 listens to <code>event:&lt;its URI&gt;/ping</code> and to the
 * created application event, 0x21 fires the first with data, 0x22 stops listening, 0x23 answers
 * the notifications (count, context, application, then source, URI and data), 0x24 installs
 * {@link Credentials} (P1 = 1: trusting another key pair) as its on-card client and server
 * credential manager and fires the first to the listeners in the role <code>notified</code>.
 * Tasks: 0x30 registers the task, 0x31 counts it in the list, 0x32 unregisters it, 0x33 answers its runs
 * (count, context, application), 0x34 registers it to run at once; its first run ends in an
 * exception. Files: 0x40 opens the file URL in the data in mode P1 as connection P2, 0x41 creates
 * its file, 0x42 writes the data, 0x43 reads, 0x44 deletes, 0x45 closes, 0x46 answers the number
 * of entries it lists as connections and takes the first as connection P2. A SecurityException
 * answers 6982, an IllegalArgumentException 6A80, an IOException 6F01.
 */
public class FacilitiesApplet extends Applet implements ServiceFactory, EventNotificationListener, Runnable {

    private final FileConnection[] files = new FileConnection[2];

    private byte notifications;

    private byte[] notified = new byte[2];

    private String event;

    private byte runs;

    private byte[] ran = new byte[2];

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new FacilitiesApplet().register();
    }

    public Shareable create(String serviceURI, Object parameter) {
        return this;
    }

    public void notify(SharedEvent e) {
        notified = new byte[] { (byte) NativeMethods.getCurrentContext(), NativeMethods.getCurrentAppId() };
        event = e.getSourceURI() + " " + e.getURI() + " " + e.getData();
        notifications++;
    }

    public void run() {
        ran = new byte[] { (byte) NativeMethods.getCurrentContext(), NativeMethods.getCurrentAppId() };
        runs++;
        if (runs == 1) {
            throw new IllegalStateException();
        }
    }

    private static short count(Enumeration<?> e, Object o) {
        short n = 0;
        while (e.hasMoreElements()) {
            n += e.nextElement() == o ? 1 : 0;
        }
        return n;
    }

    private static void send(APDU apdu, byte[] data) {
        System.arraycopy(data, 0, apdu.getBuffer(), 0, data.length);
        apdu.setOutgoingAndSend((short) 0, (short) data.length);
    }

    private static void answer(APDU apdu, int value) {
        send(apdu, new byte[] { (byte) value });
    }

    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        byte[] buffer = apdu.getBuffer();
        byte p1 = buffer[2];
        FileConnection file = files[buffer[3]];
        String standard = "sio:///standard/facilities/echo";
        String service = p1 == 1 ? "sio:///elsewhere/echo" : p1 == 2 ? standard : "sio:" + JCSystem.getURI() + "/echo";
        String ping = "event:" + JCSystem.getURI() + "/ping";
        try {
            switch (buffer[1]) {
            case 0x10:
                ServiceRegistry.getServiceRegistry().register(service, this);
                return;
            case 0x11:
                answer(apdu, ServiceRegistry.getServiceRegistry().lookup(service) == this ? 1 : 0);
                return;
            case 0x12:
                answer(apdu, count(ServiceRegistry.getServiceRegistry().list(), this));
                return;
            case 0x13:
                ServiceRegistry.getServiceRegistry().unregister(service);
                return;
            case 0x14:
                ServiceRegistry.getServiceRegistry().register("sio:" + JCSystem.getURI() + "/foreign",
                        (ServiceFactory) ServiceRegistry.getServiceRegistry().lookup(standard));
                return;
            case 0x20:
                EventRegistry.getEventRegistry().register(ping, this);
                EventRegistry.getEventRegistry().register(Event.EVENT_STANDARD_APP_CREATED_URI, this);
                return;
            case 0x21:
                EventRegistry.getEventRegistry().notifyListeners(new Event(ping, "data"));
                return;
            case 0x22:
                EventRegistry.getEventRegistry().unregister(ping, this);
                EventRegistry.getEventRegistry().unregister(Event.EVENT_STANDARD_APP_CREATED_URI, this);
                return;
            case 0x23:
                byte[] text = (event == null ? "" : event).getBytes();
                byte[] data = new byte[3 + text.length];
                data[0] = notifications;
                System.arraycopy(notified, 0, data, 1, 2);
                System.arraycopy(text, 0, data, 3, text.length);
                send(apdu, data);
                return;
            case 0x24:
                Credentials credentials = new Credentials(p1 == 0);
                CredentialManager.setCredentialManager(credentials, CredentialManager.MODE_SIO_CLIENT);
                CredentialManager.setCredentialManager(credentials, CredentialManager.MODE_SIO_SERVER);
                EventRegistry.getEventRegistry().notifyListenersInRole(new Event(ping, "data"), "notified");
                return;
            case 0x30:
                TaskRegistry.getTaskRegistry().register(this);
                return;
            case 0x31:
                answer(apdu, count(TaskRegistry.getTaskRegistry().list(), this));
                return;
            case 0x32:
                TaskRegistry.getTaskRegistry().unregister(this);
                return;
            case 0x33:
                send(apdu, new byte[] { runs, ran[0], ran[1] });
                return;
            case 0x34:
                TaskRegistry.getTaskRegistry().register(this, true);
                return;
            case 0x40:
                short length = apdu.setIncomingAndReceive();
                files[buffer[3]] = (FileConnection) Connector.open(new String(buffer, 5, length), p1);
                return;
            case 0x41:
                answer(apdu, file.createNewFile() ? 1 : 0);
                return;
            case 0x42:
                length = apdu.setIncomingAndReceive();
                OutputStream out = file.openOutputStream();
                out.write(buffer, 5, length);
                out.close();
                return;
            case 0x43:
                InputStream in = file.openInputStream();
                length = (short) in.read(buffer, 0, buffer.length);
                in.close();
                apdu.setOutgoingAndSend((short) 0, length);
                return;
            case 0x44:
                answer(apdu, file.delete() ? 1 : 0);
                return;
            case 0x45:
                file.close();
                return;
            case 0x46:
                com.sun.javacard.file.FileConnection[] listed = ((com.sun.javacard.file.FileConnection) file).listFiles();
                if (listed.length > 0) {
                    files[buffer[3]] = listed[0];
                }
                answer(apdu, listed.length);
                return;
            default:
                ISOException.throwIt((short) 0x6D00);
            }
        } catch (SecurityException e) {
            ISOException.throwIt((short) 0x6982);
        } catch (IllegalArgumentException e) {
            ISOException.throwIt((short) 0x6A80);
        } catch (IOException e) {
            ISOException.throwIt((short) 0x6F01);
        }
    }
}
