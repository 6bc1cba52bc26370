package javax.microedition.io;

import java.io.IOException;

/**
 * Stand-in for the platform's stream connection notifier interface: a connection that waits for
 * clients and hands out a stream connection to each.
 */
public interface StreamConnectionNotifier extends Connection {

    /**
     * Waits for a client to connect and returns the connection to it.
     *
     * @return the connection to the client
     * @exception IOException if an I/O error occurs
     */
    public StreamConnection acceptAndOpen() throws IOException;
}
