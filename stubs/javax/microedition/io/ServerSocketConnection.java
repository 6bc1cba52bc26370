package javax.microedition.io;

import java.io.IOException;

/**
 * Stand-in for the platform's server socket connection interface: a TCP server socket that hands
 * out a socket connection for each client it accepts.
 */
public interface ServerSocketConnection extends StreamConnectionNotifier {

    /**
     * Gets the local address the server socket is bound to.
     *
     * @return the local address as a numeric string
     * @exception IOException if the connection was closed
     */
    public String getLocalAddress() throws IOException;

    /**
     * Gets the local port the server socket listens on.
     *
     * @return the local port number
     * @exception IOException if the connection was closed
     */
    public int getLocalPort() throws IOException;
}
