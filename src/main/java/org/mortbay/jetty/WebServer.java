package org.mortbay.jetty;

import com.sun.javacard.ContextManager;
import com.sun.javacard.Logger;
import com.sun.javacard.cm.impl.wad.WebAppDesc;
import com.sun.javacard.impl.CommandLineOptions;
import com.sun.javacard.util.URIUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.microedition.io.ServerSocketConnection;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.util.LazyList;
import org.mortbay.util.URIUtil;

/**
 * The card's web server: the HTTP port given on the command line, the secure ports opened for
 * web applications, and the handler the requests of all of them go to. Each connection is served
 * on a thread of its own.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class WebServer
{
    private static WebServer webServer;

    private Handler handler;
    private LazyList<UserRealm> userRealms;
    private SocketConnector httpConnector;
    private final Vector<WebConnector> connectors = new Vector<WebConnector>();
    private final Vector<WebConnector> dynamicConnectors = new Vector<WebConnector>();

    private WebServer()
    {
    }

    public static synchronized WebServer getWebServer()
    {
        if (webServer == null)
        {
            ContextManager.initContextManager();
            webServer = new WebServer();
        }
        return webServer;
    }

    public void addHandler(Handler handler)
    {
        this.handler = handler;
    }

    public Handler getHandler()
    {
        return handler;
    }

    public void setUserRealms(LazyList<UserRealm> realms)
    {
        userRealms = realms;
    }

    /**
     * Opens the HTTP port, if not yet open, and every secure port not running.
     */
    public void start() throws Exception
    {
        if (httpConnector == null)
        {
            httpConnector = new SocketConnector();
            httpConnector.setPort(CommandLineOptions.getHttpPort());
            httpConnector.setServer(this);
        }
        httpConnector.start();
        Logger.debug("HTTP port " + httpConnector.getLocalPort());
        Object[] all = connectors.toArray();
        for (int i = 0; i < all.length; i++)
            ((WebConnector) all[i]).start();
    }

    /**
     * Closes every port and ends every session, as for a card reset; the secure ports opened on
     * demand are dropped, the others open again on the next start.
     */
    public void reset() throws Exception
    {
        Vector<WebConnector> all = new Vector<WebConnector>(connectors);
        all.addAll(dynamicConnectors);
        if (httpConnector != null)
            all.addElement(httpConnector);
        for (WebConnector connector : all)
            connector.stop();
        dynamicConnectors.removeAllElements();
        if (handler instanceof HandlerContainer)
        {
            LazyList<Handler> contexts = ((HandlerContainer) handler).getChildHandlersByClass(ContextHandler.class);
            for (int i = 0; i < LazyList.size(contexts); i++)
                ((ContextHandler) LazyList.get(contexts, i)).invalidateSessions();
        }
    }

    /**
     * Adds a secure port of a web application; the caller starts it.
     */
    public void addConnector(WebConnector connector)
    {
        connector.setServer(this);
        connectors.addElement(connector);
    }

    /**
     * Removes a secure port of a web application that could not be opened.
     */
    public void removeConnector(WebConnector connector)
    {
        connectors.removeElement(connector);
    }

    /**
     * Adds a secure port opened on demand; it lasts until the next reset.
     */
    public void addDynamicConnector(WebConnector connector)
    {
        connector.setServer(this);
        dynamicConnectors.addElement(connector);
    }

    /**
     * Deploys a web application: its requests are served from now on.
     *
     * @param appURI the application's URI; its path is the context path
     * @param moduleDirPath the card folder of the application's files
     * @param loader the class loader of the application's classes
     * @param initParams context parameters set for this instance, or null
     * @param webAppDesc the application's web.xml descriptor
     * @throws IOException if there is no descriptor or a servlet to load on startup fails
     */
    public void addHandler(String appURI, String moduleDirPath, com.sun.javacard.ClassLoader loader,
        Hashtable<String, String> initParams, WebAppDesc webAppDesc, int firewallId, int appId)
        throws IOException
    {
        if (webAppDesc == null)
            throw new IOException("No web descriptor in " + moduleDirPath);
        Vector<UserRealm> realms = LazyList.getList(userRealms);
        ContextHandler context = new ContextHandler(URIUtils.normalize(appURI), moduleDirPath, loader, initParams,
            webAppDesc, realms, firewallId, appId);
        ((HandlerContainer) handler).addHandler(context);
        try
        {
            context.start();
        }
        catch (Exception e)
        {
            removeHandler(context.getAppURI());
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Undeploys the web application of the URI, if there is one.
     */
    public void removeHandler(String appURI)
    {
        ContextHandlerCollection contexts = (ContextHandlerCollection) handler;
        LazyList<Handler> all = contexts.getChildHandlersByClass(ContextHandler.class);
        for (int i = 0; i < LazyList.size(all); i++)
        {
            ContextHandler context = (ContextHandler) LazyList.get(all, i);
            if (context.getAppURI().equals(URIUtils.normalize(appURI)))
            {
                contexts.removeHandler(context);
                context.stop();
                ContextManager.resetContexts(context.getServletContext());
            }
        }
    }

    /**
     * @return the address the HTTP port listens on, or "localhost" when it is not open
     */
    public String getHostName()
    {
        try
        {
            return ((ServerSocketConnection) httpConnector.getConnection()).getLocalAddress();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    /**
     * Hands a request to the handler, with its path decoded and made canonical.
     */
    public void handle(Request request, Response response) throws Exception
    {
        String target = URIUtil.canonicalPath(request.getUri().getDecodedPath());
        if (target == null || !target.startsWith("/"))
        {
            request.setHandled(true);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (handler != null)
            handler.handle(target, request, response);
    }

    /**
     * Runs a job on a new thread of its own.
     */
    public void dispatch(Runnable job)
    {
        Thread thread = new Thread(job, "web");
        thread.setDaemon(true);
        thread.start();
    }
}
