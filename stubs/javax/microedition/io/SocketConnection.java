package javax.microedition.io;

import java.io.IOException;

/**
 * Stand-in for the platform's socket connection interface: a stream connection over TCP, with its
 * addresses, ports and socket options.
 */
public interface SocketConnection extends StreamConnection {

    /** Option: small buffer writes are delayed (0 turns the delay off). */
    public static final byte DELAY = 0;

    /** Option: seconds to wait for unsent data when the socket is closed. */
    public static final byte LINGER = 1;

    /** Option: keep-alive probes (0 turns them off). */
    public static final byte KEEPALIVE = 2;

    /** Option: size of the receive buffer. */
    public static final byte RCVBUF = 3;

    /** Option: size of the send buffer. */
    public static final byte SNDBUF = 4;

    /**
     * Sets a socket option.
     *
     * @param option one of DELAY, LINGER, KEEPALIVE, RCVBUF, SNDBUF
     * @param value the value of the option
     * @exception IllegalArgumentException if the option or the value is not valid
     * @exception IOException if the connection was closed
     */
    public void setSocketOption(byte option, int value) throws IllegalArgumentException, IOException;

    /**
     * Gets a socket option.
     *
     * @param option one of DELAY, LINGER, KEEPALIVE, RCVBUF, SNDBUF
     * @return the value of the option, or -1 if it is not available
     * @exception IllegalArgumentException if the option is not valid
     * @exception IOException if the connection was closed
     */
    public int getSocketOption(byte option) throws IllegalArgumentException, IOException;

    /**
     * Gets the local address the socket is bound to.
     *
     * @return the local address as a numeric string
     * @exception IOException if the connection was closed
     */
    public String getLocalAddress() throws IOException;

    /**
     * Gets the local port the socket is bound to.
     *
     * @return the local port number
     * @exception IOException if the connection was closed
     */
    public int getLocalPort() throws IOException;

    /**
     * Gets the remote address the socket is connected to.
     *
     * @return the remote address as a numeric string
     * @exception IOException if the connection was closed
     */
    public String getAddress() throws IOException;

    /**
     * Gets the remote port the socket is connected to.
     *
     * @return the remote port number
     * @exception IOException if the connection was closed
     */
    public int getPort() throws IOException;
}
