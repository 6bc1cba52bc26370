package org.mortbay.jetty;

import org.mortbay.util.LazyList;

/**
 * Handler Container.
 */
public interface HandlerContainer
{
    /**
     * @return a list of all contained handlers
     */
    public LazyList<Handler> getChildHandlers();

    /**
     * @param byclass of handlers to return
     * @return list of handlers that are of the type passed as the parameter
     */
    LazyList<Handler> getChildHandlersByClass(Class<?> byclass);
    
    /**
     * @param byclass of handlers to return
     * @return a single handler of type
     */
    Handler getChildHandlerByClass(Class<?> byclass);
    
    /**
     * @param handler A handler to add to the container.
     */
    void addHandler(Handler handler);

}
