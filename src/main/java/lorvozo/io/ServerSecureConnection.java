package lorvozo.io;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.microedition.io.SecureConnection;
import javax.microedition.io.ServerSocketConnection;

/**
 * A server socket connection that hands out secure (SSL/TLS) connections:
 * each connection it accepts is a {@link SecureConnection}.
 * It is opened with the <code>ssl://</code> scheme and no host, for example
 * <code>ssl://:8443</code>.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface ServerSecureConnection extends ServerSocketConnection {

    /**
     * Waits for a client to connect and returns the secure connection to it,
     * after the SSL/TLS handshake.
     *
     * @return the secure connection to the client
     * @exception IOException if an I/O error or a handshake failure occurs
     */
    public SecureConnection acceptAndOpen() throws IOException;
}
