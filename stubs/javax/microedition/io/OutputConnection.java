package javax.microedition.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the platform's output connection interface: a connection that data can be written
 * to.
 */
public interface OutputConnection extends Connection {

    /**
     * Opens an output stream on the connection.
     *
     * @return an output stream
     * @exception IOException if an I/O error occurs
     */
    public OutputStream openOutputStream() throws IOException;

    /**
     * Opens a data output stream on the connection.
     *
     * @return a data output stream
     * @exception IOException if an I/O error occurs
     */
    public DataOutputStream openDataOutputStream() throws IOException;
}
