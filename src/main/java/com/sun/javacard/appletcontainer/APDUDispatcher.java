package com.sun.javacard.appletcontainer;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.MultiSelectable;

import lorvozo.framework.ClassicSIOProxy;

/**
 * The thread that serves one card interface: it takes each command from the interface's reader,
 * handles SELECT by AID and MANAGE CHANNEL itself, hands the command to the applet selected on the
 * command's logical channel (selecting the channel's default applet first when there is none) and
 * answers 9000, the reason of the ISOException the applet threw, or 6F00 for any other exception.
 * Applet code (select, process, deselect) runs in the applet's context; classic applets run under
 * the classic applet container's lock. A transaction the applet leaves open is aborted.
 */
public class APDUDispatcher extends Thread {

    private static final short SW_NO_ERROR = (short) 0x9000;

    private static final short SW_UNKNOWN = 0x6F00;

    private static final short SW_APPLET_SELECT_FAILED = 0x6999;

    private static final short SW_FILE_NOT_FOUND = 0x6A82;

    private static final short SW_CLA_NOT_SUPPORTED = 0x6E00;

    private static final short SW_LOGICAL_CHANNEL_NOT_SUPPORTED = 0x6881;

    private static final byte INS_SELECT = (byte) 0xA4;

    private static final byte INS_MANAGE_CHANNEL = 0x70;

    /**
     * P1 of a SELECT by AID.
     */
    private static final byte SELECT_BY_NAME = 0x04;

    private byte interfaceID;

    private APDUComm apduComm;

    private APDU apdu;

    private ChannelManager channelManager;

    /**
     * Set while the applet selected on the current channel is being selected again.
     */
    private boolean reselecting;

    /**
     * Held while an extended applet's code runs.
     */
    private final Object lock = new Object();

