package cardvm;

import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the card VM's native layer: network and connections. Sockets are java.net sockets
 * kept under int handles (never reused); server sockets listen on the loopback address only. Each
 * application's open connections are kept in a table under its application id.
 */
public final class Network {

    private static final int DELAY = 0;
    private static final int LINGER = 1;
    private static final int KEEPALIVE = 2;
    private static final int RCVBUF = 3;
    private static final int SNDBUF = 4;

    /** Handle to java.net Socket or ServerSocket. */
    private static final Hashtable<Integer, Object> sockets = new Hashtable<Integer, Object>();

    private static int lastHandle = 0;

    /** Open connections in the order they were opened, each with the id of its application. */
    private static final Vector<Object[]> connections = new Vector<Object[]>();

    private static final ReferenceQueue<Object> collected = new ReferenceQueue<Object>();

    /** Cleanup references of connection objects to the handles to release once they are collected. */
    private static final Hashtable<Reference<Object>, Integer> cleanups = new Hashtable<Reference<Object>, Integer>();

    private Network() {
    }

    // ------------------------------------------------------------------ connection table

    /**
     * Records a connection in the table of the current application.
     */
    public static void addConnection(Object connectionObj) {
        connections.addElement(new Object[] { connectionObj, Integer.valueOf(Firewall.getCurrentAppId()) });
    }

    /**
     * Takes a connection out of its application's table.
     *
     * @return the id of its application, or -1 if it was not in the table
     */
    public static int removeConnection(Object connectionObj) {
        synchronized (connections) {
            for (int i = 0; i < connections.size(); i++) {
                Object[] entry = connections.elementAt(i);
                if (entry[0] == connectionObj) {
                    connections.removeElementAt(i);
                    return ((Integer) entry[1]).intValue();
                }
            }
        }
        return -1;
    }

