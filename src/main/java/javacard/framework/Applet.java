package javacard.framework;

import com.sun.javacard.appletcontainer.APDUDispatcher;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.impl.PrivAccess;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Defaults accept selection, refuse sharing and do nothing on deselect; subclasses supply only
 * process and whatever they override.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public abstract class Applet {
    private PrivAccess thePrivAccess;

    /**
     * Protected constructor; applet instances are created by subclasses.
     */
    protected Applet() {
        // Fetched at construction so that register can make the privileged call later.
        thePrivAccess = PrivAccess.getPrivAccess();
    }

    /**
     * Entry point for creating the Applet subclass. This default
     * implementation rejects the call.
     * 
     * @param bArray
     *            <code>byte[]</code> the instance parameter block array.
     * @param bOffset
     *            <code>short</code> the starting offset in bArray.
     * @param bLength
     *            <code>byte</code> the length in bytes of parameter data in
     *            bArray.
     */
    public static void install(byte[] bArray, short bOffset, byte bLength)
    throws ISOException {
        // Subclasses hide this with their own static install; reaching this base version fails
        // with SW_FUNC_NOT_SUPPORTED.
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
    }

    /**
     * Processes an incoming APDU.
     * 
     * @see APDU
     * @param apdu
     *            the incoming APDU
     * @exception ISOException
     *                with the response bytes per ISO 7816-4
     */
    public abstract void process(APDU apdu) throws ISOException;

    /**
     * This method is called in response to a SELECT APDU command where this
     * Applet instance has been previously linked.
     * 
     * @return <code>true</code> indicating that the <code>Applet</code> agrees
     *         to be selected. Returning <code>false</code> indicates that the
     *         <code>Applet</code> object does not want to be selected at this
     *         time.
     */
    public boolean select() {
        // Default accepts every selection; returning false refuses it.
        return true;
    }

    /**
     * This is the method for the Applet instance to perform cleanup tasks after
     * deselection.
     * 
     */
    public void deselect() {
        // NOP
    }

    /**
     * This method allows the applet to provide a Shareable interface object
     * to the requesting client. This method should return null if the request
     * is denied.
     * 
     * @param clientAID
     *            The AID object of the client applet
     * @param parameter
     *            Additional byte valued parameter
     * @return The service providing Shareable interface object
     */
    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        // null means refusal, and the default refuses every client.
        return null;
    }

    /**
     * This method registers this Applet object with the JCRE framework.
     */
    protected final void register()
            throws SystemException {

        // Registration is allowed only while a bundle is installing; otherwise the result is
        // ILLEGAL_AID.
        if (!ApplicationBundleImpl.installing)
            SystemException.throwIt(SystemException.ILLEGAL_AID);
        // The test runs before the increment, so calls that find the counter at 0 or 1 pass and a
        // call that finds 2 fails.
        if (ApplicationBundleImpl.installing && ApplicationBundleImpl.registerCounter > 1)
            SystemException.throwIt(SystemException.ILLEGAL_AID);

        // Only this no-argument form advances registerCounter.
        ApplicationBundleImpl.registerCounter++;
        // Call the privileged method to register this applet internally.
        thePrivAccess.register(this);
    }

    /**
     * This method registers this Applet object with the JCRE framework and
     * assigns this instance the AID bytes passed in as parameters.
     * 
     * @param bArray
     *            the byte array containing the AID bytes.
     * @param bOffset
     *            the start of AID bytes in bArray.
     * @param bLength
     *            the length of the AID bytes in bArray.
     */
    protected final void register(byte[] bArray, short bOffset, byte bLength)
            throws SystemException {

        if (!ApplicationBundleImpl.installing)
            SystemException.throwIt(SystemException.ILLEGAL_AID);
        if (ApplicationBundleImpl.installing && ApplicationBundleImpl.registerCounter > 1)
            SystemException.throwIt(SystemException.ILLEGAL_AID);

        // AID length must be 5 to 16 bytes. This is checked after the install-state checks, so a
        // call in the wrong phase reports ILLEGAL_AID first.
        if (bLength < 5 || bLength > 16)
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);

        // Call the privileged method to register this applet internally.
        thePrivAccess.register(this, bArray, bOffset, bLength);
    }

    /**
     * This method is a utility method for checking if this Applet instance is
     * being selected.
     * 
     * @return true if this Applet instance is being selected.
     */
    protected final boolean selectingApplet() {
        // false when not on a dispatcher thread.
        final Thread ct = Thread.currentThread();
        if (ct instanceof APDUDispatcher) {
            final APDUDispatcher dispatcher =
                    ((APDUDispatcher) ct);
            return dispatcher.selectingApplet();
        }
        return false;
    }

    /**
     * This method is a utility method for checking if this Applet instance is
     * being re-selected.
     * 
     * @return true if this Applet instance is being re-selected.
     */
    protected static boolean reSelectingApplet() {
        // Static, unlike selectingApplet; it answers for whatever dispatcher thread is current and
        // returns false elsewhere.
        final Thread ct = Thread.currentThread();
        if (ct instanceof APDUDispatcher) {
            final APDUDispatcher dispatcher =
                    ((APDUDispatcher) ct);
            return dispatcher.amIBeingReselected();
        }
        return false;
    }

}
