/*
 * Test web application classes that report back what the container did for a request. Tag appends
 * its filter name, optional mark and current execution context to the request's "filters"
 * attribute. Echo prints that attribute with what Listen stored on the servlet context and
 * session, the remote user and any error-dispatch attributes. Listen's callbacks store the context
 * they run in, or the ending session's id, so a later request shows their effect.
 */
package testdata.web;

import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/** The classes of a test web application. */
public final class WebApp {

    private WebApp() {
    }

    /**
     * Tells what the container did for the request; with "fail" it throws (unless it is the error
     * page), with "locale" it sets the locale, with "session" it makes a session, with
     * "invalidate" it ends it.
     */
    public static class Echo extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Only the instance named "echo" throws, so the same class registered under another
            // name can serve the error page without failing again.
            if (req.getParameter("fail") != null && getServletName().equals("echo")) {
                throw new IllegalStateException("fail");
            }
            resp.setContentType("text/plain");
            if (req.getParameter("locale") != null) {
                resp.setLocale(new Locale(req.getParameter("locale")));
            }
            // The session attribute is read before any invalidation, because reading an
            // invalidated session throws; getSession creates a missing session, which fires
            // sessionCreated on registered listeners.
            String created = req.getParameter("session") == null ? null
                    : (String) req.getSession().getAttribute("created");
            if (req.getParameter("invalidate") != null) {
                req.getSession().invalidate();
            }
            ServletContext context = getServletContext();
            // The two error attributes are set only on an error dispatch, so an ordinary request
            // prints null for them.
            resp.getWriter().print(getServletName() + " ctx=" + NativeMethods.getCurrentContext() + " filters="
                    + req.getAttribute("filters") + " started=" + context.getAttribute("started") + " created="
                    + created + " ended=" + context.getAttribute("ended") + " user=" + req.getRemoteUser()
                    + " error=" + req.getAttribute("javax.servlet.error.status_code") + " "
                    + req.getAttribute("javax.servlet.error.exception_type"));
        }
    }

    /**
     * Adds its name, its init-param "mark" if any and the context it runs in to the request's
     * "filters" attribute.
     */
    public static class Tag implements Filter {
        private FilterConfig config;

        public void init(FilterConfig config) {
            this.config = config;
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                throws IOException, ServletException {
            Object before = req.getAttribute("filters");
            // For example, filter "a" with mark "x" in context 5 gives "ax@5"; a second filter "b"
            // without a mark in the same context makes it "ax@5,b@5".
            req.setAttribute("filters", (before == null ? "" : before + ",") + config.getFilterName()
                    + (config.getInitParameter("mark") == null ? "" : config.getInitParameter("mark")) + "@"
                    + NativeMethods.getCurrentContext());
            // The attribute is updated before passing on, so later filters and the servlet see
            // this filter's tag.
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    /** Records the context and session events it hears of. */
    public static class Listen implements ServletContextListener, HttpSessionListener {
        public void contextInitialized(ServletContextEvent event) {
            // Echo prints this value as started=, showing the context the listener ran in at
            // startup.
            event.getServletContext().setAttribute("started", "@" + NativeMethods.getCurrentContext());
        }

        public void contextDestroyed(ServletContextEvent event) {
            // A system property outlives the destroyed context, so its path can still be read once
            // the application is gone.
            System.setProperty("testdata.web.destroyed", event.getServletContext().getContextPath());
        }

        public void sessionCreated(HttpSessionEvent event) {
            event.getSession().setAttribute("created", "@" + NativeMethods.getCurrentContext());
        }

        public void sessionDestroyed(HttpSessionEvent event) {
            // The id goes on the servlet context because the session is gone for later requests;
            // Echo prints it as ended=.
            event.getSession().getServletContext().setAttribute("ended", event.getSession().getId());
        }
    }
}
