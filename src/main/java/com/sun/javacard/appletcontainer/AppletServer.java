package com.sun.javacard.appletcontainer;

import com.sun.javacard.impl.AppTableEntry;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.CommandLineOptions;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.AID;

/**
 * The applet container: one {@link APDUDispatcher} for each card interface. Interface 0 is the
 * contacted one, on the contacted port with the contacted protocol (0 for T=0, otherwise T=1
 * with that protocol byte); interface 1, when a contactless port is set, serves T=CL on it.
 */
public class AppletServer {

    private static AppletServer appletServer;

    private APDUDispatcher[] dispatchers;

    public static synchronized AppletServer getAppletServer() {
        if (appletServer == null) {
            appletServer = new AppletServer();
            NativeMethods.setJCREentry(appletServer, false);
        }
        return appletServer;
    }

    /**
     * Opens the interfaces' ports; the dispatchers start serving them with {@link #start()}.
     */
    private AppletServer() {
        AppletMgr.init();
        dispatchers = new APDUDispatcher[APDUTransportLayer.getCardInterfaceCount()];
        int port = CommandLineOptions.getContactedPort();
        int protocol = CommandLineOptions.getContactedProtocol();
        APDUTransportLayer contacted = (protocol == 0) ? new T0TransportLayer(port)
                : new T1TransportLayer(port, protocol);
        dispatchers[0] = new APDUDispatcher((byte) 0, contacted, (byte) protocol);
        if (dispatchers.length == 2) {
            dispatchers[1] = new APDUDispatcher((byte) 1, new T1TransportLayer(
                    CommandLineOptions.getContactlessPort(), APDUComm.PROTOCOL_TCL),
                    APDUComm.PROTOCOL_TCL);
        }
    }

    /**
     * Starts the dispatchers that are not running yet.
     */
    public void start() {
        for (APDUDispatcher d : dispatchers) {
            if (d.getState() == Thread.State.NEW) {
                d.start();
            }
        }
    }

    /**
     * Deselects the applets of every channel, as a card reset does.
     */
    public void reset() {
        for (APDUDispatcher d : dispatchers) {
            d.getChannelManager().deselectAll();
        }
    }

    public APDUDispatcher getContactedAPDUDispatcher() {
        return dispatchers[0];
    }

    /**
     * Whether the applet with this AID is selected on some channel of some interface.
     */
    public boolean isAppletActive(AID aid) {
        AppTableEntry entry = AppletMgr.findAppTableEntry(aid);
        if (entry == null) {
            return false;
        }
        for (APDUDispatcher d : dispatchers) {
            for (byte id : d.getChannelManager().getActiveAppIDs()) {
                if (id == (byte) entry.appID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the ChannelManager status bits of the context over every channel of every
     * interface, 0 when it is active nowhere.
     */
    public byte getContextStatus(short context) {
        byte status = 0;
        for (APDUDispatcher d : dispatchers) {
            status = d.getChannelManager().getContextStatus(context, status);
        }
        return status;
    }

    /**
     * Whether the context is active on a channel of the interface other than its current one.
     */
    public boolean isContextActiveOnAnotherChannel(short context, byte interfaceID) {
        return dispatchers[interfaceID].getChannelManager()
                .isAppContextActiveOnAnotherChannel((byte) (context >> 8));
    }

}
