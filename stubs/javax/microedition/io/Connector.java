package javax.microedition.io;

import com.sun.cldc.io.ConnectionBaseInterface;

import java.io.IOException;

/**
 * Stand-in for the platform's connection factory: <code>open("scheme:rest")</code> makes the
 * runtime's own handler of the scheme, <code>com.sun.midp.io.j2me.&lt;scheme&gt;.Protocol</code>,
 * opens the rest of the address with it, and records the handler in the current application's
 * table of open connections, from which closing the handler takes it out again.
 */
public class Connector {

    /** Access mode: read only. */
    public static final int READ = 1;

    /** Access mode: write only. */
    public static final int WRITE = 2;

    /** Access mode: read and write. */
    public static final int READ_WRITE = 3;

    private static final String HANDLER_PACKAGE = "com.sun.midp.io.j2me.";

    private Connector() {
    }

    /**
     * Opens a connection for reading and writing.
     *
     * @param name the address, such as <code>socket://host:80</code>
     * @return the open connection
     * @exception IllegalArgumentException if the address is malformed
     * @exception IOException if the scheme is not supported or the connection cannot be opened
     */
    public static Connection open(String name) throws IOException {
        return open(name, READ_WRITE);
    }

    /**
     * Opens a connection with the given access mode.
     *
     * @param name the address
     * @param mode READ, WRITE or READ_WRITE
     * @return the open connection
     * @exception IllegalArgumentException if the address or the mode is not valid
     * @exception IOException if the scheme is not supported or the connection cannot be opened
     */
    public static Connection open(String name, int mode) throws IOException {
        if (name == null) {
            throw new IllegalArgumentException("Null address");
        }
        if (mode != READ && mode != WRITE && mode != READ_WRITE) {
            throw new IllegalArgumentException("Illegal mode: " + mode);
        }
        int colon = name.indexOf(':');
        if (colon < 1) {
            throw new IllegalArgumentException("No scheme in address: " + name);
        }
        String scheme = name.substring(0, colon);
        for (int i = 0; i < scheme.length(); i++) {
            if (!Character.isLetterOrDigit(scheme.charAt(i))) {
                throw new IllegalArgumentException("Invalid scheme: " + scheme);
            }
        }
        ConnectionBaseInterface handler;
        try {
            handler = (ConnectionBaseInterface) Class.forName(HANDLER_PACKAGE + scheme + ".Protocol").newInstance();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unsupported scheme: " + scheme);
        } catch (InstantiationException e) {
            throw new IOException("Unsupported scheme: " + scheme);
        } catch (IllegalAccessException e) {
            throw new IOException("Unsupported scheme: " + scheme);
        }
        Connection connection = handler.openPrim(name.substring(colon + 1), mode, false);
        cardvm.Network.addConnection(handler);
        return connection;
    }
}
