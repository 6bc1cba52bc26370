package com.sun.midp.io.j2me.serversocket;

import com.sun.javacard.util.JCSystemAccessor;
import com.sun.midp.io.j2me.socket.Protocol;

import java.io.IOException;

import lorvozo.framework.JCSystem;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ServerSecureConnection;

import javax.microedition.io.SecureConnection;

/**
 * An SSL Server socket implementation
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SSLSocket extends Socket implements ServerSecureConnection {

	public SSLSocket() {
		super();
		// Set after super() so that the listen permission check in open() and the accepted
		// connections use the ssl scheme instead of socket.
		this.protocol = "ssl";
	}

    /**
     * Waits for a connection on the server port. The input and output streams
     * can then be opened.
     *
     * @return Object that implements the <code>SecureConnection</code> interface
     * @exception IOException is thrown when an I/O error occurs
     */
    public synchronized SecureConnection acceptAndOpen()
    		throws IOException {
    	// The base class always returns a socket Protocol, so the cast holds; that plain
    	// connection is then wrapped in an SSL Protocol.
    	Protocol con = (Protocol)super.acceptAndOpen();
        /*
         * Use the application URI registered for the local port; if there is
         * none, fall back to the URI of the current application.
         */
        JCSystemAccessor accessor = JCSystemAccessor.getJCSystemAccessor();
        
        String appURI = accessor.getAppURIFromPortMap(getLocalPort());
        if (appURI == null) {
            appURI = JCSystem.getURI();
            assert appURI != null : "Current APP URI cannot be null here";
        }
        return new com.sun.midp.io.j2me.ssl.Protocol(con, appURI);
    }

}
