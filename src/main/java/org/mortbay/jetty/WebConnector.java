package org.mortbay.jetty;

import com.sun.javacard.Logger;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.io.Buffer;
import org.mortbay.io.EndPoint;

/**
 * A listening port of the web server. Once started, an acceptor thread takes the connections
 * that come in on it and dispatches them to the server.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class WebConnector
{
    private int port;
    private WebServer server;

    /**
     * Made anew by each start, null once stopped: an acceptor thread goes on only while the token
     * it was started with is the current one, so one left from before a restart ends instead of
     * taking connections from the new port.
     */
    private volatile Object running;

    /** The thread accepting on the open port, or null once stopped. */
    private Thread acceptor;

    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * @return the configured port; -1 or 0 lets the system choose one, which getLocalPort tells
     */
    public int getPort()
    {
        return port;
    }

    public void setServer(WebServer server)
    {
        this.server = server;
    }

    public WebServer getServer()
    {
        return server;
    }

    /**
     * Opens the port and starts accepting; does nothing when already started.
     */
    public final void start() throws Exception
    {
        if (running == null)
            doStart();
    }

    /**
     * Stops accepting and closes the port, returning once the port is free to open again; does
     * nothing when not started.
     */
    public final void stop() throws Exception
    {
        if (running != null)
            doStop();
    }

    protected void doStart() throws Exception
    {
        if (server == null)
            server = WebServer.getWebServer();
        open();
        final Object token = new Object();
        running = token;
        acceptor = new Thread(new Runnable()
        {
            public void run()
            {
                while (running == token)
                {
                    try
                    {
                        accept(0);
                    }
                    catch (Exception e)
                    {
                        // A failed connection ends only that connection; once stopped, the
                        // closed port makes accept fail and the loop ends.
                        if (running == token)
                            Logger.debug("Connection not accepted: " + e);
                    }
                }
            }
        }, "acceptor:" + getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    protected void doStop() throws Exception
    {
        running = null;
        close();
        // A listening socket is let go only once the thread blocked in its accept has left it.
        if (acceptor != Thread.currentThread())
            acceptor.join();
        acceptor = null;
    }

    /**
     * Sets the request's scheme from the kind of port it came in on.
     */
    public void customize(EndPoint endpoint, Request request) throws IOException
    {
        request.setScheme(isConfidential(request) ? "https" : "http");
    }

    /**
     * @return true when requests on this port are protected against change
     */
    public boolean isIntegral(Request request)
    {
        return false;
    }

    /**
     * @return true when requests on this port are protected against being read
     */
    public boolean isConfidential(Request request)
    {
        return false;
    }

    /**
     * @return the connection the port listens with, or null when there is none to give
     */
    public abstract Object getConnection();

    public abstract void open() throws IOException;

    public abstract void close() throws IOException;

    /**
     * Waits for one connection and dispatches it.
     */
    public abstract void accept(int acceptorID) throws IOException;

    /**
     * @return the port actually listened on, or -1 when not open
     */
    public abstract int getLocalPort();

    /**
     * @return a buffer for the head of a request
     */
    protected abstract Buffer newBuffer(int size);
}
