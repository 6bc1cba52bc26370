package com.sun.javacard.appletcontainer;

import com.sun.javacard.impl.NativeMethods;

import java.util.Vector;

import javacard.framework.JCSystem;

/**
 * This class manages logical channels in a Java Card runtime environment.
 *
 */
public class ChannelManager {

	/** Maximum number of channels supported by the card */
	public static final int MAX_CHANNELS = 20;

	/** DISPATCHER: A NULL context on the card i.e. no applet in any channel has been selected */
	public static final short NULL_CONTEXT = (short) 0xFFFF;

	/** channel operation - close the specified channel */
	public static final byte OP_CHANNEL_CLOSE = (byte) 0x00;

	/** channel operation - open the specified channel */
	public static final byte OP_CHANNEL_OPEN = (byte) 0x01;

	/** channel operation - open the channel, card selects a channel number */
	public static final byte OP_CHANNEL_OPEN_AUTOSELECT = (byte) 0x02;

	/** Channel status : channel is closed */
	public static final byte CHANNEL_CLOSED = (byte) 0x00;

	/** Channel status : channel is disabled */
	public static final byte CHANNEL_DISABLED = (byte) 0x01;

	/** Channel status : channel open, not multi selected */
	public static final byte CHANNEL_OPEN = (byte) 0x02;

	/** Channel status : channel open, multi selected */
	public static final byte CHANNEL_OPEN_MS = (byte) 0x03;

	/** applet status : applet is multiselected on some channel */
	public static final byte APPLET_MULTISELECTED = (byte) 0x08;

	/**
	 * applet status : applet is active on some channel (could be multiselected or active on another channel)
	 */
	public static final byte APPLET_ACTIVE = (byte) 0x04;

	/** context status : context is multiselected on some channel */
	public static final byte CONTEXT_MULTISELECTED = (byte) 0x02;

	/**
	 * context status : context is active on some channel (could be multiselected or active on another channel)
	 */
	public static final byte CONTEXT_ACTIVE = (byte) 0x01;

	// The following fields are not final
	private short[] contexts;
	private byte[] statuses;
	private byte currentChannel;
	private APDUDispatcher dispatcher;
	private int interfaceID;

	/**
	 * Creates a new instance of ChannelManager
	 * 
	 * @param dispatcher
	 *            The APDU Dispatcher
	 * @param interfaceID
	 *            The index of the interface (same interface used within APDUDispatcher)
	 */
	public ChannelManager(APDUDispatcher dispatcher, int interfaceID) {
		contexts = new short[MAX_CHANNELS];
		statuses = new byte[MAX_CHANNELS];
		this.dispatcher = dispatcher;
		this.interfaceID = interfaceID;
		reset();
	}

	/**
	 * Restores the power-up layout: only channel 0 is open, every other channel is closed, and
	 * every channel holds NULL_CONTEXT.
	 */
	private void reset() {
		// channel = 0 is always active
		currentChannel = 0;
		for (int i = 0; i < MAX_CHANNELS; i++) {
			contexts[i] = ChannelManager.NULL_CONTEXT;
			statuses[i] = (i == currentChannel) ? ChannelManager.CHANNEL_OPEN : ChannelManager.CHANNEL_CLOSED;
		}
	}

	/* Deselects the applets on all channels that are not closed, then resets the channel table */
	public void deselectAll() {
		// Disabled channels are also deselected, since only CLOSED channels are skipped.
		for (int i = 0; i < MAX_CHANNELS; i++) {
			if (statuses[i] != ChannelManager.CHANNEL_CLOSED) { // if channel is not closed
				dispatcher.deselectOnly((byte) i, true);
			}
		}
		// The reset must come after the loop, because the loop needs the old statuses to know
		// which channels to deselect.
		reset();
	}

	public boolean isValidChannel(int channel) {
		return ((channel < 0) || (channel >= MAX_CHANNELS)) ? false : true;
	}

	/* Setter methods */
	public void setCurrentChannel(byte currentChannel) {
		this.currentChannel = currentChannel;
	}

	/* Getter methods */
	public byte getCurrentChannel() {
		return currentChannel;
	}

	public short getCurrentContext() {
		return contexts[currentChannel];
	}

	/**
	 * This getter and the ones below that take a channel do no range check, so a channel outside
	 * 0..MAX_CHANNELS-1 throws ArrayIndexOutOfBoundsException. setContext is the only one that
	 * checks.
	 */
	public short getContext(byte channel) {
		return contexts[channel];
	}

	/**
	 * A context packs the firewall ID in its high byte and the app ID in its low byte. For
	 * example, 0x0305 gives firewall 0x03 and app 0x05.
	 */
	public byte getCurrentAppID() {
		return (byte) (contexts[currentChannel] & 0xFF);
	}

	public byte getAppID(byte channel) {
		return (byte) (contexts[channel] & 0xFF);
	}

	public byte getCurrentFirewallID() {
		return (byte) ((contexts[currentChannel] >> 8) & 0xFF);
	}

	public byte getFirewallID(byte channel) {
		return (byte) ((contexts[channel] >> 8) & 0xFF);
	}

	public void setCurrentContext(short contextID) {
		contexts[currentChannel] = contextID;
	}

	public boolean setContext(byte channel, short context) {
		if (isValidChannel(channel) == false) {
			return false;
		}
		contexts[channel] = context;
		return true;
	}

	/**
	 * @return the status of the current channel
	 */
	public byte getCurrentStatus() {
		return statuses[currentChannel];
	}

	public byte getStatus(byte channel) {
		return statuses[channel];
	}

