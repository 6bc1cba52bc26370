package com.sun.javacard.impl;

import com.sun.javacard.appletcontainer.APDUTransportLayer;
import com.sun.javacard.util.JCSystemAccessor;

import java.util.Enumeration;
import java.util.Vector;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.Util;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Keeps the table of installed applets and the default applet of each
 * logical channel.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class AppletMgr {
  public static final short APP_NULL     = -1;

  public static final short APP_FIRST = 0x00;
  public static final short APPS_MAX = 0xFE;

  /** SELECT constants
   */
  public static final byte NO_APPLET_BEING_PROCESSED = (byte)-1;
  public static final byte APPLET_INDEX = (byte)3;

  /** ART and GarbageCollector constants
   */
  static final byte MAX_APPLETS_TO_BE_DELETED = 8;


  /** Keeps track of the state of Logical Channels being serviced, ie the
   * number of channels they can simultaneously support. Channels are always
   * listed in a relative order w.r.t. the Channel Zero and NOT as per the
   * absolute channel number.
   * CHANNEL_CLOSED - Channel is closed.
   * CHANNEL_DISABLED - Channel disabled: (This state implies that the
   *    channel was initially opened but then disabled).
   * CHANNEL_OPEN - Channel open.
   * CHANNEL_OPEN_MS - Channel open and multiselectable.
   */
  private static final byte CHANNEL_CLOSED = (byte)0;
  private static final byte CHANNEL_DISABLED = (byte)1;
  private static final byte CHANNEL_OPEN = (byte)2;
  /**
   * Value 3 sets both the open bit (2) and the multiselect bit (1), so the two masks below test
   * each flag on its own.
   */
  private static final byte CHANNEL_OPEN_MS = CHANNEL_OPEN + CHANNEL_DISABLED;
  private static final byte CHANNEL_MS_MASK = CHANNEL_DISABLED;
  private static final byte CHANNEL_OPEN_MASK = CHANNEL_OPEN;

  /**
   * Entries are kept in installation order; every lookup scans linearly and returns the first
   * match.
   */
  static Vector<AppTableEntry> theAppTable = new Vector<AppTableEntry>();

  /** Table of applet IDs that are associated with particular
   * Logical Channels. The table holds 20 logical channels for each
   * card interface.
   */
  public static byte defaultApplets[];

  // Index of the currently selected applet.
  public static byte currentAppletIndex = NO_APPLET_BEING_PROCESSED;

  // Index of the applet being processed for Select.
  private static byte appInProcess = NO_APPLET_BEING_PROCESSED;

  // Flag to indicate if an install transaction is in progress.
  public static boolean installTransactionFlag = false;

  /**
   * Constructor of the class.
   */
  AppletMgr(){
  }

  /**
   * Allocates 20 channel slots per card interface, e.g. 2 interfaces give 40 entries, all filled
   * with 0xFF.
   */
  public static void init() {
       // Initialize the default applets mapping.
        short numMaxChannels = (short)((PrivAccess.NUM_ISO_CHANNELS * APDUTransportLayer.getCardInterfaceCount()));

        // Allocate the defaultApplets table and clear all the entries.
        defaultApplets = new byte[numMaxChannels];
        Util.arrayFillNonAtomic(defaultApplets,(short) 0,(short) ((byte)numMaxChannels),(byte)0xFF);
  }

  /**
   * This method makes creates a new entry in the applet table for the
   * installed applet.
   *
   * @param app Applet added.
   * @param appAID AID of the applet added.
   * @param appID Applet Id of the applet.
   */
  public static void addAppletEntry(Applet app, AID appAID, int appID) {
      // Whether the applet is classic is decided once here, from its AID, and not rechecked later.
      AppTableEntry newEntry = new AppTableEntry();
      newEntry.theAID = appAID;
      newEntry.theApplet = app;
      newEntry.appID = appID;
      newEntry.appState = PrivAccess.APP_STATE_SELECTABLE;
      newEntry.isClassic = JCSystemAccessor.getJCSystemAccessor().isAppClassic(appAID);
      theAppTable.addElement(newEntry);
  }

    public static boolean isAppClassic(byte appId) {
        AppTableEntry appEntry = findAppTableEntry(appId);
        if(appEntry != null){
            return appEntry.isClassic;
        } else {
            return false;
        }
    }

         /**
          * Returns the table entry of an applet having the given applet Id
          *
          * @param appId The applet Id
          *
          * @return The entry, or null if there is none
          */
         static AppTableEntry findAppTableEntry(byte appId) {
             // Searches by applet id; returns null when no entry has this id.
             AppTableEntry theEntry = null;

             Enumeration<AppTableEntry> en = theAppTable.elements();
             it:
             while (en.hasMoreElements()) {
                    theEntry = en.nextElement();
                    if (theEntry.appID == appId) {
                        break it;
                    }
                    // Reset after each miss so a failed search returns null rather than the last
                    // entry visited.
                    theEntry = null;
             }
             return theEntry;
         }



	/**
	 * Finds the table entry of an applet having the given AID
	 *
	 * @param bArray The buffer containing the AID
	 * @param offset The offset of the AID
	 * @param length The length of the AID
	 *
	 * @return The applet having the given AID
	 */
	static AppTableEntry findAppTableEntry(byte[] bArray, int offset, int length) {

		AppTableEntry theEntry = null;

		Enumeration<AppTableEntry> en = theAppTable.elements();

		it:
		while (en.hasMoreElements()) {

		       theEntry = en.nextElement();

		       // The AID length is narrowed to a byte for the comparison.
		       if (theEntry.theAID.equals(bArray, (short)offset, (byte)length)) {
			  break it;
		       }
		       theEntry = null;
		}
		return theEntry;
	}

      /**
       * Returns the table entry of an applet having the given AID
       *
       * @param aid The AID of the applet
       *
       * @return The applet having the given AID
       */
       public static AppTableEntry findAppTableEntry(AID aid) {
              AppTableEntry theEntry = null;

              Enumeration<AppTableEntry> en = theAppTable.elements();

              it:
              while (en.hasMoreElements()) {

                     theEntry = en.nextElement();

                     if (theEntry.theAID.equals(aid)) {
                        break it;
                     }
                     theEntry = null;
              }
              return theEntry;
       }

	/**
	 * Returns the applet referenced to by the AID
	 *
	 * @param bArray The AID buffer of the applet to be found
	 * @param offset The offset of the AID
	 * @param length The length of the AID
	 *
	 * @return The applet having the given AID
	 */
	public static Applet findApplet(byte[] bArray, int offset, int length) {

		AppTableEntry theEntry = findAppTableEntry(bArray, offset, length);

		if (theEntry != null) {
		    return theEntry.theApplet;
		}
		return null;
	}

	/**
	 * Returns the Applet Id of the applet being referenced by the AID.
	 *
	 * @param bArray The AID buffer of the applet to be found
	 * @param offset The offset of the AID
	 * @param length The length of the AID
	 *
	 * @return The Applet Id
	 */
	public static byte getAppletIdForAppWithAID(byte[] bArray, int offset,
			int length) {
		AppTableEntry theEntry = findAppTableEntry(bArray, offset, length);
		if (theEntry != null) {
			// The id is narrowed to a byte; -1 is returned when no entry holds the AID.
			return (byte)theEntry.appID;
		}
		return PrivAccess.APP_NULL;
	}

    /**
     * Returns the applet having the given application id.
     *
     * @param appId Application Id of the applet.
     *
     * @return The applet, or null if there is none.
     */
    public static Applet findAppletWithAppId(int appId) {
        // The int id is narrowed to a byte before lookup, e.g. 257 looks up applet 1.
        AppTableEntry theEntry = findAppTableEntry((byte)appId);

        if (theEntry != null) {
            return theEntry.theApplet;
        }
        return null;
    }

    public static byte getAppStateForAppWithAID(AID aid) {
           AppTableEntry theEntry = findAppTableEntry(aid);
           if(theEntry != null) {
               return theEntry.appState;
           } else {
               return PrivAccess.APP_STATE_NONE;
           }
    }

    /**
     * Unknown AIDs are ignored without error.
     */
    public static void setAppStateForAppWithAID(AID aid, byte state) {
           AppTableEntry theEntry = findAppTableEntry(aid);
           if(theEntry != null) {
               theEntry.appState = state;
           }
    }


    /**
     * Removes the first entry with this id and stops the walk immediately, so the enumeration
     * never continues over the shifted vector.
     */
    public static void removeApplet(int appId){
        Enumeration<AppTableEntry> en = theAppTable.elements();
        it:
        while (en.hasMoreElements()) {
            AppTableEntry theEntry = en.nextElement();
            if (theEntry.appID == appId) {
                theAppTable.removeElement(theEntry);
                break it;
            }
        }
    }

}
