package javacard.framework;

import com.sun.javacard.appletcontainer.AppletServer;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.util.JCSystemAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The <code>JCSystem</code> class contains methods for controlling applet
 * execution, resource management, transaction management, and inter-applet
 * object sharing.
 */

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class JCSystem {
    /**
     * The high byte is the major version and the low byte the minor: 0x0300 reads as 3.0.
     */
    private static final short API_VERSION = 0x0300;

    /**
     * Persistent memory type value.
     */
    public static final byte MEMORY_TYPE_PERSISTENT = 0;

    /**
     * Transient reset memory type value.
     */
    public static final byte MEMORY_TYPE_TRANSIENT_RESET = 1;

    /**
     * Transient deselect memory type value.
     */
    public static final byte MEMORY_TYPE_TRANSIENT_DESELECT = 2;

    /*
     * Type definition for array of boolean. Value: 1
     */
    public static final byte ARRAY_TYPE_BOOLEAN = 1;

    /*
     * Type definition for array of byte. Value: 2
     */
    public static final byte ARRAY_TYPE_BYTE = 2;

    /*
     * Type definition for array of short. Value: 3
     */
    public static final byte ARRAY_TYPE_SHORT = 3;

    /*
     * Type definition for array of int. Value: 4
     */
    public static final byte ARRAY_TYPE_INT = (byte)4;
    
    /*
     * Type definition for array of object. Value: 5
     */
    public static final byte ARRAY_TYPE_OBJECT = (byte)5;

    // Privileged access to the runtime.
    static PrivAccess thePrivAccess = PrivAccess.getPrivAccess();
    // Accessor for restricted runtime services.
    static JCSystemAccessor jcAccessor =
    	JCSystemAccessor.getJCSystemAccessor();
    
    /**
     *  Flag indicating that Garbage Collector (GC) is supported or not.
     *  This value indicates that GC is supported.
     */
    private static final boolean GC_SUPPORTED = true;

    /**
     * Transience value of an object that is not transient.
     */
    public static final byte NOT_A_TRANSIENT_OBJECT = 0;

    /**
     * Transience value of a clear on reset transient object.
     */
    public static final byte CLEAR_ON_RESET = 1;

    /**
     * Transience value of a clear on deselect transient object.
     */
    public static final byte CLEAR_ON_DESELECT = 2;

    /**
     * Constructor. This method is never called
     */
    JCSystem() {
    }

    /**
     * Returns the transience property of Java Card object.
     * 
     * @param theObj
     *            The Java Card object whose transience property will be
     *            inspected.
     * @return One of the following valid values: NOT_A_TRANSIENT_OBJECT if theObj is
     *         not a transient Java Card object; CLEAR_ON_RESET if theObj is a Java Card
     *         transient object of clear on reset transient kind;
     *         CLEAR_ON_DESELECT if theObj is a Java Card transient object of
     *         clear on deselect transient kind;
     */
    public static byte isTransient(Object theObj) {
        return cardvm.Memory.isTransient(theObj);
    }

    /**
     * Validates the length and event of a transient array request.
     * 
     * @param length
     *            the length of the desired array.
     * @param event
     *            the transient reset or deselect event.
     * @throws NegativeArraySizeException
     *             If length is negative
     * @throws SystemException
     *             with the following reason: ILLEGAL_VALUE if the event is
     *             not one of the valid transient types.
     * @throws SystemException
     *             with the following reason: ILLEGAL_TRANSIENT if a web
     *             application requests a clear on deselect array.
     */
    private static void checkTransientArray(short length, byte event)
            throws NegativeArraySizeException, SystemException {
        // Length is checked before the event, so (-1, 99) reports NegativeArraySizeException, not
        // ILLEGAL_VALUE.
        if (length < 0) throw new NegativeArraySizeException(
                "Invalid array size: "+length);
        
        switch (event) {
        case CLEAR_ON_RESET:
            break;
        case CLEAR_ON_DESELECT:
        	// In the runtime context (context 0) no restriction applies. Otherwise a web
        	// application gets ILLEGAL_TRANSIENT, and any other caller must pass the accessor's
        	// check for its application id.
        	if (!isJCRECurrentContext() && isCallFromWebApp())
    			throw new SystemException(
					SystemException.ILLEGAL_TRANSIENT);
        	if(!isJCRECurrentContext())
        		jcAccessor.checkCODArrayCreation(
        			NativeMethods.getCurrentAppId());
            break;
        default:
            // Any other event value, including NOT_A_TRANSIENT_OBJECT (0), is ILLEGAL_VALUE.
            throw new SystemException(SystemException.ILLEGAL_VALUE);
        }
    }
    
    /**
     * Validation comes first, then native allocation; a null result from the native side is
     * reported as NO_TRANSIENT_SPACE.
     */
    public static boolean[] makeTransientBooleanArray(short length, byte event)
            throws NegativeArraySizeException, SystemException {
        checkTransientArray(length,event);
        boolean[] ret = makeTransientBooleanArray0(length,event);
        if (ret == null) throw new SystemException(SystemException.NO_TRANSIENT_SPACE);
        return ret;
    }
    /**
     * Create an array of byte of the given length.
     * 
     * @param length
     *            the length of the desired array
     * @param event
     *            the transient reset of deselect event.
     * @return Reference to the transient array created
     * @throws NegativeArraySizeException
     *             If length is negative
     * @throws SystemException
     *             with the following reason: ILLEGAL_VALUE if the event is
     *             not one of the valid transient types.
     * @throws SystemException
     *             with the following reason: NO_TRANSIENT_SPACE if there is not
     *             enough heap space to allocate array.
     */
    public static byte[] makeTransientByteArray(short length, byte event)
            throws NegativeArraySizeException, SystemException {
    	checkTransientArray(length, event);
    	byte[] ret = makeTransientByteArray0(length,event);
        if (ret == null) 
        	throw new SystemException(SystemException.NO_TRANSIENT_SPACE);
        return ret;
    }

    /**
     * Create an array of short of the given length.
     * 
     * @param length
     *            the length of the desired array
     * @param event
     *            the transient reset or deselect event.
     * @return Reference to the transient array created
     * @throws NegativeArraySizeException
     *             If length is negative
     * @throws SystemException
     *             with the following reason: ILLEGAL_VALUE if the event is
     *             not one of the valid transient types.
     * @throws SystemException
     *             with the following reason: NO_TRANSIENT_SPACE if there is not
     *             enough heap space to allocate array.
     */
    public static short[] makeTransientShortArray(short length, byte event)
            throws NegativeArraySizeException, SystemException {
    	checkTransientArray(length, event);

    	short[] ret = makeTransientShortArray0(length,event);
        if (ret == null) throw new SystemException(SystemException.NO_TRANSIENT_SPACE);
        return ret;
    }

    /**
     * Create an array of Object of the given length.
     * 
     * @param length
     *            the length of the desired array
     * @param event
     *            the transient reset or deselect event.
     * @return Reference to the transient array created and all the content
     *         elements are initialized null.
     * @throws NegativeArraySizeException
     *             If length is negative
     * @throws SystemException
     *             with the following reason: ILLEGAL_VALUE if the event is
     *             not one of the valid transient types.
     * @throws SystemException
     *             with the following reason: NO_TRANSIENT_SPACE if there is not
     *             enough heap space to allocate array.
     */
    public static Object[] makeTransientObjectArray(short length, byte event)
            throws NegativeArraySizeException, SystemException {
    	checkTransientArray(length, event);

        Object[] ret = makeTransientObjectArray0(length,event);
        if (ret == null) throw new SystemException(SystemException.NO_TRANSIENT_SPACE);
        return ret;
    }

    /**
     * Creates a global array of a given data type.
     * 
     * @param theArrayType
     *            the type of array specified by one of the ARRAY_TYPE_ ids.
     * @param theLength
     *            the length in elements of the global array.
     * @return the global array created
     * @throws NegativeArraySizeException
     *             If length is negative
     * @throws SystemException
     *             with the following reason: ILLEGAL_VALUE if the array type
     *             is not one of the ARRAY_TYPE_ ids.
     */
    public static Object makeGlobalArray(byte theArrayType, short theLength)
        throws NegativeArraySizeException, SystemException {
    	
    	// Only the length is really validated here; passing CLEAR_ON_RESET makes the event check
    	// always pass.
    	checkTransientArray(theLength,CLEAR_ON_RESET);
    	
        // Valid types are 1 to 5; anything else is ILLEGAL_VALUE, checked after the length.
        if ((theArrayType != ARRAY_TYPE_BOOLEAN)
                && (theArrayType != ARRAY_TYPE_BYTE)
                && (theArrayType != ARRAY_TYPE_SHORT)
                && (theArrayType != ARRAY_TYPE_INT) 
                && (theArrayType != ARRAY_TYPE_OBJECT))
            throw new SystemException(SystemException.ILLEGAL_VALUE);
        
        // The caller must cast the result to the array type that was requested.
        return createGlobalTransientArray0(theArrayType,theLength);
    }

    /**
     * Returns the version of Java Card API.
     * 
     * @return the value of version identifier.
     */
	public static short getVersion() {
	    return API_VERSION;
	}

	/**
	 * Get the Application Identifier of the caller Applet.
	 * @return The AID of the current applet. The return value is null, when
	 * the caller is a web application. 
	 */
	public static AID getAID() {
	    // Web applications have no AID, so null is returned without asking the runtime.
	    if ( isCallFromWebApp()) {
	    	return null;
	    }
	    return thePrivAccess.getAID(PrivAccess.getCurrentAppID());
	}

	/**
	 * Lookup for Java Card AID instance based on AID bytes. Throws
	 * NullPointerException if buffer is null.
	 * 
	 * @param buffer byte array buffer containing AID bytes.
	 * @param offset offset within the buffer where AID bytes begin.
	 * @param length length of AID bytes.
	 * 
	 * @return AID Java Card AID object or null.
	 */
	public static AID lookupAID(byte[] buffer, short offset, byte length) {
	    // Reading buffer[0] forces an exception on a null buffer before the lookup; an empty array
	    // throws ArrayIndexOutOfBoundsException here too.
	    final byte test = buffer[0];
	    return thePrivAccess.getAID(buffer, offset, length);
	}

	/**
	 * Begins an atomic transaction.
	 */
	public static void beginTransaction()
		throws TransactionException {
	    // Only the runtime context or a classic applet may use transactions; any other caller gets
	    // reason code 5.
	    if (!isJCRECurrentContext() && !isCallFromClassicApp())
	        TransactionException.throwIt((short) 5);
	    // While AppletMgr.installTransactionFlag is set, the native call is skipped and this
	    // returns with no effect.
	    if( !AppletMgr.installTransactionFlag )
            NativeMethods.beginTransactionNative();
	}

	/**
	 * Aborts the current transaction.
	 */
	public static void abortTransaction()
		throws TransactionException {
	    if (!isJCRECurrentContext() && !isCallFromClassicApp())
	        TransactionException.throwIt((short) 5);
	    // Skipped under the same install flag as beginTransaction, which keeps the two balanced
	    // while the flag is unchanged.
	    if( !AppletMgr.installTransactionFlag )
            NativeMethods.abortTransactionNative();
	}

	/**
	 * Commits the current transaction.
	 */
	public static void commitTransaction()
		throws TransactionException {
	    if (!isJCRECurrentContext() && !isCallFromClassicApp())
	        TransactionException.throwIt((short) 5);
	    // Same install-flag rule as begin and abort.
	    if( !AppletMgr.installTransactionFlag )
            NativeMethods.commitTransactionNative();
	}

	/**
	 * 
	 * @return current transaction depth
	 * @throws TransactionException
	 */
	public static byte getTransactionDepth()
		throws TransactionException {
	    if (!isJCRECurrentContext() && !isCallFromClassicApp())
	        TransactionException.throwIt((short) 5);
	    // Not gated by the install flag, so it reports the native depth even while begin and
	    // commit are being skipped.
	    return NativeMethods.getTransactionDepthNative();
	}

	/**
	 * @return the number of bytes still available for the commit record.
	 * 
	 * @throws TransactionException
	 */
	public static short getUnusedCommitCapacity()
		throws TransactionException {
	    if (!isJCRECurrentContext() && !isCallFromClassicApp())
	        TransactionException.throwIt((short) 5);
	    return getUnusedCommitCapacity0();
	}

	private static short getUnusedCommitCapacity0() {
		return cardvm.Memory.getUnusedCommitCapacity();
	}

	/**
	 * @return the maximum number of bytes available for the commit record in
	 *         the host card.
	 * @throws TransactionException
	 */
	public static short getMaxCommitCapacity()
			throws TransactionException {
        if (!isJCRECurrentContext() && !isCallFromClassicApp())
            TransactionException.throwIt((short) 5);
        return getMaxCommitCapacity0();
	}

	private static short getMaxCommitCapacity0() {
		return cardvm.Memory.getMaxCommitCapacity();
	}

	/**
	 * @return the AID of the previously active context, or null if that
	 *         context is the JCRE or a web application.
	 */
	public static AID getPreviousContextAID() {
	        // Context 0 is the runtime itself, which has no AID.
	        final byte prevCtx = NativeMethods.getPreviousContext();
	        if (prevCtx == PrivAccess.JCRE_CONTEXTID)
	            return null;
            final String prevAppURI = lorvozo.framework.JCSystem.getPreviousURI();
            // A web application is also reported as null, decided by its URI before any AID
            // lookup.
            if (jcAccessor.isAppWebApp(prevAppURI))
            	return null;
            	
	        return thePrivAccess.getAID(NativeMethods.getPreviousAppId());
	}

	/**
	 * @param theMemoryType
	 * @return the number of bytes available for allocation in the requested
	 *         type of memory.
	 * @throws SystemException
	 */
	public static short getAvailableMemory(byte theMemoryType)
			throws SystemException {
	switch (theMemoryType) {
	case MEMORY_TYPE_PERSISTENT:
		return NativeMethods.E2P_Available();
	case MEMORY_TYPE_TRANSIENT_RESET :
	        return NativeMethods.rtr_Available();
	case MEMORY_TYPE_TRANSIENT_DESELECT :
                return NativeMethods.dtr_Available(); 
	    default:
		SystemException.throwIt(SystemException.ILLEGAL_VALUE);
	}
	// Satisfies the compiler after the default branch, which ends in throwIt.
	return (short)0;
	}

	/**
	 * @param theMemoryType
	 * @param buffer
	 * @param offset
	 * @throws SystemException
	 */
	public static void getAvailableMemory(short[] buffer, short offset, byte theMemoryType) 
		throws SystemException {
	    // Results take two shorts starting at offset. For transient memory the first is 0 and the
	    // second holds the count, so 1200 free bytes are stored as {0, 1200}; the caller must
	    // leave room for both.
	    switch( theMemoryType ) {
	    case MEMORY_TYPE_PERSISTENT:
		    NativeMethods.availableEEPROM(buffer,offset);
	        break;
	    case MEMORY_TYPE_TRANSIENT_RESET:
		    buffer[offset] = (short)0;
		    buffer[(short)(offset+1)] = NativeMethods.rtr_Available();
	        break;    
	    case MEMORY_TYPE_TRANSIENT_DESELECT:
		    buffer[offset] = (short)0;
		    buffer[(short)(offset+1)] = NativeMethods.dtr_Available();
	        break;
	    default:
	    	SystemException.throwIt(SystemException.ILLEGAL_VALUE);
	    }
	}

	/**
	 * @param serverAID
	 * @param parameter
	 * @return the SharableInterface object offered by a server application.
	 */
	public static Shareable getAppletShareableInterfaceObject(
		AID serverAID,
		byte parameter) {
		
		// A null server AID returns null before any lookup.
		if (serverAID == null)
			return null;
		Shareable sio = null;
		boolean serverIsClassicApp = jcAccessor.isAppClassic(serverAID);
		boolean jcreCurrentContext = isJCRECurrentContext();
		boolean clientIsClassicApp = isCallFromClassicApp();

		// Outside the runtime context, web application callers always get null.
		if (!jcreCurrentContext && isCallFromWebApp())
			return null;
		
		sio = 
    		thePrivAccess.getSharedObject(
    				serverAID, parameter, serverIsClassicApp);

		if (sio == null)
			return null;
		
		// If the accessor supplies a proxy for this kind of client, it is returned as is and the
		// proxy lookups below are skipped.
		Shareable mayBeClassicProxy =
			jcAccessor.processShareable(sio, clientIsClassicApp);
		if (mayBeClassicProxy != null)
			return mayBeClassicProxy;

		// The runtime context, or a non-classic client of a classic server, gets a proxy keyed by
		// the server AID. A classic client of a non-classic server gets one keyed by its own AID.
		// Callers of the same kind as the server get the object unchanged.
		if (jcreCurrentContext
				|| ((!clientIsClassicApp) && serverIsClassicApp)) {
			try {			
				sio = (Shareable) jcAccessor.proxyLookup(sio, true, serverAID);
			} catch (InstantiationException ex) {
				// A proxy that cannot be instantiated ends as null, the same result as a refused
				// request.
				ex.printStackTrace();
				return null;
			}
		} else if (clientIsClassicApp && (!serverIsClassicApp)) {
			try {
				AID clientAID = JCSystem.getAID();
				sio = (Shareable) jcAccessor.proxyLookup(sio, true, clientAID);
			} catch (InstantiationException ex) {
                ex.printStackTrace();
				return null;
			}
		}
		return sio;
	}

	/**
	 * @return true, object deletion is supported.
	 */
	public static boolean isObjectDeletionSupported() {
		return true;
	}

	/**
	 * Request the Java Card runtime environment to perform its garbage
	 * collection.
	 * 
	 * @throws SystemException
	 */
	public static void requestObjectDeletion()
			throws SystemException {
	    // Only classic applets may request deletion, which is carried out with System.gc.
	    if (!isCallFromClassicApp()) {
	    	SystemException.throwIt(SystemException.ILLEGAL_USE);
	    }
	    System.gc();
	}

	/**
	 * @return the logical channel number to which this applet is currently
	 *         assigned, or 0 for a web application.
	 */
    public static byte getAssignedChannel() {
        // Web applications have no channel assignment and get 0.
        if (isCallFromWebApp())
        	return 0;
        return jcAccessor.getAssignedChannelImpl();
    }

	/**
	 * @return whether the applet specified by theApplet is active.
	 */
	
	public static boolean isAppletActive(AID theApplet) {
		// Throws NullPointerException if theApplet is null.
		theApplet.equals(null);
		return AppletServer.getAppletServer().isAppletActive(theApplet);
	}
    
    private static boolean isJCRECurrentContext() {
    	// Context 0 is the runtime's own context.
    	return (NativeMethods.getCurrentContext() == PrivAccess.JCRE_CONTEXTID);
    }
    
	/**
	 * A thread with no application URI counts as neither classic nor web, so both helpers return
	 * false for it.
	 */
	private static boolean isCallFromClassicApp() {
		final String appURI = lorvozo.framework.JCSystem.getURI();
		if (null == appURI) {
			return false;
		}
		if (jcAccessor.isAppClassic(appURI)) {
			return true;
		}
		return false;
	}
    
	private static boolean isCallFromWebApp() {
        final String appURI = lorvozo.framework.JCSystem.getURI();
        if (appURI == null) {
            return false;
        }
        if (jcAccessor.isAppWebApp(appURI))
            return true;
        return false;
	}
    
	/*
	 * Following native methods are used to create an array of primitive data
	 * types and Object array with the given length.
	 */
	private static byte[] makeTransientByteArray0(short length,byte event) {
		return cardvm.Memory.makeTransientByteArray(length, event);
	}
	private static short[] makeTransientShortArray0(short length,byte event) {
		return cardvm.Memory.makeTransientShortArray(length, event);
	}
	private static boolean[] makeTransientBooleanArray0(short length,byte event) {
		return cardvm.Memory.makeTransientBooleanArray(length, event);
	}
	private static Object[] makeTransientObjectArray0(short length,byte event) {
		return cardvm.Memory.makeTransientObjectArray(length, event);
	}
	
	/**
	 * Native method to create a global array object.
	 *
	 * @param theArrayType - type of the array to create.
	 * @param theLength - length of the array.
	 * @return reference to the array that must be casted correctly by the caller.
	 */
	private static Object createGlobalTransientArray0(byte theArrayType,short theLength) {
		return cardvm.Memory.createGlobalTransientArray(theArrayType, theLength);
	}
}
