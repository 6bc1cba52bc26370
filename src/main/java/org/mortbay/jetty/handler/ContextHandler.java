package org.mortbay.jetty.handler;

import com.sun.javacard.ContextManager;
import com.sun.javacard.Logger;
import com.sun.javacard.cm.impl.wad.ErrorPage;
import com.sun.javacard.cm.impl.wad.Filter;
import com.sun.javacard.cm.impl.wad.FilterMapping;
import com.sun.javacard.cm.impl.wad.Listener;
import com.sun.javacard.cm.impl.wad.LocaleEncodingMapping;
import com.sun.javacard.cm.impl.wad.Param;
import com.sun.javacard.cm.impl.wad.Servlet;
import com.sun.javacard.cm.impl.wad.ServletMapping;
import com.sun.javacard.cm.impl.wad.WebAppDesc;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.servlet.AbstractSessionManager;
import org.mortbay.util.EmptyLists;
import org.mortbay.util.Loader;
import org.mortbay.util.URIUtil;

/**
 * One web application: the requests under its context path go through its security handler and
 * the filters mapped to them to the servlet that its descriptor maps to the path, or to the
 * default servlet, which serves the application's files; an error or exception is answered with
 * the descriptor's error page for it. The application's code (its servlets, filters and
 * listeners) runs in the application's own context.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ContextHandler implements Handler
{
    private static final String[] MIME_TYPES = {
        "html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css",
        "js", "application/javascript", "xml", "text/xml", "gif", "image/gif", "jpg", "image/jpeg",
        "jpeg", "image/jpeg", "png", "image/png", "ico", "image/x-icon"
    };

    private static final int DEFAULT_SESSION_TIMEOUT = 30 * 60;

    private final String appURI;
    private final String contextPath;
    private final String resourceBase;
    private final com.sun.javacard.ClassLoader classLoader;
    private final int firewallId;
    private final int appId;
    private final WebAppDesc webAppDesc;
    private final Hashtable<String, String> initParams = new Hashtable<String, String>();
    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    private final Context context = new Context();
    private final Vector<ServletHolder> servlets = new Vector<ServletHolder>();
    private final Hashtable<String, ServletHolder> servletsByPattern = new Hashtable<String, ServletHolder>();
    private final Hashtable<String, FilterHolder> filters = new Hashtable<String, FilterHolder>();
    private final Vector<EventListener> listeners = new Vector<EventListener>();
    private final ServletHolder defaultServlet;
    private final AbstractSessionManager sessionManager;
    private final SecurityHandler securityHandler;

    /**
     * @param appURI the application's URI, such as "///wallet"; its path ("/wallet") is the
     *            context path
     * @param resourceBase the card folder of the application's files
     * @param initParams context parameters that override those of the descriptor
     */
    public ContextHandler(String appURI, String resourceBase, com.sun.javacard.ClassLoader classLoader,
        Hashtable<String, String> initParams, WebAppDesc webAppDesc, Vector<UserRealm> realms,
        int firewallId, int appId)
    {
        this.appURI = appURI;
        String path = appURI.startsWith("//") ? appURI.substring(2) : appURI;
        contextPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        this.resourceBase = resourceBase;
        this.classLoader = classLoader;
        this.webAppDesc = webAppDesc;
        this.firewallId = firewallId;
        this.appId = appId;

        putParams(this.initParams, webAppDesc.getContextParams());
        if (initParams != null)
            this.initParams.putAll(initParams);
        Hashtable<String, ServletHolder> byName = new Hashtable<String, ServletHolder>();
        if (webAppDesc.getServlets() != null)
        {
            for (Servlet servlet : webAppDesc.getServlets())
            {
                ServletHolder holder = new ServletHolder(servlet.getServletName(), servlet.getServletClass(), null);
                putParams(holder.params, servlet.getInitParams());
                holder.loadOnStartup = servlet.getLoadOnStart();
                servlets.addElement(holder);
                byName.put(holder.name, holder);
            }
        }
        if (webAppDesc.getServletMappings() != null)
        {
            for (ServletMapping mapping : webAppDesc.getServletMappings())
                servletsByPattern.put(mapping.getUrlPattern(), byName.get(mapping.getServletName()));
        }
        defaultServlet = new ServletHolder("default", null, new lorvozo.servlet.http.DefaultServlet());
        for (int i = 0; webAppDesc.getFilters() != null && i < webAppDesc.getFilters().size(); i++)
        {
            Filter filter = webAppDesc.getFilters().elementAt(i);
            FilterHolder holder = new FilterHolder(filter.getFilterName(), filter.getFilterClass());
            putParams(holder.params, filter.getInitParams());
            filters.put(holder.name, holder);
        }

        int timeout = webAppDesc.getSessionTimeout();
        sessionManager = new AbstractSessionManager(context, timeout == 0 ? DEFAULT_SESSION_TIMEOUT : timeout * 60);
        sessionManager.setSessionListener(new HttpSessionListener()
        {
            public void sessionCreated(HttpSessionEvent event)
            {
                tell(event, true);
            }

            public void sessionDestroyed(HttpSessionEvent event)
            {
                tell(event, false);
            }
        });
        securityHandler = new SecurityHandler(appURI, webAppDesc, realms);
    }

    private static void putParams(Hashtable<String, String> table, Vector<Param> params)
    {
        for (int i = 0; params != null && i < params.size(); i++)
        {
            Param param = params.elementAt(i);
            if (param.getParamName() != null && param.getParamValue() != null)
                table.put(param.getParamName(), param.getParamValue());
        }
    }

    public String getAppURI()
    {
        return appURI;
    }

    public String getContextPath()
    {
        return contextPath;
    }

    public String getResourceBase()
    {
        return resourceBase;
    }

    public com.sun.javacard.ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public Context getServletContext()
    {
        return context;
    }

    /**
     * @return the welcome files of the descriptor, or index.html and index.htm when it has none
     */
    public Vector<String> getWelcomeFiles()
    {
        Vector<String> files = webAppDesc.getWelcomeFileList();
        if (files == null)
        {
            files = new Vector<String>();
            files.addElement("index.html");
            files.addElement("index.htm");
        }
        return files;
    }

    /**
     * @return the encoding that the descriptor maps the locale to, by its full name or else by its
     *         language, or null when it maps none
     */
    public String getLocaleEncoding(Locale locale)
    {
        String encoding = null;
        Vector<LocaleEncodingMapping> mappings = webAppDesc.getLocaleEncodingMappingList();
        for (int i = 0; mappings != null && i < mappings.size(); i++)
        {
            if (mappings.elementAt(i).getLocale().equals(locale.toString()))
                return mappings.elementAt(i).getEncoding();
            if (mappings.elementAt(i).getLocale().equals(locale.getLanguage()))
                encoding = mappings.elementAt(i).getEncoding();
        }
        return encoding;
    }

    /**
     * Makes the listeners and tells them the application starts, then initializes the filters
     * and the servlets whose load-on-startup is 0 or more, lowest first.
     */
    public void start() throws ServletException
    {
        Vector<ServletHolder> ordered = new Vector<ServletHolder>();
        for (ServletHolder holder : servlets)
        {
            if (holder.loadOnStartup < 0)
                continue;
            int at = ordered.size();
            while (at > 0 && ordered.elementAt(at - 1).loadOnStartup > holder.loadOnStartup)
                at--;
            ordered.insertElementAt(holder, at);
        }
        int[] saved = enter();
        try
        {
            Vector<Listener> declared = webAppDesc.getListeners();
            for (int i = 0; declared != null && i < declared.size(); i++)
                listeners.addElement((EventListener) newInstance(declared.elementAt(i).getListenerClass()));
            tell(new ServletContextEvent(context), true);
            for (FilterHolder holder : filters.values())
            {
                holder.filter = (javax.servlet.Filter) newInstance(holder.className);
                holder.filter.init(holder);
            }
            for (ServletHolder holder : ordered)
                holder.getServlet();
        }
        finally
        {
            leave(saved);
        }
    }

    /**
     * Destroys the servlets and filters that were initialized, invalidates the sessions and tells
     * the listeners the application ends.
     */
    public void stop()
    {
        Vector<ServletHolder> all = new Vector<ServletHolder>(servlets);
        all.addElement(defaultServlet);
        int[] saved = enter();
        try
        {
            for (ServletHolder holder : all)
            {
                try
                {
                    holder.destroy();
                }
                catch (RuntimeException e)
                {
                    Logger.debug("Servlet destroy failed: " + e);
                }
            }
            for (FilterHolder holder : filters.values())
            {
                if (holder.filter != null)
                    holder.filter.destroy();
            }
            sessionManager.invalidateAll();
            tell(new ServletContextEvent(context), false);
        }
        finally
        {
            leave(saved);
        }
    }

    /**
     * Invalidates the sessions; the values bound to them hear of it in the application's context.
     */
    public void invalidateSessions()
    {
        int[] saved = enter();
        try
        {
            sessionManager.invalidateAll();
        }
        finally
        {
            leave(saved);
        }
    }

    /**
     * Enters the application: its ServletContext and class loader become current, and its
     * firewall context.
     *
     * @return the firewall context and application id to switch back to
     */
    private int[] enter()
    {
        ContextManager.saveState();
        ContextManager.setCurrentContext(context);
        com.sun.javacard.ClassLoader.setCurrentClassLoader(classLoader);
        int[] saved = { NativeMethods.getCurrentContext(), NativeMethods.getCurrentAppId() };
        NativeMethods.switchContext(firewallId, appId);
        return saved;
    }

    private void leave(int[] saved)
    {
        NativeMethods.switchContext(saved[0], saved[1]);
        ContextManager.restoreState();
    }

    /**
     * Makes an object of a class of the application; called in the application's context.
     */
    private Object newInstance(String className) throws ServletException
    {
        try
        {
            return Loader.loadClass(ContextHandler.class, className, classLoader).newInstance();
        }
        catch (Exception e)
        {
            throw new ServletException("Cannot make " + className + ": " + e, e);
        }
    }

    /**
     * Tells the listeners of a context or session event, in the application's context: a start
     * in the order they were declared, an end in the reverse order.
     */
    private void tell(EventObject event, boolean start)
    {
        boolean inside = ContextManager.getCurrentContext() == context;
        int[] saved = inside ? null : enter();
        try
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                EventListener listener = listeners.elementAt(start ? i : listeners.size() - 1 - i);
                if (listener instanceof ServletContextListener && event instanceof ServletContextEvent)
                {
                    if (start)
                        ((ServletContextListener) listener).contextInitialized((ServletContextEvent) event);
                    else
                        ((ServletContextListener) listener).contextDestroyed((ServletContextEvent) event);
                }
                else if (listener instanceof HttpSessionListener && event instanceof HttpSessionEvent)
                {
                    if (start)
                        ((HttpSessionListener) listener).sessionCreated((HttpSessionEvent) event);
                    else
                        ((HttpSessionListener) listener).sessionDestroyed((HttpSessionEvent) event);
                }
            }
        }
        finally
        {
            if (!inside)
                leave(saved);
        }
    }

    /**
     * @param target the canonical decoded path of the request, which lies under the context path
     */
    public void handle(String target, Request request, Response response) throws IOException, ServletException
    {
        request.setHandled(true);
        request.setContext(context, sessionManager);
        String pathInContext = target.substring(contextPath.length());
        if (pathInContext.length() == 0)
        {
            redirectToFolder(request, response);
            return;
        }

        if (!securityHandler.check(pathInContext, request, response))
            return;

        ServletHolder holder = map(pathInContext, request);
        Vector<javax.servlet.Filter> chain = new Vector<javax.servlet.Filter>();
        Vector<FilterMapping> mappings = webAppDesc.getFilterMappings();
        for (int i = 0; mappings != null && i < mappings.size(); i++)
        {
            FilterMapping mapping = mappings.elementAt(i);
            if ((mapping.getUrlPattern() != null && match(mapping.getUrlPattern(), pathInContext) != null)
                || holder.name.equals(mapping.getServletName()))
                chain.addElement(filters.get(mapping.getFilterName()).filter);
        }

        int[] saved = enter();
        ContextManager.setCurrentRequest(request);
        try
        {
            Exception failure = null;
            try
            {
                new Chain(chain, holder.getServlet()).doFilter(request, response);
            }
            catch (Exception e)
            {
                if (response.isCommitted() || errorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e) == null)
                    throw e;
                failure = e;
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            String location = response.isError() && !response.isCommitted() ? errorPage(response.getStatus(), failure) : null;
            if (location != null)
            {
                request.setAttribute("javax.servlet.error.status_code", Integer.valueOf(response.getStatus()));
                request.setAttribute("javax.servlet.error.exception_type", failure == null ? null : failure.getClass());
                request.setAttribute("javax.servlet.error.exception", failure);
                request.setAttribute("javax.servlet.error.request_uri", request.getRequestURI());
                response.reopen();
                map(location, request).getServlet().service(request, response);
            }
        }
        finally
        {
            ContextManager.setCurrentRequest(null);
            leave(saved);
        }
    }

    /**
     * @return the location of the descriptor's error page for the exception's class or its
     *         nearest superclass, or else for the status; null when there is none
     */
    private String errorPage(int status, Exception failure)
    {
        Vector<ErrorPage> pages = webAppDesc.getErrorPages();
        for (Class<?> type = failure == null ? null : failure.getClass(); type != null; type = type.getSuperclass())
        {
            for (int i = 0; pages != null && i < pages.size(); i++)
            {
                if (type.getName().equals(pages.elementAt(i).getExceptionType()))
                    return pages.elementAt(i).getLocation();
            }
        }
        for (int i = 0; pages != null && i < pages.size(); i++)
        {
            if (pages.elementAt(i).getErrorCode() == status)
                return pages.elementAt(i).getLocation();
        }
        return null;
    }

    /**
     * Finds the servlet that the descriptor maps the path to, or the default servlet, and sets the
     * request's servlet path and path info from the match.
     */
    private ServletHolder map(String pathInContext, Request request)
    {
        ServletHolder holder = defaultServlet;
        String[] paths = { pathInContext, null };
        int best = -1;
        Enumeration<String> patterns = servletsByPattern.keys();
        while (patterns.hasMoreElements())
        {
            String pattern = patterns.nextElement();
            String[] match = match(pattern, pathInContext);
            if (match == null)
                continue;
            // An exact match beats the longest path prefix, which beats an extension, which beats
            // the default "/".
            int rank = pattern.equals(pathInContext) ? Integer.MAX_VALUE
                : pattern.endsWith("/*") ? 10 + pattern.length() : pattern.startsWith("*.") ? 1 : 0;
            if (rank > best)
            {
                best = rank;
                holder = servletsByPattern.get(pattern);
                paths = match;
            }
        }
        request.setServletPath(paths[0]);
        request.setPathInfo(paths[1]);
        return holder;
    }

    /**
     * Redirects a request for a folder named without its trailing '/' to the name with it.
     */
    public static void redirectToFolder(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String query = request.getQueryString();
        response.sendRedirect(request.getRequestURI() + "/" + (query == null ? "" : "?" + query));
    }

    /**
     * Matches a path against a url-pattern of the descriptor: an exact path, a path prefix
     * ("/a/*"), an extension ("*.html") or the default ("/").
     *
     * @return the servlet path and the path info (null when there is none) of the match, or null
     *         when the pattern does not match
     */
    public static String[] match(String pattern, String path)
    {
        if (pattern.equals(path) || pattern.equals("/"))
            return new String[] { path, null };
        if (pattern.endsWith("/*"))
        {
            String prefix = pattern.substring(0, pattern.length() - 2);
            if (path.equals(prefix))
                return new String[] { prefix, null };
            if (path.startsWith(prefix + "/"))
                return new String[] { prefix, path.substring(prefix.length()) };
            return null;
        }
        if (pattern.startsWith("*.") && path.endsWith(pattern.substring(1))
            && path.lastIndexOf('.') > path.lastIndexOf('/'))
            return new String[] { path, null };
        return null;
    }

    /**
     * A servlet of the application, made and initialized on first use.
     */
    private class ServletHolder extends Holder implements ServletConfig
    {
        int loadOnStartup = -1;
        private javax.servlet.Servlet servlet;
        private boolean initialized;

        ServletHolder(String name, String className, javax.servlet.Servlet servlet)
        {
            super(name, className);
            this.servlet = servlet;
        }

        /**
         * Called in the application's context, as the servlet's own code runs here.
         */
        synchronized javax.servlet.Servlet getServlet() throws ServletException
        {
            if (!initialized)
            {
                if (servlet == null)
                    servlet = (javax.servlet.Servlet) newInstance(className);
                servlet.init(this);
                initialized = true;
            }
            return servlet;
        }

        synchronized void destroy()
        {
            if (initialized)
                servlet.destroy();
            initialized = false;
        }

        public String getServletName()
        {
            return name;
        }
    }

    /**
     * A filter of the application, made and initialized when the application starts.
     */
    private class FilterHolder extends Holder implements FilterConfig
    {
        javax.servlet.Filter filter;

        FilterHolder(String name, String className)
        {
            super(name, className);
        }

        public String getFilterName()
        {
            return name;
        }
    }

    /**
     * What a servlet and a filter of the application share: their name, class and init
     * parameters, and the application's context.
     */
    private abstract class Holder
    {
        final String name;
        final String className;
        final Hashtable<String, String> params = new Hashtable<String, String>();

        Holder(String name, String className)
        {
            this.name = name;
            this.className = className;
        }

        public ServletContext getServletContext()
        {
            return context;
        }

        public String getInitParameter(String name)
        {
            return params.get(name);
        }

        public Enumeration getInitParameterNames()
        {
            return params.keys();
        }
    }

    /**
     * The filters mapped to a request, in the order of their mappings, and then its servlet.
     */
    private static class Chain implements FilterChain
    {
        private final Vector<javax.servlet.Filter> filters;
        private final javax.servlet.Servlet servlet;
        private int next;

        Chain(Vector<javax.servlet.Filter> filters, javax.servlet.Servlet servlet)
        {
            this.filters = filters;
            this.servlet = servlet;
        }

        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException
        {
            if (next < filters.size())
                filters.elementAt(next++).doFilter(request, response, this);
            else
                servlet.service(request, response);
        }
    }

    /**
     * The ServletContext of the application.
     */
    public class Context implements ServletContext
    {
        public ContextHandler getContextHandler()
        {
            return ContextHandler.this;
        }

        public String getContextPath()
        {
            return contextPath;
        }

        public ServletContext getContext(String uripath)
        {
            return null;
        }

        public int getMajorVersion()
        {
            return 2;
        }

        public int getMinorVersion()
        {
            return 5;
        }

        /**
         * The descriptor's mime-mappings come first, then the server's own table.
         */
        public String getMimeType(String file)
        {
            int dot = file.lastIndexOf('.');
            if (dot < 0)
                return null;
            String extension = file.substring(dot + 1).toLowerCase();
            Hashtable<String, String> mappings = webAppDesc.getMimeMappings();
            if (mappings != null && mappings.get(extension) != null)
                return mappings.get(extension);
            for (int i = 0; i < MIME_TYPES.length; i += 2)
            {
                if (MIME_TYPES[i].equals(extension))
                    return MIME_TYPES[i + 1];
            }
            return null;
        }

        public Set getResourcePaths(String path)
        {
            return null;
        }

        public URL getResource(String path)
        {
            return null;
        }

        /**
         * @return a stream on a file of the application, or null when there is no such file
         */
        public InputStream getResourceAsStream(String path)
        {
            path = URIUtil.canonicalPath(path);
            if (path == null || !path.startsWith("/"))
                return null;
            FileConnection file = new FileConnection(resourceBase, path.substring(1));
            try
            {
                return file.exists() && !file.isDirectory() ? file.openInputStream() : null;
            }
            catch (IOException e)
            {
                return null;
            }
        }

        public RequestDispatcher getRequestDispatcher(String path)
        {
            return null;
        }

        public RequestDispatcher getNamedDispatcher(String name)
        {
            return null;
        }

        public javax.servlet.Servlet getServlet(String name)
        {
            return null;
        }

        public Enumeration getServlets()
        {
            return EmptyLists.EMPTY_ENUMERATION;
        }

        public Enumeration getServletNames()
        {
            return EmptyLists.EMPTY_ENUMERATION;
        }

        public void log(String message)
        {
            Logger.info(contextPath + ": " + message);
        }

        public void log(Exception exception, String message)
        {
            log(message, exception);
        }

        public void log(String message, Throwable throwable)
        {
            Logger.info(contextPath + ": " + message + ": " + throwable);
        }

        public String getRealPath(String path)
        {
            return null;
        }

        public String getServerInfo()
        {
            return "Card web server/2.5";
        }

        public String getInitParameter(String name)
        {
            return initParams.get(name);
        }

        public Enumeration getInitParameterNames()
        {
            return initParams.keys();
        }

        public Object getAttribute(String name)
        {
            return attributes.get(name);
        }

        public Enumeration getAttributeNames()
        {
            return attributes.keys();
        }

        public void setAttribute(String name, Object value)
        {
            if (value == null)
                attributes.remove(name);
            else
                attributes.put(name, value);
        }

        public void removeAttribute(String name)
        {
            attributes.remove(name);
        }

        public String getServletContextName()
        {
            Vector<String> names = webAppDesc.getDisplayNames();
            return names == null || names.size() == 0 ? null : names.elementAt(0);
        }
    }
}
