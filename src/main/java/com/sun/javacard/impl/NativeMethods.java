package com.sun.javacard.impl;

import java.io.InputStream;

import javacard.framework.TransactionException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * NativeMethods Utility class for native method calls.
 * 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class NativeMethods {

	/**
	 * Clears the content of all transient objects (i.e., CLEAR_ON_RESET and
	 * CLEAR_ON_DESELECT), based on the event mode.
	 * 
	 * @param eventType
	 *            Possibile values are
	 *            {@link com.sun.javacard.impl.JCSystemConstants#CLEAR_EVENT_DESELECT}
	 *            and
	 *            {@link com.sun.javacard.impl.JCSystemConstants#CLEAR_EVENT_RESET}
	 */
	public static void clearTransientObjects(byte eventType) {
		cardvm.Memory.clearTransientObjects(eventType);
	}

	/**
	 * Gets the context identifier that is currently executing.
	 * 
	 * @return the context identifier that is currently executing.
	 */
	public static short getCurrentContext() {
		return cardvm.Firewall.getCurrentContext();
	}

	/**
	 * Gets the Applet identifier that is currently executing.
	 * 
	 * @return the Applet identifier that is currently executing.
	 */
	public static byte getCurrentAppId() {
		return cardvm.Firewall.getCurrentAppId();
	}

	/**
	 * Gets application Id if the specified <code>obj</code> is an Applet object
	 * instance or if <code>obj</code> is owned by an Applet instance created in
	 * the same package. Otherwise gets applicationID of the JCRE.
	 * 
	 * @param obj
	 * @return the owner's applet identifier if the owner is an Applet instance,
	 *         otherwise application id of the JCRE.
	 */
	public static byte getObjectOwnerId(Object obj) {
		return cardvm.Firewall.getObjectOwnerId(obj);
	}

        /**
	 * Gets application Id and context if the specified <code>obj</code> is an Applet object
	 * instance or if <code>obj</code> is owned by an Applet instance created in
	 * the same package. Otherwise gets applicationID of the JCRE.
	 * 
	 * @param obj
	 * @return the short value with the Context in the most significant byte and owner's applet identifier
         * in the least significant byte if the owner is an Applet instance, 
         * otherwise application id of the JCRE.
	 */
	public static short getObjectContextAndOwner(Object obj) {
		return cardvm.Firewall.getObjectContextAndOwner(obj);
	}

	/**
	 * Gets the last context Id pushed onto the stack
	 * 
	 * @return the last context Id pushed onto the stack
	 */
	public static byte getPreviousContext() {
		return cardvm.Firewall.getPreviousContext();
	}

	/**
	 * Gets the applet identifier of the previous context.
	 * 
	 * @return the AID identifier of the previous context
	 */
	public static byte getPreviousAppId() {
		return cardvm.Firewall.getPreviousAppId();
	}

	/**
	 * Determines the previous context stored if available and returns its AID
	 * Identifier. Otherwise the current context, which is also the client
	 * context, is determined and its AID identifier returned
	 * 
	 * @return the AID identifier of the previous context if available,
	 *         otherwise the AID identifier of the current client context
	 */
	public static native byte getClientAppId();

	/**
	 * Returns normally if the firewall access is allowed, otherwise throws
	 * SecurityException
	 */
	public static void checkPreviousContextAccess(Object obj) {
		cardvm.Firewall.checkPreviousContextAccess(obj);
	}

	/**
	 * Sets obj to be the entry point object only if its ID is less than 128
	 * 
	 * @param obj
	 *            - the entry point to be set
	 * @param remove
	 *            - true to remove EPO; otherwise false
	 */
	public static void setJCREentry(Object obj, boolean remove) {
		cardvm.Firewall.setJCREentry(obj, remove);
	}

	/**
	 * Returns <code>true</code> if <code>this</code> instance is registered as
	 * JCRE entry point otherwise <code>false</code>.
	 */
	public native static boolean isJCREEPO(Object obj);

	/** Starts a transaction native routine */
	public static void beginTransactionNative()
			throws TransactionException {
		cardvm.Memory.beginTransactionNative();
	}

	/** Commits a transaction native routine */
	public static void commitTransactionNative()
			throws TransactionException {
		cardvm.Memory.commitTransactionNative();
	}

	/** Aborts a transaction native routine */
	public static void abortTransactionNative()
			throws TransactionException {
		cardvm.Memory.abortTransactionNative();
	}

	/** the current transaction depth */
	public static byte getTransactionDepthNative() {
		return cardvm.Memory.getTransactionDepthNative();
	}

	/**
	 * @return The number of bytes of EEPROM remaining in the current
	 *         transaction.
	 */
	public static short E2P_Available() {
		return cardvm.Memory.E2P_Available();
	}

	/**
	 * @return The number of bytes of transient memory of type DESELECT_RESET
	 *         remaining.
	 */
	public static short dtr_Available() {
		return cardvm.Memory.dtr_Available();
	}

	/**
	 * @return The number of bytes of transient memory of type RESET remaining.
	 */
	public static short rtr_Available() {
		return cardvm.Memory.rtr_Available();
	}

	/**
	 * Calls the applet's install method
	 * 
	 * When a framework call is made native function checks for enough stack
	 * shoud be available before calling the applet install method otherwise
	 * throws a system exception
	 * 
	 * @param installClass
	 *            - applet class
	 * @param pkgID
	 *            - package identifier
	 * @param appID
	 *            - applet identifier
	 * @param bArray
	 *            - buffer containing the AID
	 * @param bOffset
	 *            - starting offset within bArray
	 * @param bLength
	 *            - length of the AID bytes contained in bArray
	 */
	public static native void callAppletInstallMethod(Class<?> installClass,
			byte pkgID, byte appID, byte[] bArray, short bOffset, byte bLength);

	/**
	 * Checks if the supplied <code>aOffset<code> & <code>aLength</code> are within limit of an array
	 * 
	 * @param aArray
	 * @param aOffset
	 * @param aLength
	 */
	public static native void checkArrayArgs(byte aArray[], short aOffset,
			short aLength);

	/**
	 * Converts the supplied BCD byte array into Equivalent HEX representation
	 * having String Format.
	 * 
	 * @param src
	 *            - The source buffer.
	 * @param srcOff
	 *            - An offset within source array of the first byte to be
	 *            converted.
	 * @param length
	 *            - The number of bytes to be converted.
	 * @param dest
	 *            - The destination buffer.
	 * @param destOff
	 *            - An offset within destination array.
	 */
	public static native short convertToHex(byte[] src, short srcOff,
			short length, byte[] dest, short destOff);

	/**
	 * Converts the supplied string into BCD Format
	 * 
	 * @param src
	 *            - The source buffer
	 * @param srcOff
	 *            - An offset within source array
	 * @param length
	 *            - The number of bytes to be converted
	 * @param dest
	 *            - The destination buffer
	 * @param destOff
	 *            - An offset within destination array
	 */
	public static native short convertToBCD(byte[] src, short srcOff,
			short length, byte[] dest, short destOff);

	/**
	 * Checks if the supplied BCD byte array is in correct format or not
	 * 
	 * @param src
	 *            - The source buffer.
	 * @param srcOff
	 *            - An offset within source array of the first byte of BCD data.
	 * @param length
	 *            - The number of bytes containing BCD data.
	 */
	public static native boolean isBCDFormat(byte[] src, short srcOff,
			short length);

	/**
	 * Checks if the specified <code>size</code> exceeds <code>maxSize</code>.
	 * 
	 * @param size
	 * @param maxSize
	 */
	public native static void checkForValidBNSize(short size, short maxSize);

	/**
	 * Sets Maximum BigNumber value into the supplied <code>BN</code> buffer.
	 * The maximum BN value is 2^(MaxSizeInBytes * 8) - 1
	 * 
	 * @param BN
	 *            - The byte array containing BigNumber.
	 * @param bnOff
	 *            - An offset within BN array of the first byte of BigNumber.
	 * @param bnSizeInBytes
	 *            - The number of bytes for the BigNumber.
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * @param scratchBuf
	 *            - The scratch buffer contents will be corrupted.
	 * @param auxBuf
	 *            - A second byte buffer.
	 */
	public native static void setMaxBNValue(byte[] BN, short bnOff,
			short bnSizeInBytes, byte maxSizeInBytes, byte[] scratchBuf,
			byte[] auxBuf);

	/**
	 * Initializes BigNumber array with value zero.
	 * 
	 * @param BN
	 *            - The byte array containing BigNumber.
	 * @param bnOff
	 *            - An offset within BN array of the first byte of BigNumber.
	 * @param bnSizeInBytes
	 *            - The number of bytes for the BigNumber.
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * @param scratchBuf
	 *            - The scratch buffer contents will be corrupted.
	 * @param auxBuf
	 *            - A second byte buffer.
	 */
	public native static void initBigNumber(byte[] BN, short bnOff,
			short bnSizeInBytes, byte maxSizeInBytes, byte[] scratchBuf,
			byte[] auxBuf);

	/**
	 * Adds BN1 and BN2 and puts the result in BN1
	 * 
	 * @param BN1
	 *            - The byte array containing BigNumber1. The result is written
	 *            into this array itself
	 * @param bnOff1
	 *            - An offset within BN1 array of the first byte of BigNumber1.
	 * @param bnSizeInBytes1
	 *            - BigNumber1 size in bytes
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * @param BN2
	 *            - The byte array containing BigNumber2
	 * @param scratchBuf
	 *            - A scratch byte buffer
	 */
	public native static void addBigNumbers(byte[] BN1, short bnOff1,
			short bnSizeInBytes1, byte maxSizeInBytes, byte[] BN2,
			byte[] scratchBuf);

	/**
	 * Subtracts BN1 from BN2 and puts the result in BN1
	 * 
	 * @param BN1
	 *            - The byte array containing BigNumber1. The result is written
	 *            into this array itself
	 * @param bnOff1
	 *            - An offset within BN1 array of the first byte of BigNumber1.
	 * @param bnSizeInBytes1
	 *            - BigNumber1 size in bytes
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * @param BN2
	 *            - The byte array containing BigNumber2
	 * @param scratchBuf
	 *            - A scratch byte buffer
	 */
	public native static void subtractBigNumbers(byte[] BN1, short bnOff1,
			short bnSizeInBytes1, byte maxSizeInBytes, byte[] BN2,
			byte[] scratchBuf);

	/**
	 * Multiplies BN1 with BN2 and puts the result in BN1
	 * 
	 * @param BN1
	 *            - The byte array containing BigNumber1. The result is written
	 *            into scratchbuffer first and copied back to BN1 array if the
	 *            result overflows then sets the BN1 to maxbigNumber like
	 *            4095FF.. etc as per imposedMaxBNSize
	 * @param bnOff1
	 *            - An offset within BN1 array of the first byte of BigNumber1.
	 * @param bnSizeInBytes1
	 *            - BigNumber1 size in bytes
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * @param BN2
	 *            - The byte array containing BigNumber2
	 * @param scratchBuf
	 *            - A scratch byte buffer
	 */
	public native static void multiplyBigNumbers(byte[] BN1, short bnOff1,
			short bnSizeInBytes1, byte maxSizeInBytes, byte[] BN2,
			byte[] scratchBuf);

	/**
	 * Compares BN1 with BN2 and returns the result.
	 * 
	 * @param BN1
	 *            - The byte array containing BigNumber1.
	 * @param bnOff1
	 *            - An offset within BN1 array of the first byte of BigNumber1.
	 * @param bnSizeInBytes1
	 *            - BigNumber1 size in bytes
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * @param BN2
	 *            - The byte array containing BigNumber2
	 * 
	 * @return the result of compare operation BigNumberBuilder.SMALLER if
	 *         BigNumber1 < BigNumber2 BigNumberBuilder.EQUAL if BigNumber1 ==
	 *         BigNumber2 BigNumberBuilder.GREATER
	 */
	public native static byte compareBigNumbers(byte[] BN1, short bnOff1,
			short bnSizeInBytes1, byte maxSizeInBytes, byte[] BN2);

	/**
	 * Writes the BigNumber in byte array- copyFromBigNumber.
	 * 
	 * @param BNA
	 *            - The byte array containing BigNumber in internal
	 *            representation (i.e., only non-zero bytes are included in this
	 *            array). The LS bytes of the input BigNumber will be copied to
	 *            the output array starting at destOff, and the leading zero
	 *            bytes will not be written.
	 * @param bnOff
	 *            - An offset within BNA array of the first byte of BigNumber.
	 * @param bnSizeInBytes
	 *            - BigNumber size in bytes
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * @param destArray
	 *            - Desination array where the data of BigNumber to be written
	 * 
	 */
	public native static void bigNumberToBytes(byte[] BNA, short bnOff,
			short bnSizeInBytes, byte maxSizeInBytes, byte[] destArray);

	/**
	 * Gets the byte length of non-zero bytes in the supplied BigNumber.
	 * 
	 * @param BNA
	 *            - The byte array containing BigNumber in internal
	 *            representation (i.e., only non-zero bytes are included in this
	 *            array).
	 * @param maxSizeInBytes
	 *            - The number of bytes for the maximum BigInt size in bytes set
	 *            via imposedMaxBNSize of javacard.math.BigNumber class.
	 * 
	 */
	public native static byte getBNByteLength(byte[] BNA, byte maxSizeInBytes);

    /**
     * Transfer ownership of a byte array if the supplied owner's identifier is
     * equal to the previous context identifier.
     * 
     * @param obj
     *          transferable object.
     * @exception SecurityException
     *             if the current Owner does not own the transferable object.
     * @return the new byte array
     */
	public static Object transferOwnershipUsingStack(Object obj)
			throws SecurityException {
		return cardvm.Firewall.transferOwnershipUsingStack(obj);
	}

	/**
	 * Transfer ownership of a byte array if both arrays have same owner.
	 * 
	 * @param obj
	 *            first byte array
	 * @param model
	 *            second byte array
	 * @exception SecurityException
	 *                NPE if one of the arrays is null if the array's do not have same ownership
	 * @return the new transferable byte array
	 */
	public static Object transferOwnershipUsingSecondObject(
			Object obj, Object model) throws SecurityException {
		return cardvm.Firewall.transferOwnershipUsingSecondObject(obj, model);
	}

	/**
	 * Transfer ownership of a byte array.
	 * @param ownerId
	 * @exception SecurityException
	 *                if the current Owner does not own the transferable object.
	 * @return the new transferable byte array
	 */
	public static Object transferOwnershiptoContext(Object obj,
			int ctx, int ownerId) throws SecurityException {
		return cardvm.Firewall.transferOwnershiptoContext(obj, ctx, ownerId);
	}

	/**
	 * Transfer ownership of transferable object to previous context
	 * @param obj
	 *          byte arrays
	 * @return the new transferable object
	 */
	public static Object transferOwnershipToPreviousContext(Object obj) {
		return cardvm.Firewall.transferOwnershipToPreviousContext(obj);
	}

	/**
	 * This method makes a copy of the supplied transferable <code>obj</code>
	 * irrespective of it being a Shareable or Addressable object. Thats why it
	 * makes an implicit check for transferable object. Checks The AIDs of the
	 * two objects if they belong to the same package and if arrays then checks
	 * the tags if they are same or not. This makes Same context simulation
	 * possible for transferable objects
	 * 
	 * @param obj
	 * @return the new byte array.
	 */
	public static <T> T copyTransferable(T obj) {
		return cardvm.Firewall.copyTransferable(obj);
	}

	/**
	 * Perform a context switch to the context with the identifier
	 * <code>contextId</code> . If <code>contextId</code> specifies the JCRE
	 * context, then the ID should be 0x80. If <code>contextId</code> specifies
	 * an invalid applet context, the function throws an exception.
	 * 
	 * @param contextId
	 *            ID of the applet to execute
	 * @param appId
	 *            Java Applet instance identifier
	 */
	public synchronized static void switchContext(int contextId,
			int appId) {
		cardvm.Firewall.switchContext(contextId, appId);
	}

	/**
	 * Sets the accessibility of which the supplied object been globally
	 * accessible by each applet via its shared reference prior to calling this
	 * method; then no longer that object can be seen by any Applet even if the
	 * Applet itself is granted access by that object.
	 * 
	 * @param shObj
	 *            - a Shareable object
	 */
	public static void setGloballyAccessible(Object shObj) {
		cardvm.Firewall.setGloballyAccessible(shObj);
	}

	/**
	 * Returns <code>true</code> if the specified Shareable object instance is
	 * globally accessible otherwise <code>false</code>.
	 * 
	 * @param shObj
	 *            - a Shareable object
	 * @return true if the specified Shareable object instance is globally
	 *         accessible otherwise false
	 * @exception NullPointerException
	 *                - if the parameter is null
	 */
	public native static boolean isGloballyAccessible(Object shObj);

	/**
	 * allow <code>this</code> instance to be locked by the active context.
	 * <p>
	 * Note: This operation has no effect if Object.instanceLockable() returns
	 * <code>true</code> for this object.
	 */
	public static void allowMonitorEnter(Object obj) {
		cardvm.Firewall.allowMonitorEnter(obj);
	}

	/**
	 * Returns the context (applet instance ID) in which the specified object
	 * instance was created.
	 * <p>
	 * This method also succeeds on an <code>java.lang.Thread</code> instance
	 * that was created in a Java Card applet.
	 * 
	 * @param obj
	 *            the object instance to check
	 * @return the context of the specified object.
	 * @exception NullPointerException
	 *                if the specified instance is <code>null</code>.
	 */
	public static int objectContext(Object obj) {
		return cardvm.Firewall.objectContext(obj);
	}

	/**
	 * Returns the owner (applet instance ID) of the specified object instance.
	 * <p>
	 * This method also succeeds on an <code>java.lang.Thread</code> instance
	 * that was created in a Java Card applet.
	 * 
	 * @param obj
	 *            the object instance to check
	 * @return the owner of the specified object.
	 * @exception NullPointerException
	 *                if the specified instance is <code>null</code>.
	 */
	public static int objectOwner(Object obj) {
		return cardvm.Firewall.objectOwner(obj);
	}

	/**
	 * Determine if the specified object instance is transferable.
	 * 
	 * @param obj
	 *            the object to test
	 * @return <code>true</code> if the object is transferable, otherwise
	 *         <code>false</code>.
	 */
	public static boolean isTransferrable(Object obj) {
		return cardvm.Firewall.isTransferrable(obj);
	}

	/**
	 * Native; the thread to change is passed in, and nothing here checks that curr is the calling
	 * thread.
	 */
	public static void setNonPreemptive(Thread curr) {
		cardvm.Firewall.setNonPreemptive(curr);
	}

	/**
	 * Releases native resources for the specified connection.
	 * <p>
	 * This method is to be called after a javax.microedition.io connection is
	 * Removed by a Java Card Extension.
	 * 
	 * @param connectionObj
	 *            the connection object
	 */
	public static int removeConnection(Object connectionObj) {
		return cardvm.Network.removeConnection(connectionObj);
	}

	/**
	 * Returns the connection object for a dynamically registered connection
	 * instance.
	 * 
	 * @param connectionId
	 *            the connection ID
	 * @returns the connection object if existent; otherwise null.
	 */
	public static Object getConnection(int connectionId) {
		return cardvm.Network.getConnection(connectionId);
	}

	/**
	 * Returns list of names of Security Interfaces implemented by the input
	 * object.
	 * <p>
	 * If the Class object of this instance is not assigned to any package
	 * include list in the <code>pkgInfoResource</code> resource info of the
	 * applet then this method returns <code>null</code> without checking the
	 * specified object to implement any Security Interface.
	 * <p>
	 * If the Class object of this instance is assigned to a package, the list
	 * includes all Security Interface names defined by this package for which
	 * this instance implements a SI interface declared for this package.
	 * 
	 * @param obj
	 *            instance to check
	 * @return an array of names of Security Interfaces names.
	 * 
	 */
	public static String[] getImplementedSIListForObject(Object obj) {
		return cardvm.Firewall.getImplementedSIListForObject(obj);
	}

	/**
	 * Returns list of names of Security Interfaces defined by the input Class
	 * object.
	 * <p>
	 * This list includes all Security Interface names defined by the package of
	 * which the specified class type is a member. And which are implemented by
	 * the specified class type.
	 * 
	 * @param clazz
	 *            the Class root object to check
	 * @return an array of names of Security Interfaces declarations defined by
	 *         this class
	 * 
	 */
	public static String[] getImplementedSIListForClass(Class clazz) {
		return cardvm.Firewall.getImplementedSIListForClass(clazz);
	}

	/**
	 * Returns the Package name for the JCRE caller context.
	 * 
	 * @return the package name of the JCRE caller
	 */
	public static String getPkgNameForJCRECaller() {
		return cardvm.Firewall.getPkgNameForJCRECaller();
	}

	/**
	 * Returns the Package name associated with the class of the specified
	 * object instance.
	 * 
	 * @param obj
	 *            instance to check
	 * @return name of the package in which the class of this instance is
	 *         declared.
	 * @exception NullPointerException
	 *                if the specified instance is <code>null</code>.
	 */
	public static String getPkgNameForObject(Object obj) {
		return cardvm.Firewall.getPkgNameForObject(obj);
	}

	/**
	 * Bundle operations here take an int bundle ID, while PackageMgr identifies packages by byte
	 * IDs.
	 */
	public static void setIsLoading(int bundleID) {
		cardvm.Classes.setIsLoading(bundleID);
	}

	/**
	 * Returns an int array from native code; a caller should not assume a non-null or non-empty
	 * result.
	 */
	public static int[] getDependenciesOnBundle(int bundleID) {
		return cardvm.Classes.getDependenciesOnBundle(bundleID);
	}

	/**
	 * Takes only the bundle ID, so every dependency recorded for that bundle is covered by the one
	 * call.
	 */
	public static void removeBundleDependencies(int bundleID) {
		cardvm.Classes.removeBundleDependencies(bundleID);
	}
	
	/**
	 * Keyed by the stream object itself, whereas storeStream also takes an explicit stream ID.
	 */
	public native static void removeStream(InputStream iStream);

	/**
	 * Registers the stream under iStreamId; removeStream later identifies it by the object, not by
	 * this ID.
	 */
	public static void storeStream(InputStream iStream, int iStreamId) {
		cardvm.Classes.storeStream(iStream, iStreamId);
	}

	/**
	 * Counted per bundle, not per stream ID.
	 */
	public static int getStreamCount(int bundleID) {
		return cardvm.Classes.getStreamCount(bundleID);
	}

	/**
	 * Sets the flag only; there is no matching call here to clear it.
	 */
	public static void setUnloadFlag(int bundleID) {
		cardvm.Classes.setUnloadFlag(bundleID);
	}

	/**
	 * Takes the new value directly, so ending an install needs an explicit call with false.
	 */
	public static void setInstallInProgressFlagValue(boolean mode) {
		cardvm.Classes.setInstallInProgressFlagValue(mode);
	}

	/**
	 * Takes no arguments; the answer depends only on the execution context current at the call.
	 */
	public static boolean isSICalledFromSameContext() {
		return cardvm.Firewall.isSICalledFromSameContext();
	}
	
	/**
	 * Reports through the supplied array at offset instead of a return value; the caller provides
	 * an array large enough from that offset.
	 */
	public static void availableEEPROM(short[] array, short offset) {
		cardvm.Memory.availableEEPROM(array, offset);
	}
}