    /**
     * @param connectionId the id of an application
     * @return the connection that application opened first and has not closed, or null
     */
    public static Object getConnection(int connectionId) {
        synchronized (connections) {
            for (int i = 0; i < connections.size(); i++) {
                Object[] entry = connections.elementAt(i);
                if (((Integer) entry[1]).intValue() == connectionId) {
                    return entry[0];
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ sockets

    private static synchronized int register(Object socket) {
        releaseCollected();
        sockets.put(Integer.valueOf(++lastHandle), socket);
        return lastHandle;
    }

    private static Socket socket(int handle) throws IOException {
        Object socket = sockets.get(Integer.valueOf(handle));
        if (!(socket instanceof Socket)) {
            throw new IOException("Socket closed");
        }
        return (Socket) socket;
    }

    private static ServerSocket serverSocket(int handle) throws IOException {
        Object socket = sockets.get(Integer.valueOf(handle));
        if (!(socket instanceof ServerSocket)) {
            throw new IOException("Server socket closed");
        }
        return (ServerSocket) socket;
    }

    /**
     * Connects a client socket.
     *
     * @param host the host name as a zero-terminated byte string
     * @return the handle of the socket
     */
    public static int socketOpen(byte[] host, int port) throws IOException {
        int length = 0;
        while (length < host.length && host[length] != 0) {
            length++;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(new String(host, 0, length, "ISO-8859-1"), port));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return register(socket);
    }

    /**
     * Reads from a socket, blocking until at least one byte is there.
     *
     * @return the number of bytes read, or -1 at the end of the input
     */
    public static int socketRead(int handle, byte[] b, int off, int len) throws IOException {
        return socket(handle).getInputStream().read(b, off, len);
    }

    /**
     * @return the number of bytes written, always <code>len</code>
     */
    public static int socketWrite(int handle, byte[] b, int off, int len) throws IOException {
        socket(handle).getOutputStream().write(b, off, len);
        return len;
    }

    public static int socketAvailable(int handle) throws IOException {
        return socket(handle).getInputStream().available();
    }

    /**
     * Closes a client or server socket and forgets its handle; an unknown handle is ignored.
     */
    public static void socketClose(int handle) throws IOException {
        Object socket = sockets.remove(Integer.valueOf(handle));
        if (socket instanceof Socket) {
            ((Socket) socket).close();
        } else if (socket instanceof ServerSocket) {
            ((ServerSocket) socket).close();
        }
    }

    /**
     * Ends the output of a socket; errors, such as a socket already closed, are ignored.
     */
    public static void socketShutdownOutput(int handle) {
        try {
            socket(handle).shutdownOutput();
        } catch (IOException e) {
            // nothing more can be sent either way
        }
    }

    /**
     * @return the local or remote numeric address, or null if the socket is closed
     */
    public static String socketHost(int handle, boolean local) {
        try {
            Socket socket = socket(handle);
            return (local ? socket.getLocalAddress() : socket.getInetAddress()).getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the local or remote port, or -1 if the socket is closed
     */
    public static int socketPort(int handle, boolean local) {
        try {
            Socket socket = socket(handle);
            return local ? socket.getLocalPort() : socket.getPort();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @param option DELAY, LINGER, KEEPALIVE, RCVBUF or SNDBUF
     * @return the value of the option, or -1 if it cannot be read
     */
    public static int getSocketOption(int handle, int option) {
        try {
            Socket socket = socket(handle);
            switch (option) {
            case DELAY:
                return socket.getTcpNoDelay() ? 0 : 1;
            case LINGER:
                return Math.max(0, socket.getSoLinger());
            case KEEPALIVE:
                return socket.getKeepAlive() ? 1 : 0;
            case RCVBUF:
                return socket.getReceiveBufferSize();
            case SNDBUF:
                return socket.getSendBufferSize();
            default:
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @param option DELAY, LINGER, KEEPALIVE, RCVBUF or SNDBUF
     * @param value the value; for DELAY and KEEPALIVE 0 is off, for LINGER 0 turns lingering off
     * @exception IllegalArgumentException if the socket refuses the value
     */
    public static void setSocketOption(int handle, int option, int value) {
        try {
            Socket socket = socket(handle);
            switch (option) {
            case DELAY:
                socket.setTcpNoDelay(value == 0);
                break;
            case LINGER:
                socket.setSoLinger(value != 0, value);
                break;
            case KEEPALIVE:
                socket.setKeepAlive(value != 0);
                break;
            case RCVBUF:
                socket.setReceiveBufferSize(value);
                break;
            case SNDBUF:
                socket.setSendBufferSize(value);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Socket Option");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Opens a server socket on the loopback address.
     *
     * @param port the port, or 0 for one the system picks
     * @param shieldID the storage id as a zero-terminated byte string (not used here)
     * @return the handle of the server socket
     */
    public static int serverOpen(int port, byte[] shieldID) throws IOException {
        ServerSocket server = new ServerSocket();
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        return register(server);
    }

    /**
     * Waits for a client of a server socket.
     *
     * @return the handle of the accepted socket
     */
    public static int serverAccept(int handle) throws IOException {
        return register(serverSocket(handle).accept());
    }

    /**
     * @return the numeric address the server socket is bound to, or null if it is closed
     */
    public static String serverHost(int handle) {
        try {
            return serverSocket(handle).getInetAddress().getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the port the server socket listens on, or -1 if it is closed
     */
    public static int serverPort(int handle) {
        try {
            return serverSocket(handle).getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Closes the handle of a connection object once the object is garbage collected without
     * having been closed.
     */
    public static void registerCleanup(Object connection, int handle) {
        releaseCollected();
        cleanups.put(new PhantomReference<Object>(connection, collected), Integer.valueOf(handle));
    }

    private static void releaseCollected() {
        Reference<? extends Object> reference;
        while ((reference = collected.poll()) != null) {
            Integer handle = cleanups.remove(reference);
            if (handle != null) {
                try {
                    socketClose(handle.intValue());
                } catch (IOException e) {
                    // the socket is gone either way
                }
            }
        }
    }

    /**
     * Gives other threads a turn while a connection waits for I/O.
     */
    public static void waitForIO() {
        Thread.yield();
    }
}
