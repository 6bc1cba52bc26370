package javax.microedition.io;

import java.io.IOException;

/**
 * Stand-in for the platform's generic connection interface: the most basic connection, one that
 * can only be closed.
 */
public interface Connection {

    /**
     * Closes the connection.
     *
     * @exception IOException if an I/O error occurs
     */
    public void close() throws IOException;
}
