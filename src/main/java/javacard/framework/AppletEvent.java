package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This interface provides a callback to an applet when it is about to be
 * uninstalled.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface AppletEvent {
    /**
     * This method is invoked when the applet is about to be uninstalled.
     */
    public void uninstall();
}
