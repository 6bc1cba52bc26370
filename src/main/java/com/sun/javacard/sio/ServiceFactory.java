package com.sun.javacard.sio;

import javacard.framework.Shareable;

/**
 * The ServiceFactory is an interface to allow delegated creation of instances of
 * Shareable interfaces represented by a Service.
 */
public interface ServiceFactory {

    /**
     * Creates a Shareable interface instance of a secondary extension.
     * 
     * @param riid
     *                the RIID to create
     * 
     * @param aid
     *                the AID of created instance
     * @param aid_URI
     *                the AID URI of created instance
     * @return the created instance or null if not available
     */
    Shareable create(String riid, Object aid, String aid_URI);
}