    APDUDispatcher(byte interfaceID, APDUTransportLayer transport, byte protocol) {
        super("APDUDispatcher-" + interfaceID);
        this.interfaceID = interfaceID;
        this.apduComm = new APDUCommImpl(transport, protocol);
        channelManager = new ChannelManager(this, interfaceID);
        try {
            java.lang.reflect.Constructor<APDU> c =
                    APDU.class.getDeclaredConstructor(APDUComm.class);
            c.setAccessible(true);
            apdu = c.newInstance(this.apduComm);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        NativeMethods.setJCREentry(apdu, false);
        NativeMethods.setGloballyAccessible(this.apduComm.getBuffer());
    }

    /**
     * Serves commands until the runtime ends.
     */
    public void run() {
        short status = SW_NO_ERROR;
        while (true) {
            apduComm.complete(status);
            apduComm.resetAPDU();
            try {
                status = dispatch();
            } catch (ISOException e) {
                status = e.getReason();
            } catch (Throwable t) {
                status = SW_UNKNOWN;
            }
        }
    }

    private short dispatch() {
        byte[] buffer = apduComm.getBuffer();
        if (!apduComm.isValidCLA()) {
            return SW_CLA_NOT_SUPPORTED;
        }
        byte channel = apduComm.getLogicalChannel();
        if (!channelManager.isValidChannel(channel)
                || channelManager.getStatus(channel) == ChannelManager.CHANNEL_CLOSED) {
            return SW_LOGICAL_CHANNEL_NOT_SUPPORTED;
        }
        channelManager.setCurrentChannel(channel);
        if (apduComm.isISOInterindustryCLA()) {
            if (buffer[1] == INS_MANAGE_CHANNEL) {
                return manageChannel(buffer[2], buffer[3]);
            }
            if (buffer[1] == INS_SELECT && buffer[2] == SELECT_BY_NAME) {
                short count = apduComm.setIncomingAndReceive();
                apduComm.undoIncomingAndReceive();
                byte appId = AppletMgr.getAppletIdForAppWithAID(buffer, ISO7816.OFFSET_CDATA, count);
                if (appId != PrivAccess.APP_NULL) {
                    if (!select(appId)) {
                        return SW_APPLET_SELECT_FAILED;
                    }
                    apduComm.setSelectingAppletFlag();
                } else if (channelManager.getCurrentContext() == ChannelManager.NULL_CONTEXT) {
                    return SW_FILE_NOT_FOUND;
                }
            }
        }
        if (channelManager.getCurrentContext() == ChannelManager.NULL_CONTEXT) {
            byte defaultApp = AppletMgr.defaultApplets[interfaceID * ChannelManager.MAX_CHANNELS + channel];
            if (defaultApp == PrivAccess.APP_NULL || !select(defaultApp)) {
                return SW_APPLET_SELECT_FAILED;
            }
        }
        return process(channelManager.getCurrentContext());
    }

    /**
     * Makes the applet the selected one of the current channel, deselecting the applet that was
     * there. Returns false, leaving the channel without an applet, when the applet refuses or
     * cannot be active on one more channel.
     */
    private boolean select(byte appId) {
        Applet applet = AppletMgr.findAppletWithAppId(appId);
        if (applet == null) {
            return false;
        }
        short context = (short) ((PrivAccess.getContextId(appId) & 0xFF00) | (appId & 0xFF));
        reselecting = (channelManager.getCurrentContext() == context);
        AppletServer server = AppletServer.getAppletServer();
        boolean active;
        if (reselecting) {
            active = (server.getContextStatus(context) & ChannelManager.APPLET_MULTISELECTED) != 0;
        } else {
            deselectOnly(channelManager.getCurrentChannel(), false);
            byte status = server.getContextStatus(context);
            if (!(applet instanceof MultiSelectable) && status != 0) {
                return false;
            }
            active = (status & ChannelManager.APPLET_ACTIVE) != 0;
        }
        boolean selected = false;
        apduComm.setSelectingAppletFlag();
        try {
            synchronized (lockFor(appId)) {
                enter(context);
                try {
                    if (applet instanceof MultiSelectable) {
                        selected = ((MultiSelectable) applet).select(active);
                    } else {
                        selected = applet.select();
                    }
                } catch (Throwable t) {
                    selected = false;
                } finally {
                    leave();
                }
            }
        } finally {
            apduComm.resetSelectingAppletFlag();
        }
        if (!selected) {
            channelManager.setCurrentContext(ChannelManager.NULL_CONTEXT);
            reselecting = false;
            return false;
        }
        channelManager.setCurrentContext(context);
        channelManager.saveChannelInfoNative(AppletMgr.isAppClassic(appId));
        return true;
    }

    private short process(short context) {
        byte appId = (byte) context;
        Applet applet = AppletMgr.findAppletWithAppId(appId);
        if (applet == null) {
            channelManager.setCurrentContext(ChannelManager.NULL_CONTEXT);
            return SW_APPLET_SELECT_FAILED;
        }
        apduComm.setProcessMethodFlag();
        try {
            synchronized (lockFor(appId)) {
                enter(context);
                try {
                    applet.process(apdu);
                    return SW_NO_ERROR;
                } catch (ISOException e) {
                    return e.getReason();
                } catch (Throwable t) {
                    return SW_UNKNOWN;
                } finally {
                    leave();
                    if (NativeMethods.getTransactionDepthNative() != 0) {
                        NativeMethods.abortTransactionNative();
                    }
                }
            }
        } finally {
            apduComm.resetProcessMethodFlag();
            apduComm.resetSelectingAppletFlag();
            reselecting = false;
        }
    }

    /**
     * MANAGE CHANNEL: P1 0x00 opens channel P2, or the lowest closed channel when P2 is 0 and
     * sends its number back; P1 0x80 closes channel P2, deselecting its applet.
     */
    private short manageChannel(byte p1, byte p2) {
        if (p1 == 0x00) {
            byte channel;
            if (p2 == 0) {
                channel = channelManager.manageChannel((byte) 0, ChannelManager.OP_CHANNEL_OPEN_AUTOSELECT);
            } else {
                channel = (channelManager.manageChannel(p2, ChannelManager.OP_CHANNEL_OPEN) == 0) ? p2 : -1;
            }
            if (channel < 0) {
                return SW_LOGICAL_CHANNEL_NOT_SUPPORTED;
            }
            if (p2 == 0) {
                byte[] buffer = apduComm.getBuffer();
                apduComm.setOutgoing();
                apduComm.setOutgoingLength((short) 1);
                buffer[0] = channel;
                apduComm.sendBytes((short) 0, (short) 1);
            }
            return SW_NO_ERROR;
        }
        if (p1 == (byte) 0x80 && p2 != 0 && channelManager.isValidChannel(p2)) {
            deselectOnly(p2, false);
            return (channelManager.manageChannel(p2, ChannelManager.OP_CHANNEL_CLOSE) == 0)
                    ? SW_NO_ERROR : SW_LOGICAL_CHANNEL_NOT_SUPPORTED;
        }
        return ISO7816.SW_INCORRECT_P1P2;
    }

    /**
     * Deselects the applet of the channel, in its context, and leaves the channel without an
     * applet; its CLEAR_ON_DESELECT transients go when no other channel keeps its context active.
     * On a card reset (the reader powering down, or the runtime being reset) the CLEAR_ON_RESET
     * transients go as well.
     */
    public void deselectOnly(byte channel, boolean cardReset) {
        byte current = channelManager.getCurrentChannel();
        channelManager.setCurrentChannel(channel);
        short context = channelManager.getCurrentContext();
        if (context != ChannelManager.NULL_CONTEXT) {
            byte appId = (byte) context;
            boolean contextElsewhere = channelManager.isAppContextActiveOnAnotherChannel((byte) (context >> 8));
            boolean appletElsewhere = false;
            for (byte i = 0; i < ChannelManager.MAX_CHANNELS; i++) {
                if (i != channel && channelManager.getContext(i) == context) {
                    appletElsewhere = true;
                }
            }
            Applet applet = AppletMgr.findAppletWithAppId(appId);
            if (applet != null) {
                synchronized (lockFor(appId)) {
                    enter(context);
                    try {
                        if (applet instanceof MultiSelectable) {
                            ((MultiSelectable) applet).deselect(appletElsewhere);
                        } else {
                            applet.deselect();
                        }
                    } catch (Throwable t) {
                        // a failing deselect still leaves the channel
                    } finally {
                        leave();
                    }
                }
            }
            if (!contextElsewhere) {
                channelManager.clearTransientObjs(channel, JCSystem.CLEAR_ON_DESELECT);
            }
            channelManager.setCurrentContext(ChannelManager.NULL_CONTEXT);
        }
        if (cardReset) {
            NativeMethods.clearTransientObjects(JCSystem.CLEAR_ON_RESET);
        }
        channelManager.setCurrentChannel(current);
    }

    private Object lockFor(byte appId) {
        return AppletMgr.isAppClassic(appId) ? ClassicSIOProxy.CLASSIC_APPLET_CONTAINER_MUTEX : lock;
    }

    private static void enter(short context) {
        NativeMethods.switchContext((context >> 8) & 0xFF, context & 0xFF);
    }

    private static void leave() {
        NativeMethods.switchContext(0, 0);
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public byte getActiveInterface() {
        return interfaceID;
    }

    public APDU getAPDU() {
        return apdu;
    }

    public byte[] getAPDUBuffer() {
        return apduComm.getBuffer();
    }

    public short getInBlockSize() {
        return apduComm.getInBlockSize();
    }

    public short getOutBlockSize() {
        return apduComm.getOutBlockSize();
    }

    public byte getProtocol() {
        return apduComm.getProtocol();
    }

    public byte getCLAChannel() {
        return apduComm.getCLAChannel();
    }

    public void waitExtension() {
        apduComm.waitExtension();
    }

    public boolean selectingApplet() {
        return apduComm.selectingApplet();
    }

    public boolean inProcessMethod() {
        return apduComm.inProcessMethod();
    }

    public boolean amIBeingReselected() {
        return reselecting;
    }

}
