package com.sun.javacard.cm.impl;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This is a helper class to assign IDs to loaded
 * applications and libraries
 * 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class IDManager {
	// Vectors that contain unique IDs for the applications and libraries
	private static Vector<Integer> bundleIds = new Vector<Integer>();
	private static Vector<Integer> appIds = new Vector<Integer>();

	// Initial default bundle ID is always zero
	static {
		// Slot 0 is reserved at start, so the first id handed out is 1.
		bundleIds.addElement(new Integer(0));
		appIds.addElement(new Integer(0));
	}

	/**
	 * Get the next available bundle ID
	 * 
	 * @return The next available bundle ID
	 */
	public static int getNextBundleId() {
		return getNextAvailableId(bundleIds);
	}

	public static int getNextApplicationId() {
		return getNextAvailableId(appIds);
	}

	public static void removeBundleId(int bundleId) {
		bundleIds.removeElement(new Integer(bundleId));
	}

	public static void removeAppId(int appId) {
		appIds.removeElement(new Integer(appId));
	}

	public static void addBundleId(int bundleId) {
		// The id is inserted at the index equal to its value. This keeps the vector sorted as long
		// as every smaller position is filled.
		bundleIds.insertElementAt(new Integer(bundleId), bundleId);
	}

	private static int getNextAvailableId(Vector<Integer> ids) {
		int id = 0;

		// This returns the first index whose element differs from the index, i.e. the lowest free
		// id. Example: [0,1,3] returns 2 and becomes [0,1,2,3]. [0,1,2] returns 3.
		for (id = 0; id < ids.size(); id++) {
			int currentId = ids.elementAt(id).intValue();
			if (currentId != id)
				break;
		}

		// We now have a new id
		ids.insertElementAt(new Integer(id), id);
		return id;
	}
	
	/* get the last app id */
	public static int getLastAppID(){
		// This returns the highest assigned app id, or 0 when only the reserved entry is present.
		return appIds.elementAt(appIds.size()-1).intValue();
	}
}
