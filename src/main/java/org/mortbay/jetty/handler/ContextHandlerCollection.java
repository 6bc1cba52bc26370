/*
 * Routes each request to the child web application chosen by its context path; the children sit in
 * a LazyList that add and remove replace under the object's lock. handle asks getContextFor for
 * the child whose path equals the target or is the longest prefix of it ending at '/', then passes
 * the request on, while the by-class lookups scan the same list for children of a given type.
 */
package org.mortbay.jetty.handler;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.ServletException;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.HandlerContainer;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.util.LazyList;

/**
 * The web applications of the server: a request goes to the one whose context path is the
 * longest that its path starts with.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ContextHandlerCollection implements Handler, HandlerContainer
{
    /**
     * Children in the order they were added; every read and write of this field runs under the
     * instance lock.
     */
    private LazyList<Handler> handlers;

    public synchronized void addHandler(Handler handler)
    {
        handlers = LazyList.add(handlers, handler);
    }

    public synchronized void removeHandler(Handler handler)
    {
        handlers = LazyList.remove(handlers, handler);
    }

    public synchronized LazyList<Handler> getChildHandlers()
    {
        return LazyList.duplicate(handlers);
    }

    public synchronized LazyList<Handler> getChildHandlersByClass(Class<?> byclass)
    {
        LazyList<Handler> list = null;
        for (int i = 0; i < LazyList.size(handlers); i++)
        {
            if (byclass.isInstance(LazyList.get(handlers, i)))
                list = LazyList.add(list, LazyList.get(handlers, i));
        }
        return list;
    }

    public Handler getChildHandlerByClass(Class<?> byclass)
    {
        LazyList<Handler> list = getChildHandlersByClass(byclass);
        // The first matching child in the order they were added wins.
        return LazyList.size(list) == 0 ? null : LazyList.get(list, 0);
    }

    /**
     * @return the application whose context path is the longest that target lies under, or null
     */
    private synchronized ContextHandler getContextFor(String target)
    {
        ContextHandler best = null;
        for (int i = 0; i < LazyList.size(handlers); i++)
        {
            Handler handler = LazyList.get(handlers, i);
            if (!(handler instanceof ContextHandler))
                continue;
            String path = ((ContextHandler) handler).getContextPath();
            // The added "/" keeps "/ab" from matching a context at "/a"; for contexts "/a" and
            // "/a/b", target "/a/b/c" matches both and "/a/b" wins as longer, and on equal lengths
            // the earlier child stays because the test is strict.
            if ((target.equals(path) || target.startsWith(path + "/"))
                && (best == null || path.length() > best.getContextPath().length()))
                best = (ContextHandler) handler;
        }
        return best;
    }

    public void handle(String target, Request request, Response response) throws IOException, ServletException
    {
        ContextHandler context = getContextFor(target);
        // With no matching context the request is left untouched; the child's handle runs outside
        // the lock.
        if (context != null)
            context.handle(target, request, response);
    }
}
