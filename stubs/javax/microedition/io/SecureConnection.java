package javax.microedition.io;

import java.io.IOException;

/**
 * Stand-in for the platform's secure (SSL/TLS) socket connection interface
 * (javax.microedition.io).
 */
public interface SecureConnection extends SocketConnection {

    /**
     * Returns the security information of the connection's established session.
     */
    SecurityInfo getSecurityInfo() throws IOException;
}
