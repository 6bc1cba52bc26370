package com.sun.midp.io;

import com.sun.cldc.io.ConnectionBaseInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Stand-in for the platform's base of network connections: the open/closed state, the input and
 * output streams over the subclass's raw reads and writes, and an optional read buffer. The
 * connection is disconnected once it and every stream opened on it are closed.
 */
public abstract class NetworkConnectionBase implements ConnectionBaseInterface, StreamConnection {

    /** The scheme the connection was opened with. */
    protected String protocol;

    /** The default port of the scheme, or -1. */
    protected int defaultPort;

    /** Whether addresses of the scheme have a path. */
    protected boolean supportsPath;

    /** The native handle of the connection. */
    protected int handle;

    /** The number of input streams opened and not yet closed. */
    protected int iStreams;

    /** The number of output streams opened and not yet closed. */
    protected int oStreams;

    /** The number of bytes waiting in the read buffer. */
    protected int count;

    /** Set once the end of the input has been read. */
    protected boolean eof;

    private byte[] buffer;

    private int position;

    private boolean connectionOpen;

    /**
     * @param bufferSize the size of the read buffer; 0 or less reads without a buffer
     */
    protected NetworkConnectionBase(int bufferSize) {
        if (bufferSize > 0) {
            buffer = new byte[bufferSize];
        }
    }

    /**
     * Opens the connection for reading and writing, without timeouts.
     *
     * @param name the address without its scheme
     * @return this connection
     * @exception IOException if the connection cannot be made
     */
    public Connection openPrim(String name) throws IOException {
        return openPrim(name, Connector.READ_WRITE, false);
    }

    public Connection openPrim(String name, int mode, boolean timeouts) throws IOException {
        connect(name, mode, timeouts);
        setStateOpen();
        return this;
    }

    /**
     * Makes the connection.
     */
    protected abstract void connect(String name, int mode, boolean timeouts) throws IOException;

    /**
     * Releases the connection once it and all its streams are closed.
     */
    protected abstract void disconnect() throws IOException;

    /**
     * Reads from the connection, bypassing the buffer.
     *
     * @return the number of bytes read, or -1 at the end of the input
     */
    protected abstract int nonBufferedRead(byte[] b, int off, int len) throws IOException;

    /**
     * Writes to the connection.
     *
     * @return the number of bytes written
     */
    protected abstract int writeBytes(byte[] b, int off, int len) throws IOException;

    /**
     * @return the number of bytes that can be read without blocking
     */
    public int available() throws IOException {
        return count;
    }

    protected void setStateOpen() {
        connectionOpen = true;
    }

    protected void setStateClose() {
        connectionOpen = false;
    }

    /**
     * @exception IOException if the connection is closed
     */
    protected void ensureOpen() throws IOException {
        if (!connectionOpen) {
            throw new IOException("Connection closed");
        }
    }

    public InputStream openInputStream() throws IOException {
        ensureOpen();
        iStreams++;
        return new Input();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        ensureOpen();
        oStreams++;
        return new Output();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Closes the connection and takes it out of its application's table of open connections.
     * Streams already opened stay usable until they are closed.
     */
    public void close() throws IOException {
        cardvm.Network.removeConnection(this);
        if (connectionOpen) {
            connectionOpen = false;
            disconnectIfDone();
        }
    }

    /**
     * Called when an input stream is closed.
     */
    protected void closeInputStream() throws IOException {
        disconnectIfDone();
    }

    /**
     * Called when an output stream is closed.
     */
    protected void closeOutputStream() throws IOException {
        disconnectIfDone();
    }

    private void disconnectIfDone() throws IOException {
        if (!connectionOpen && iStreams == 0 && oStreams == 0) {
            disconnect();
        }
    }

    private int readBytes(byte[] b, int off, int len) throws IOException {
        if (count == 0) {
            if (eof) {
                return -1;
            }
            if (buffer == null || len >= buffer.length) {
                return nonBufferedRead(b, off, len);
            }
            int n = nonBufferedRead(buffer, 0, buffer.length);
            if (n < 0) {
                return -1;
            }
            position = 0;
            count = n;
        }
        int n = Math.min(count, len);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        count -= n;
        return n;
    }

    private class Input extends InputStream {

        private boolean closed;

        public int read() throws IOException {
            byte[] one = new byte[1];
            return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            if (off < 0 || len < 0 || off + len > b.length) {
                throw new IndexOutOfBoundsException();
            }
            return (len == 0) ? 0 : readBytes(b, off, len);
        }

        public int available() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            return NetworkConnectionBase.this.available();
        }

        public void close() throws IOException {
            if (!closed) {
                closed = true;
                iStreams--;
                closeInputStream();
            }
        }
    }

    private class Output extends OutputStream {

        private boolean closed;

        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            if (off < 0 || len < 0 || off + len > b.length) {
                throw new IndexOutOfBoundsException();
            }
            while (len > 0) {
                int n = writeBytes(b, off, len);
                off += n;
                len -= n;
            }
        }

        public void flush() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
        }

        public void close() throws IOException {
            if (!closed) {
                closed = true;
                oStreams--;
                closeOutputStream();
            }
        }
    }
}
