package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This is an interface implemented by an Applet instance to indicate that it
 * is Multiselectable.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface MultiSelectable {
    /**
     * This is a method that enables a Multiselectable applet to perform any
     * necessary initialization to be ready to accept APDU commands forwarded to
     * it via its process() method.
     * 
     * @param appInstAlreadyActive true indicates that this applet instance is
     *            already in the SELECTABLE state (other logical channels are
     *            open and have this instance selected).
     * @return true if the applet instance accepts the SELECT command and has
     *         made itself active on the logical channel.
     */
    public boolean select(boolean appInstAlreadyActive);

    /**
     * This method enables a Multiselectable applet to perform any necessary
     * cleanup or bookkeeping prior to becoming deselected.
     * 
     * @param appInstStillActive true indicates that this applet instance will
     *            remain in the SELECTABLE state (other logical channels are
     *            open and have this instance selected).
     */
    public void deselect(boolean appInstStillActive);
}
