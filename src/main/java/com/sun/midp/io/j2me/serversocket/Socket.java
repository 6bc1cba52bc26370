package com.sun.midp.io.j2me.serversocket;

import com.sun.cldc.io.Waiter;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.midp.io.Util;
import com.sun.midp.io.j2me.socket.Protocol;

import java.io.IOException;
import com.sun.javacard.security.AccessController;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ConnectorPermission;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * This class is the "socket" implementation of MIDP 
 * Generic Connection Framework implementation of the 
 * <CODE> javax.microedition.io.ServerSocketConnection </CODE> 
 * interface.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Socket implements ServerSocketConnection {
    private int handle;

    /** connection status - open or closed */
    boolean connectionOpen = false;

    String protocol = "socket";
    
    public Socket() {
    }
    
    /**
     * Creates a Server socket and binds it to the specified port number or,
     * if no port is specified, binds it to a port chosen by the system.
     *
     * @param port
     *            port number; a value of 0 or less binds to a
     *            system-selected port.
     * @exception IOException
     *                is thrown if a server socket can not be opened
     */
    public void open(int port) throws IOException {
    	/*
         * The storage id is passed to the native layer
         * as an ASCII byte string.
         */

        String storageId = "manager_storage_";
        byte[] asciiStorage = com.sun.midp.io.Util.toCString(storageId);
        // Any port of zero or less is passed as 0, so the native layer picks the port.
        open0(port > 0 ? port : 0, asciiStorage);
        // Marked open before the permission check so getLocalPort() passes ensureOpen() and
        // close() can release the native socket if the check fails.
        connectionOpen = true;
        port = getLocalPort();
        try {
            // the listen permission is only checked outside context 0
            if (NativeMethods.getCurrentContext() != PrivAccess.JCRE_CONTEXTID) {
                AccessController.checkPermission(
                        new ConnectorPermission(protocol + "://:" + port, "listen"));
            }
        } catch (SecurityException se) {
            // permission check failed, release allocated resources
            // and rethrow security exception;
            close();
            throw(se);
        }
        // Reached only when the permission check passed or was skipped; a SecurityException leaves
        // the method before this.
        registerCleanup();
    }

    /**
     * @exception IOException  if not connected
     */
    void ensureOpen() throws IOException {
        if (!connectionOpen) {
            throw new IOException("Connection closed");
        }
    }
    
    /**
     * Native open method Creates a Server socket and binds it to the specified
     * port number or, if no port is specified, binds it to a port chosen by the
     * system.
     *
     * @param port the port number, or 0 to choose a port.
     * @param shieldID ByteCodes array representation of shield id (ASCII string)
     * @exception IOException is thrown if a server socket cannot be opened
     */
    public void open0(final int port, final byte[] shieldID) throws IOException {
        handle = cardvm.Network.serverOpen(port, shieldID);
    }
    
    /**
     * Blocks for a connection on the server port. The input and output streams
     * can then be opened.
     *
     * @return socket object that implements the <code>StreamConnection</code>
     *         interface
     *
     * @exception IOException is thrown when an I/O error occurs
     */
    public synchronized StreamConnection acceptAndOpen() throws IOException {
        int localHandle;
        ensureOpen();

        // A negative handle means no connection is ready yet, so wait for I/O and call accept()
        // again; the loop has no timeout and ends only on a handle or an IOException.
        for (;;) {
            localHandle = this.accept();
            if (localHandle >= 0) {
                break;
            }
            Waiter.waitForIO();
        }

        // Uses this socket's protocol string, so connections accepted through SSLSocket are
        // created with "ssl".
        Protocol con = new Protocol(protocol, -1, false);
        con.open(localHandle);
        return con;
    }

    /**
     * Gets the local address of the socket.
     * @return The local address of this socket.
     * @exception IOException is thrown when an I/O error occurs
     */
    public String getLocalAddress() throws IOException {
        ensureOpen();
        return getLocalAddress0();
    }

    /**
     * Returns the default socket local port (the port number to which
     * this socket is listening. This port will be used to listen
     * for incoming server requests.
     *
     * @exception IOException if socket is not bound
     * @return the port on which this ServerSocket is listening
     */
    public int getLocalPort() throws IOException {
        ensureOpen();
        return getLocalPort0();
    }

    /**
     * Closes the connection.
     * @exception IOException is thrown when an I/O error occurs
     */
    public void close() throws IOException {
        // Later calls do nothing once closed; if close0() throws, connectionOpen stays true and
        // close() can be retried.
        if (connectionOpen) {
            close0();
            connectionOpen = false;
        }
    }
    
    /**
     * Accepts a connection.
     *
     * @return handle of the accepted socket, or a negative value if no
     *         connection is available yet
     *
     * @exception IOException is thrown when an I/O error occurs
     */
    private int accept() throws IOException {
        return cardvm.Network.serverAccept(handle);
    }

    /**
     * Closes the connection.
     * @exception IOException is thrown when an I/O error occurs
     */
    public void close0() throws IOException {
        cardvm.Network.socketClose(handle);
    }
    
    private void registerCleanup() {
        cardvm.Network.registerCleanup(this, handle);
    }

    protected native void finalize();

    private String getLocalAddress0() {
        return cardvm.Network.serverHost(handle);
    }

    private int getLocalPort0() {
        return cardvm.Network.serverPort(handle);
    }
}
