package org.mortbay.jetty.bio;

import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

import org.mortbay.io.Buffer;
import org.mortbay.io.ByteArrayBuffer;
import org.mortbay.io.EndPoint;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.WebConnector;

/**
 * A plain TCP port, opened through the "socket" protocol of the connection framework. Each
 * accepted socket serves one request on a thread of the server.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SocketConnector extends WebConnector
{
    protected ServerSocketConnection serverSocket;

    /**
     * Connections dispatched and not yet closed, so stopping the port also drops them.
     */
    private final Vector<Connection> openConnections = new Vector<Connection>();

    @Override
    public Object getConnection()
    {
        return serverSocket;
    }

    @Override
    public void open() throws IOException
    {
        serverSocket = (ServerSocketConnection) Connector.open("socket://:" + (getPort() > 0 ? getPort() : 0));
    }

    @Override
    public void close() throws IOException
    {
        if (serverSocket != null)
            serverSocket.close();
        serverSocket = null;
    }

    @Override
    public void accept(int acceptorID) throws IOException
    {
        SocketConnection socket = (SocketConnection) serverSocket.acceptAndOpen();
        configure(socket);
        Connection connection = new Connection(socket);
        connection.dispatch();
    }

    /**
     * Sets the options of an accepted socket: responses go out without waiting to fill a packet.
     */
    protected void configure(SocketConnection socket) throws IOException
    {
        socket.setSocketOption(SocketConnection.DELAY, 0);
    }

    @Override
    protected Buffer newBuffer(int size)
    {
        return new ByteArrayBuffer(size);
    }

    @Override
    public int getLocalPort()
    {
        try
        {
            return serverSocket == null ? -1 : serverSocket.getLocalPort();
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    @Override
    protected void doStop() throws Exception
    {
        super.doStop();
        Object[] open = openConnections.toArray();
        for (int i = 0; i < open.length; i++)
            ((Connection) open[i]).close();
    }

    /**
     * One accepted socket.
     */
    public class Connection implements EndPoint, Runnable
    {
        private final SocketConnection socket;
        private InputStream in;
        private OutputStream out;

        public Connection(SocketConnection socket)
        {
            this.socket = socket;
        }

        /**
         * Hands the connection to a thread of the server.
         */
        public void dispatch()
        {
            openConnections.addElement(this);
            getServer().dispatch(this);
        }

        public void run()
        {
            try
            {
                // Connections are served by the runtime itself, in the JCRE context.
                NativeMethods.switchContext(0, 0);
                new HttpConnection(SocketConnector.this, this, getServer()).handle();
            }
            catch (IOException e)
            {
                // The client went away or failed its handshake; there is no one left to answer.
            }
            finally
            {
                try
                {
                    close();
                }
                catch (IOException e)
                {
                }
            }
        }

        public synchronized InputStream getInputStream() throws IOException
        {
            if (in == null)
                in = socket.openInputStream();
            return in;
        }

        public synchronized OutputStream getOutputStream() throws IOException
        {
            if (out == null)
                out = socket.openOutputStream();
            return out;
        }

        public String getLocalAddr()
        {
            try
            {
                return socket.getLocalAddress();
            }
            catch (IOException e)
            {
                return null;
            }
        }

        public int getLocalPort()
        {
            try
            {
                return socket.getLocalPort();
            }
            catch (IOException e)
            {
                return -1;
            }
        }

        public String getRemoteAddr()
        {
            try
            {
                return socket.getAddress();
            }
            catch (IOException e)
            {
                return null;
            }
        }

        public int getRemotePort()
        {
            try
            {
                return socket.getPort();
            }
            catch (IOException e)
            {
                return -1;
            }
        }

        /**
         * Closes the streams and the socket; closing twice does nothing more.
         */
        public void close() throws IOException
        {
            openConnections.removeElement(this);
            try
            {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            }
            finally
            {
                socket.close();
            }
        }
    }
}
