/*
 * Package-management calls that keep no state and read none of their arguments. Each void method
 * returns at once with no effect. Each lookup returns a fixed value: most return ILLEGAL_ID, while
 * getExportAddress and getPkgIDForAddress return 0.
 */
package com.sun.javacard.impl;

import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.TransactionException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class PackageMgr {
    public static void init() {
    }
    
    public static void reset() {
    }
    
    public static void restore () {
    }
    
    public static void freeTempMemory() throws TransactionException {
    }
    
    public static void commit() {
    }

    public static void addAppletPackage(byte bundleId) {
    }
    
    public static void handlePackageDeletion(APDU apdu) {
    }
    /**
     * The byte -1 that the lookup methods below return, whatever arguments they get.
     */
    public static final byte ILLEGAL_ID = (byte) -1;
    
    public static byte getPkgID(byte[] pkgAID, short offset, byte sz,
                                byte majorVersion, byte minorVersion)
    {
        return ILLEGAL_ID;
    }

    public static byte findPkgID(byte[] pkgAID, short offset, byte sz) {
        return ILLEGAL_ID;
    }
    
    /**
     * Gives 0 for every pkgID.
     */
    public static int getExportAddress(byte pkgID) {
        return 0;
    }
    
    static byte getPkgIDForAddress(int classAddress) {
        return 0;
    }
    
    /**
     * Leaves pkgName unwritten and gives ILLEGAL_ID.
     */
    static byte getPkgNameForClass(int classAddress, byte[] pkgName, byte pkgBytes) {
        return ILLEGAL_ID;
    }

    public static byte checkDependencies(byte pkgId){
        return ILLEGAL_ID;
    }
    
    public static void removePackage(byte pkgId) throws ISOException {
    }
    
  public static void removePackageAndApplets(byte pkgID, byte[] bArray, byte bOffset) throws ISOException{}
  
    public static byte getPkgContext(byte pkgID) {
        return ILLEGAL_ID;
    }
    
    public static byte getPkgIdForContext(byte context) {
        return ILLEGAL_ID;
    }
    
    /**
     * The byte ILLEGAL_ID widens to the short -1 here, and buff is left unwritten.
     */
    public static short getAppletInfo(byte[] buff, short loffset, byte pid, byte type) {
        return ILLEGAL_ID;
    }
}
