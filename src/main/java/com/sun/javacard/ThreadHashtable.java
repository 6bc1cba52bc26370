/*
 * Keeps one value per thread, keyed by the calling Thread, so set and get only ever touch the
 * caller's own entry. removeContext instead sweeps every thread's entry and treats each value as a
 * Jetty ContextHandler.Context.
 */
package com.sun.javacard;

import java.util.Enumeration;
import java.util.Hashtable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.jetty.handler.ContextHandler;

@TransactionType(value=TransactionTypeValue.SUPPORTS)
public class ThreadHashtable<T> {

    private Hashtable<Thread, T> table = new Hashtable<Thread, T>();

    /**
     * Passing null clears the caller's entry, because the old value is removed and nothing is put.
     */
    public synchronized void set(T value){
        Thread t = Thread.currentThread();
        if(get() != null) remove(t);
        if(value != null) table.put(t,value);
    }

    public synchronized T get(){
        Thread t = Thread.currentThread();
        return table.get(t);
    }

    private void remove(Thread key){
        table.remove(key);
    }

    /**
     * Removes every entry whose context path equals the given one.
     *
     * @param uri : The context path to remove.
     */
    public void removeContext(String uri){
        // Each value must be a ContextHandler.Context for the cast below, whichever thread owns
        // it.
        Enumeration<Thread> e = table.keys();
        Thread t = null;
        while(e.hasMoreElements()){
            t = e.nextElement();
            ContextHandler.Context c = (ContextHandler.Context) table.get(t);
            if(c.getContextPath().equals(uri))
                table.remove(t);
        }
    }

}
