package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the platform's input connection interface: a connection that data can be read from.
 */
public interface InputConnection extends Connection {

    /**
     * Opens an input stream on the connection.
     *
     * @return an input stream
     * @exception IOException if an I/O error occurs
     */
    public InputStream openInputStream() throws IOException;

    /**
     * Opens a data input stream on the connection.
     *
     * @return a data input stream
     * @exception IOException if an I/O error occurs
     */
    public DataInputStream openDataInputStream() throws IOException;
}
