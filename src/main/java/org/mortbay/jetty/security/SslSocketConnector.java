/*
 * Serves secure connections opened through the microedition Connector. open binds a server
 * connection, accept blocks for one incoming secure connection, configures it and dispatches it as
 * a Connection, and close releases the server connection. doStart creates the connections vector
 * before the superclass starts, and doStop closes every Connection held in that vector after the
 * superclass has stopped. Every request through this connector is reported as both integral and
 * confidential.
 */
package org.mortbay.jetty.security;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ServerSecureConnection;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;

import org.mortbay.io.Buffer;
import org.mortbay.io.ByteArrayBuffer;
import org.mortbay.io.EndPoint;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.bio.SocketConnector;

@TransactionType (TransactionTypeValue.SUPPORTS)
public class SslSocketConnector extends SocketConnector
{

    protected ServerSecureConnection serverSecureConnection;
    protected Vector<Connection> connections;

    @Override
    public Object getConnection()
    {
    
        return null; 
    }

    @Override
    public void open() throws IOException
    {
        int port = getPort();
        if (port == -1)
        {
            serverSecureConnection = (ServerSecureConnection)Connector.open("ssl://");
        }
        else
        {
            serverSecureConnection = (ServerSecureConnection)Connector.open("ssl://:" + port);
        }
    }

    @Override
    public void close() throws IOException
    {
    	if (serverSecureConnection!=null)
    	{
            serverSecureConnection.close();
    	}
        // Clearing the field makes a repeated close a no-op and makes getLocalPort report -1
        // afterwards.
        serverSecureConnection = null;
    }

    @Override
    public void accept(int acceptorID) throws IOException
    {

        // open must have succeeded first; otherwise the field is null and this call throws a
        // NullPointerException.
        SecureConnection socket = (SecureConnection) serverSecureConnection.acceptAndOpen();       
        configure(socket);
        Connection connection = new Connection(socket);
        connection.dispatch();
    }

    /**
     * @see org.mortbay.jetty.bio.SocketConnector#newBuffer(int)
     */
    @Override
    protected Buffer newBuffer(int size)
    {
        return new ByteArrayBuffer(size);
    }

    /**
     * @see org.mortbay.jetty.bio.SocketConnector#customize(org.mortbay.io.EndPoint,
     *      org.mortbay.jetty.Request)
     */
    @Override
    public void customize(EndPoint endpoint, Request request) throws IOException
    {
        super.customize(endpoint, request);
    }

    @Override
    public int getLocalPort()
    {
        // Returns -1 before open, after close, and when the port lookup throws (after printing the
        // stack trace).
        if (serverSecureConnection == null)
            return -1;
        try {
        return serverSecureConnection.getLocalPort();
        }catch (Exception e){e.printStackTrace();}
        return -1;
    }

    @Override
    protected void doStart() throws Exception
    {
        // Built before super.doStart so that doStop always iterates a non-null vector; each start
        // replaces any earlier vector.
        this.connections= new Vector<Connection>();
        super.doStart();
    }

    /* (non-Javadoc)
     * @see org.mortbay.jetty.AbstractConnector#doStop()
     */
    @Override
    protected void doStop() throws Exception
    {
        super.doStop();
        Iterator<Connection> iter = connections.iterator();
        while (iter.hasNext())
        {
            Connection connection = iter.next();
            connection.close();
        }
    }

    @Override
    public boolean isIntegral(Request request)
    {
        // Returns true for any request, without looking at it.
        return true;
    }

    @Override
    public boolean isConfidential(Request request)
    {
        return true;
    }

}
