/*
 * Exposes garbage-collection and package and applet deletion entry points together with public
 * static state fields; none of the methods reads or writes those fields, so their values change
 * only through direct assignment from other code.
 */
package com.sun.javacard.impl;

import javacard.framework.ISOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This class represents the GarbageCollection in the Virtual machine of the 
 * Java Card Runtime Environment. The operations here do no work.
 */ 

@TransactionType(TransactionTypeValue.SUPPORTS)
public class GarbageCollector {

  // STATE MACHINE CONTROL 

    static public byte GCRequested = -1;
    public static boolean deletingPackage = false;
    public static boolean sweepStarted = false;
    public static byte packageBeingDeleted = -1;
    public static short[] RMIExpObjArray = null;

    public static void setExpObjArray(short[] expArray) {
    }

    /**
     * Returns true on every call, so a caller testing the result always proceeds as if the
     * collection succeeded.
     */
    public static boolean startGC() {
        return true;
    }

    private static boolean markObjects() {
        return true;
    }

    private static void cleanupExportedObjectsArray() {
    }

    /**
     * Throws nothing despite the declared ISOException, whatever contexts and count are passed.
     */
    public static void deleteApplets(byte[] contexts, byte count) throws ISOException {
    }

    public static void initPackageDeletion(byte index) {
    }

    public static void resetPackageDeletion() {
    }

    public static void cleanupTables(byte index) {
    }

    public static void deletePackage(byte index) throws ISOException {
    }

    public static void deletePackageAndApplets(byte index, byte[] buffer, byte appCount) throws ISOException {
    }

}
