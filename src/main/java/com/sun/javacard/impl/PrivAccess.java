package com.sun.javacard.impl;

import com.sun.javacard.appletcontainer.APDUDispatcher;
import com.sun.javacard.appletcontainer.APDUTransportLayer;
import com.sun.javacard.appletcontainer.AppletServer;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.MultiSelectable;
import javacard.framework.Shareable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 *  Privileged Access to AID.
 * 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class PrivAccess {

	public static final byte APP_FIRST = 0;

	/**
	 * Highest applet count; 255 is left free because APP_NULL (-1) reads as 0xFF in a byte.
	 */
	public static final short APPS_MAX = 254;

	public static final byte APP_NULL = -1;

	/* context constants */
	public static final short JCRE_CONTEXTID = 0;

	public static final short NULL_CONTEXTID = -1;

	/**
	 * Keeps the low byte of a context-and-owner short, for example 0x0203 & 255 = 3.
	 */
	public static final short APPID_BITMASK = 255;

	/*
	 * Bit masks used internally with selected operation modes
	 * {@link lorvozo.apdu.AppletSelectMode}
	 */

	/** constant indicating the basic channel */
	private static final byte BASIC_CHANNEL = 0;

	/** Denotes the primary card interface, typically contactL1 */
	public static final byte INTERFACE_PRIMARY = 0;

	/** Denotes the secondary card interface, typically contactless L1 */
	public static final byte INTERFACE_SECONDARY = 1;

	/**
	 * Bit mask indicating that the applet can be selected by multiple
	 * applications.
	 */
	public static final byte APPLET_MULTISELECTED = 8;

	/**
	 * Bit mask indicating that the applet was in active state
	 */
	public static final byte APPLET_ACTIVE = 4;

	/**
	 * Bit mask indicating that the applet context is selected by multiple
	 * applications.
	 */
	public static final byte CONTEXT_MULTISELECTED = 2;

	/**
	 * Bit mask indicating that the applet context is in active state
	 */
	public static final byte CONTEXT_ACTIVE = 1;

	/** Channel management operations */
	private static final byte OP_CHANNEL_CLOSE = 0;

	private static final byte OP_CHANNEL_OPEN = 1;

	private static final byte OP_CHANNEL_OPEN_AUTOSELECT = 2;

	/**
	 * Specifies the state of ISO7816 channels.
	 * <p>
	 * Channels can be in one of 4 possible states, which are specified below.
	 * <p>
	 * These states indicate whether or not a channel is disabled, closed, open
	 * or open in Multiselectable mode.
	 */
	private static final byte CHANNEL_CLOSED = 0;

	private static final byte CHANNEL_DISABLED = 1;

	private static final byte CHANNEL_OPEN = 2;

	/**
	 * CHANNEL_OPEN_MS is CHANNEL_OPEN | CHANNEL_MS_MASK. CHANNEL_DISABLED also has the MS bit set,
	 * so test CHANNEL_OPEN_MASK before the MS bit.
	 */
	private static final byte CHANNEL_OPEN_MS = 3;

	/**
	 * Mask used to determine whether a channel is in Multiselectable mode or
	 * not.
	 */
	private static final byte CHANNEL_MS_MASK = 1;

	/** Mask used to determine whether a channel is open or not. */
	private static final byte CHANNEL_OPEN_MASK = 2;

	/** Number of possible ISO7816 channels, including the basic channel */
	public static final byte NUM_ISO_CHANNELS = 20;

	private static PrivAccess thePrivAccess;

	public static final byte APP_STATE_NONE = 0;

	public static final byte APP_STATE_REGISTERED = 1;

	public static final byte APP_STATE_SELECTABLE = 2;

	static
        {
		thePrivAccess = new PrivAccess();
		// Registers the single instance as a JCRE entry point object, so applet contexts can call
		// it through getPrivAccess.
		NativeMethods.setJCREentry(thePrivAccess, false);
	}

	/**
	 * Private, so the static initializer creates the only instance.
	 */
	private PrivAccess() {
	}

	public static PrivAccess getPrivAccess() {
		return thePrivAccess;
	}

	/**
	 * Sets the default applet for a channel: P1 is the channel number, P2 the
	 * card interface and the data field holds the applet AID.
	 */
	public static void setDefaultApplet(APDU apdu){
	    // The primary interface always has NUM_ISO_CHANNELS slots. The secondary has them only
	    // when two card interfaces exist; otherwise its count is 0 and every secondary channel is
	    // rejected.
	    byte numContactedChannels = NUM_ISO_CHANNELS;
            byte numContactlessChannels;
            if(APDUTransportLayer.getCardInterfaceCount()==2)
                numContactlessChannels=NUM_ISO_CHANNELS;
            else
                numContactlessChannels=0;
	    byte[] buffer=apdu.getBuffer();
	    byte channelNumber = buffer[ISO7816.OFFSET_P1];
	    // Any P2 other than 0 or 1 is rejected before the channel number is looked at.
	    if( buffer[ISO7816.OFFSET_P2] != INTERFACE_PRIMARY &&
	            buffer[ISO7816.OFFSET_P2] != INTERFACE_SECONDARY )
	        ISOException.throwIt( ISO7816.SW_INCORRECT_P1P2 );
	    if( buffer[ISO7816.OFFSET_P2] == INTERFACE_PRIMARY ){
	        // P1 is a signed byte, so values 0x80 and above arrive negative and fail the < 0 test.
	        if( channelNumber < 0 || channelNumber >= numContactedChannels)
	            ISOException.throwIt( (short) 0x6454 );
	    }else if( channelNumber < 0 || channelNumber >= numContactlessChannels)
	        ISOException.throwIt( (short) 0x6454 );
	    // defaultApplets holds the primary slots first, then the secondary ones. For example,
	    // secondary channel 3 goes to index 20 + 3 = 23.
	    byte defaultAppletArrayOffset;
	    if( buffer[ISO7816.OFFSET_P2] == INTERFACE_PRIMARY )
                defaultAppletArrayOffset=0;
            else
                defaultAppletArrayOffset=numContactedChannels;
	    // Lc is read before setIncomingAndReceive, which must run before the AID bytes at
	    // OFFSET_CDATA are in the buffer.
	    byte aidlength = buffer[ISO7816.OFFSET_LC];
	    apdu.setIncomingAndReceive();
	    byte appId = AppletMgr.getAppletIdForAppWithAID(buffer,
	            ISO7816.OFFSET_CDATA, aidlength);
	    // An unknown AID leaves defaultApplets unchanged.
	    if (appId == APP_NULL)
	        ISOException.throwIt((short) 0x6443);
	    AppletMgr.defaultApplets[(short) (defaultAppletArrayOffset + channelNumber)] = appId;
	}
	
	/**
	 * Access to AppletManager method.
	 */
	public static byte getCurrentAppID() {
		return NativeMethods.getCurrentAppId();
	}

	/**
	 * Access to AppletManager method.
	 */
	public static byte getPreviousAppID() {
		return NativeMethods.getPreviousAppId();
	}
    
	public static short getContextId(byte appID)
	{
	    Applet app = AppletMgr.findAppletWithAppId(appID);
	    // The result holds the context in the high byte and the owner in the low byte.
	    return NativeMethods.getObjectContextAndOwner(app);
	}
	
	/**
	 * registers Applet Bundle.
	 * 
	 */
	public void register(Applet theApplet) {
		ApplicationBundleImpl.registerAppletApp(theApplet, null);
	}

	/**
	 * registers Applet Bundle.
	 * 
	 */
	public synchronized void register(Applet theApplet , byte [] bArray , short bOffset , byte bLength){

		// Create a new AID with the corresponding application identifier
		// bytes, and register the multiservice applet instance.
		// bArray, bOffset and bLength are validated by the AID class constructor.

		AID theAID = new AID(bArray, bOffset , bLength);

		// The AID is made an entry point before the applet is registered with it.
		NativeMethods.setJCREentry(theAID , false);
                ApplicationBundleImpl.registerAppletApp(theApplet, theAID);
	}

	/**
	 * Access to AppletManager method.
	 */
	public Shareable getSharedObject(AID serverAID, byte param,
			boolean serverIsClassic) {
		// The client is the previous context, that is, whoever called into the framework. An
		// unknown client gets null before the server is looked up.
		byte clientID=NativeMethods.getPreviousAppId();
		AID clientAID=getAID(clientID);
		if(clientAID==null)
			return null;
		
		AppTableEntry appEntry = AppletMgr.findAppTableEntry(serverAID);
		if (appEntry == null) {
			return null;
		}
		short appContextAndOwner = NativeMethods.getObjectContextAndOwner(appEntry.theApplet);
		// A classic server that is not MultiSelectable is refused when its context is already
		// active on another channel of the same interface. This check runs only on an
		// APDUDispatcher thread.
		if (serverIsClassic) {

			if (!(appEntry.theApplet instanceof MultiSelectable)) {
				Thread ct = Thread.currentThread();
				if (ct instanceof APDUDispatcher) {
					if (AppletServer.getAppletServer()
							.isContextActiveOnAnotherChannel(appContextAndOwner,
									((APDUDispatcher) ct).getActiveInterface())) {

						// Thrown outside the try below, so it reaches the caller instead of
						// turning into null.
						throw new SecurityException();
					}
				}

			}

		}
		// Any exception from the server applet is reported as null, the same as an unknown server.
		try {
			return appEntry.theApplet.getShareableInterfaceObject(clientAID,
					param);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Access to AppletManager method.
	 */
	public AID getAID(byte[] aidArray, short aidOff, byte aidLength) {
		AppTableEntry entry = AppletMgr.findAppTableEntry(aidArray, aidOff,
				aidLength);
		if (entry != null) {
			return entry.theAID;
		}
		return null;
	}

	/**
	 * Access to AppletManager method.
	 */
	public AID getAID(byte appID) {
		AppTableEntry entry = AppletMgr.findAppTableEntry(appID);
		if (entry != null) {
			return entry.theAID;
		}
		return null;
	}
	  /**
	     * <p>
	     * Returns the Package Id of the package associated with the class of the
	     * specified address.
	     * </p>
	     * 
	     * @param classAddress
	     *            - the address of the class for which the info is needed
	     * @return the package ID of the given address's class.
	     */
	    
	    public byte getPkgIDForAddress(int classAddress){
	    	return PackageMgr.getPkgIDForAddress(classAddress);
	    }
	    
	/**
         * <p>
         * Returns the Package name associated with the class of the specified
         * address.
         * </p>
         * 
         * @param classAddress
         *            - the address of the class for which the pkg name is
         *            needed
         * @param pkgName
         *            - a byte array into which to copy the pkg name
         * @param pkgBytes
         *            - passed on to the package manager
         * @return the result of the package manager lookup
         */
	public byte getPkgNameForClass(int classAddress, byte[] pkgName, byte pkgBytes){
		// Whatever PackageMgr returns is passed through unchanged.
		return PackageMgr.getPkgNameForClass(classAddress, pkgName, pkgBytes);
	}

}
