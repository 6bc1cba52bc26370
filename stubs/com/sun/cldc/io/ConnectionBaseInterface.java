package com.sun.cldc.io;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the platform's protocol handler interface: what the connector opens for a scheme,
 * and what an application's open-connection table holds.
 */
public interface ConnectionBaseInterface {

    /**
     * Opens a connection to the target named by the part of the address after the scheme.
     *
     * @param name the address without its scheme and colon, such as <code>//host:80</code>
     * @param mode the access mode (<code>Connector.READ</code>, <code>WRITE</code> or
     *            <code>READ_WRITE</code>)
     * @param timeouts whether the caller wants timeout exceptions
     * @return the open connection
     * @exception IOException if the connection cannot be opened
     */
    public Connection openPrim(String name, int mode, boolean timeouts) throws IOException;

    /**
     * Closes the connection and takes it out of its application's table of open connections.
     *
     * @exception IOException if an I/O error occurs
     */
    public void close() throws IOException;
}
