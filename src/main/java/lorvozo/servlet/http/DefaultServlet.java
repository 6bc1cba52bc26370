/*
 * Serves GET, and HEAD through the base class, by handing requests to a wrapped Jetty default
 * servlet. DELETE, POST and PUT get 403 and OPTIONS and TRACE get 501. The wrapped servlet is
 * built in the constructor, receives this servlet's config during init and is destroyed alongside
 * it.
 */
package lorvozo.servlet.http;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class DefaultServlet extends HttpServlet {

    /**
     * Owned by this servlet alone; its init, doGet and destroy are called only from here.
     */
    private org.mortbay.jetty.servlet.DefaultServlet actual;

    public DefaultServlet() {
	actual = new org.mortbay.jetty.servlet.DefaultServlet();
    }

    public void destroy() {
        actual.destroy();
    }

    /**
     * DELETE, POST and PUT each send 403 with the request's method in the message, so they never
     * reach the wrapped servlet.
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
            String errMsg = "Use of HTTP method " + req.getMethod() +
               " for the requested resource is forbidden";
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, errMsg);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        actual.doGet(req, resp);
    }

    protected void doHead(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // HttpServlet's doHead calls doGet with a body-less response, so HEAD is still served by
        // the wrapped servlet.
        super.doHead(req, resp);
    }

    /**
     * OPTIONS and TRACE get 501 instead of HttpServlet's built-in handling.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
            String errMsg = "HTTP method " + req.getMethod()
               + " is not implemented";
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, errMsg);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        String errMsg = "Use of HTTP method " + req.getMethod() +
               " for the requested resource is forbidden";
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, errMsg);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
            String errMsg = "Use of HTTP method " + req.getMethod() +
               " for the requested resource is forbidden";
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, errMsg);
    }

    protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        String errMsg = "HTTP method " + req.getMethod() +
               " is not implemented";
        resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, errMsg);
    }

    protected long getLastModified(HttpServletRequest req) {
        // The base class returns -1, so service passes every GET straight to doGet; any
        // conditional handling is left to the wrapped servlet.
        return super.getLastModified(req);
    }

    public String getServletInfo() {
        return super.getServletInfo();
    } 

    /**
     * Runs after GenericServlet.init(config) has stored the config, so getServletConfig() is not
     * null here.
     */
    public void init() throws ServletException {
        actual.init(getServletConfig());
    }

    /**
     * super.init stores the config and then calls init(), which initializes the wrapped servlet;
     * skipping super would leave it uninitialized.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        super.service(req, resp);
    }

    public void service(ServletRequest req, ServletResponse res)
        throws ServletException, IOException {
        super.service(req, res);
    }
}
