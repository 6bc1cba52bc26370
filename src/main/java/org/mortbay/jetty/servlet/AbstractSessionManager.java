package org.mortbay.jetty.servlet;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.mortbay.jetty.HttpOnlyCookie;

/**
 * The HTTP sessions of one web application, kept in memory and named by a random id that the
 * client returns in a cookie. A session not used for longer than its inactive interval is
 * dropped the next time it is looked up.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class AbstractSessionManager
{
    public static final String SESSION_COOKIE = "JSESSIONID";

    private static final SecureRandom random = new SecureRandom();

    private final Hashtable<String, Session> sessions = new Hashtable<String, Session>();
    private final ServletContext context;
    private final int maxInactiveInterval;
    private HttpSessionListener listener;

    /**
     * @param maxInactiveInterval seconds a new session may stay unused; 0 or less never expires
     */
    public AbstractSessionManager(ServletContext context, int maxInactiveInterval)
    {
        this.context = context;
        this.maxInactiveInterval = maxInactiveInterval;
    }

    /**
     * Sets the listener told of every session made and invalidated.
     */
    public void setSessionListener(HttpSessionListener listener)
    {
        this.listener = listener;
    }

    public Session newSession()
    {
        Session session = new Session(new BigInteger(128, random).toString(16));
        sessions.put(session.id, session);
        if (listener != null)
            listener.sessionCreated(new HttpSessionEvent(session));
        return session;
    }

    /**
     * Looks a session up and marks it accessed.
     *
     * @return the session, or null when the id is unknown or the session has expired
     */
    public Session getSession(String id)
    {
        Session session = sessions.get(id);
        if (session == null)
            return null;
        if (!isValid(session))
            return null;
        session.accessed = System.currentTimeMillis();
        session.isNew = false;
        return session;
    }

    /**
     * @return true while the session has not been invalidated and has not expired
     */
    public boolean isValid(HttpSession session)
    {
        if (!(session instanceof Session) || !((Session) session).valid)
            return false;
        Session s = (Session) session;
        if (s.maxInactive > 0 && System.currentTimeMillis() - s.accessed > 1000L * s.maxInactive)
        {
            s.invalidate();
            return false;
        }
        return true;
    }

    /**
     * @return the cookie that names the session to the client, for the context's path only
     */
    public Cookie getSessionCookie(HttpSession session, String contextPath, boolean secure)
    {
        Cookie cookie = new HttpOnlyCookie(SESSION_COOKIE, session.getId());
        cookie.setPath(contextPath.length() == 0 ? "/" : contextPath);
        cookie.setSecure(secure);
        return cookie;
    }

    /**
     * Invalidates every session, as a card reset does.
     */
    public void invalidateAll()
    {
        Enumeration<Session> all = sessions.elements();
        while (all.hasMoreElements())
            all.nextElement().invalidate();
    }

    /**
     * A session. Binding listeners hear of their values being added and removed, invalidation
     * included.
     */
    public class Session implements HttpSession
    {
        private final String id;
        private final long created = System.currentTimeMillis();
        private long accessed = created;
        private int maxInactive = maxInactiveInterval;
        private boolean isNew = true;
        private boolean valid = true;
        private boolean sessionAuthorized;
        private final Hashtable<String, Object> values = new Hashtable<String, Object>();

        Session(String id)
        {
            this.id = id;
        }

        /**
         * @return true once the card holder was found authorized for this session
         */
        public boolean isSessionAuthorized()
        {
            return sessionAuthorized;
        }

        public void setSessionAuthorized(boolean authorized)
        {
            sessionAuthorized = authorized;
        }

        private void checkValid()
        {
            if (!valid)
                throw new IllegalStateException("Invalidated session");
        }

        public long getCreationTime()
        {
            checkValid();
            return created;
        }

        public String getId()
        {
            return id;
        }

        public long getLastAccessedTime()
        {
            checkValid();
            return accessed;
        }

        public ServletContext getServletContext()
        {
            return context;
        }

        public void setMaxInactiveInterval(int interval)
        {
            maxInactive = interval;
        }

        public int getMaxInactiveInterval()
        {
            return maxInactive;
        }

        public HttpSessionContext getSessionContext()
        {
            return null;
        }

        public Object getAttribute(String name)
        {
            checkValid();
            return values.get(name);
        }

        public Object getValue(String name)
        {
            return getAttribute(name);
        }

        public Enumeration getAttributeNames()
        {
            checkValid();
            return values.keys();
        }

        public String[] getValueNames()
        {
            checkValid();
            String[] names = new String[values.size()];
            values.keySet().toArray(names);
            return names;
        }

        /**
         * A null value removes the attribute.
         */
        public void setAttribute(String name, Object value)
        {
            checkValid();
            if (value == null)
            {
                removeAttribute(name);
                return;
            }
            Object old = values.put(name, value);
            if (value instanceof HttpSessionBindingListener)
                ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
            if (old != null && old != value && old instanceof HttpSessionBindingListener)
                ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name));
        }

        public void putValue(String name, Object value)
        {
            setAttribute(name, value);
        }

        public void removeAttribute(String name)
        {
            checkValid();
            Object old = values.remove(name);
            if (old instanceof HttpSessionBindingListener)
                ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name));
        }

        public void removeValue(String name)
        {
            removeAttribute(name);
        }

        /**
         * Tells the session listener, unbinds every value and forgets the session.
         */
        public void invalidate()
        {
            checkValid();
            if (listener != null)
                listener.sessionDestroyed(new HttpSessionEvent(this));
            sessions.remove(id);
            Vector<String> names = new Vector<String>(values.keySet());
            for (String name : names)
                removeAttribute(name);
            valid = false;
        }

        public boolean isNew()
        {
            checkValid();
            return isNew;
        }
    }
}
