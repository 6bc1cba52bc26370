package com.sun.javacard;

/**
 * Debug-only hooks; both methods are native and have no Java body.
 */
public class PersistenceDebug {
    /**
     * Native method to simulate a reset.
     */
    public native static void debugSimulateReset();

    /**
     * Native method to "Simulate Deselect".
     */
    public native static void debugSimulateDeselect();
}