	/**
	 * This function returns IDs of all the active applets across all channels
	 */
	public byte[] getActiveAppIDs() {
		byte appID;
		Vector<Byte> appIDs = new Vector<Byte>();

		// Channels are scanned in index order. An applet that is active on several channels
		// appears once per channel.
		for (int i = 0; i < MAX_CHANNELS; i++) {
			if (contexts[i] != ChannelManager.NULL_CONTEXT) {
				appID = (byte) (contexts[i] & 0xFF);
				appIDs.addElement(appID);
			}
		}
		byte[] ids = new byte[appIDs.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (appIDs.elementAt(i)).byteValue();
		}
		return ids;
	}

	/**
	 * @return This function returns MAX_CHANNELS
	 */
	public int getMaxChannels() {
		return MAX_CHANNELS;
	}

	public byte manageChannel(byte channel, byte operation) {
		int status = 0; // 0x00 CLOSED
		// -1 signals failure for every operation, including an unknown operation code.
		byte retValue = -1;

		// Is the channel number valid?
		if (isValidChannel(channel) == true) {
			// An invalid channel keeps status 0, which equals CHANNEL_CLOSED, and is never opened.
			status = statuses[channel];
		}

		switch (operation) {
		case OP_CHANNEL_CLOSE:
			/*
			 * Close the specified channel if it is not closed.
			 */
			if (status != CHANNEL_CLOSED) {
				// Close the channel
				statuses[channel] = CHANNEL_CLOSED;

				// 0x00 is returned if the CLOSE operation is successful.
				retValue = 0x00;
			}

			break;

		case OP_CHANNEL_OPEN:
			/*
			 * Open the channel if it is not already open.
			 */
			if (status == CHANNEL_CLOSED && isValidChannel(channel)) {
				statuses[channel] = CHANNEL_OPEN;

				retValue = 0x00;
			}

			break;

		// The channel argument is ignored here and replaced by the lowest closed channel.
		case OP_CHANNEL_OPEN_AUTOSELECT:
			channel = getAvailableChannel();
			if (channel < 0) {
				// No channel available/found
				retValue = -1;
				break;
			}
			statuses[channel] = CHANNEL_OPEN;

			// the actual number of the available channel is returned
			retValue = channel;
			break;

		default:
			break;
		}

		return retValue;
	}

	/**
	 * Returns the lowest-numbered closed channel, or -1 if every channel is open or disabled.
	 */
	byte getAvailableChannel() {
		byte channel = 0;
		// Autoselect a channel
		// Check each channel
		for (channel = 0; channel < MAX_CHANNELS; channel++) {
			if (statuses[channel] == ChannelManager.CHANNEL_CLOSED) {
				return channel;
			}
		}
		return -1;
	}

	/**
	 * This function returns the combined channel status and the applet status.
	 */
	public byte getContextStatus(short context, byte status) {
		if (context == ChannelManager.NULL_CONTEXT) { // no context
			return 0;
		}
		byte firewallID = (byte) ((context >> 8) & 0xFF);
		byte appID = (byte) (context & 0xFF);
		for (byte i = 0; i < MAX_CHANNELS; i++) {
			// Context bits match on the firewall ID alone, while applet bits also need the app ID
			// to match.
			if (getFirewallID(i) == firewallID) {
				if ((status & ChannelManager.CONTEXT_ACTIVE) != 0) { // active on some other channel
					status |= ChannelManager.CONTEXT_MULTISELECTED;
				} else {
					status |= ChannelManager.CONTEXT_ACTIVE;
				}
				if (getAppID(i) == appID) { // same applet is active on this channel
					if ((status & ChannelManager.APPLET_ACTIVE) != 0) { // active on some other channel
						status |= ChannelManager.APPLET_MULTISELECTED;
					} else {
						status |= ChannelManager.APPLET_ACTIVE;
					}
				}
			}
		}
		return status;
	}

	/**
	 * This function returns <code>true</code> if the specified Applet Firewall context is active on some channel other
	 * than the current channel.
	 */
	public boolean isAppContextActiveOnAnotherChannel(byte context) {
		for (byte i = 0; i < MAX_CHANNELS; i++) {
			byte channelContext = getFirewallID(i);
			if (channelContext == context) {
				if (i != currentChannel) {
					return true;
				}
			}
		}
		return false;
	}

	public void clearTransientObjs(byte channel, int event) {
		if (isValidChannel(channel) != true) {
			return;
		}
		// event 2 clears the clear-on-deselect transient objects of the channel's firewall context,
		// made current for the call
		if (event == JCSystem.CLEAR_ON_DESELECT) {
			short context = NativeMethods.getCurrentContext();
			byte appId = NativeMethods.getCurrentAppId();
			NativeMethods.switchContext(getFirewallID(channel), getAppID(channel));
			NativeMethods.clearTransientObjects((byte) event);
			NativeMethods.switchContext(context, appId);
		}
	}

	public void resetChannelInfoNative() {
		// reset channel info
		resetChannelInfoNative0(interfaceID);
	}

	public native void resetChannelInfoNative0(int interfaceID);

	public void saveChannelInfoNative(boolean classicApplet) {
		// save current channel information
		saveChannelInfoNative0(interfaceID, getCurrentChannel(), getCurrentAppID(), getCurrentFirewallID(),
				classicApplet);
	}

	public void saveChannelInfoNative0(int interfaceID, byte channel, byte appID, byte firewallID,
			boolean classicApplet) {
		cardvm.Classes.saveChannelInfo(interfaceID, channel, appID, firewallID, classicApplet);
	}
}
