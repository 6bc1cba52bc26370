package com.sun.javacard.cm.registries;

import com.sun.javacard.cm.impl.ApplicationImpl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransientReference;

import org.mortbay.jetty.WebConnector;

/**
 * This class is responsible for adding and removing entries to
 * the several port tables
 *      1. Reserved port list
 *      2. Redirect tables (static and dynamic)
 *      3. Port map.
 */
public class SecureCommunicationInfoRegistry {


        /**
         * List of all local ports that have been used
         * broadly used when adding new connectors
         */
        private static Vector<Integer> reservedList = new Vector<Integer>();

       // (Context -> connector) table
       private static Hashtable<String, WebConnector> redirectTable = new Hashtable<String, WebConnector>();
       /**
        * The dynamic table sits behind a TransientReference and is created only on first insert,
        * so it can be null; every reader below checks for null before use.
        */
       private static TransientReference<Hashtable<String, WebConnector>> dynamicRedirectTable = new TransientReference<Hashtable<String, WebConnector>>(null);

       // Port Map
       private static Hashtable<Integer, ApplicationImpl> portMap = new Hashtable<Integer, ApplicationImpl>();

    /**
     * Keys are normalized the same way as when they were added, so "///app" removes the entry
     * stored as "/app".
     */
    public static WebConnector removeFromRedirectTable(String key) {
        // A leading "///" loses two characters, e.g. "///wallet" becomes "/wallet"; every method
        // here applies the same rule so add, lookup and remove agree.
        if (key.startsWith("///")) {
            key = key.substring(2);
        }
        return redirectTable.remove(key);
    }


    /**
     * Returns null both when the dynamic table was never created and when it lacks the key.
     */
    public static WebConnector removeFromDynamicRedirectTable(String key) {
        if (key.startsWith("///")) {
            key = key.substring(2);
        }
        Hashtable<String, WebConnector> dynamicTable = dynamicRedirectTable.get();
        if (dynamicTable != null) {
            return dynamicRedirectTable.get().remove(key);
        }
        return null;
    }


    public static void clearRedirectTable() {
        redirectTable.clear();
    }


    /**
     * Removes the application from the port map
     *
     * @param key The key to be removed
     *
     * @return The application removed
     *
     */
    public static ApplicationImpl removeFromPortMap(int key) {
        // Returns null when no application is mapped to the port.
        return portMap.remove(key);
    }

    /**
     * Gives an application with the port
     *
     * @param port The port
     *
     * @return The application with that port
     */
    public static ApplicationImpl getApplicationFromPortMap(int port) {
        return portMap.get(new Integer(port));
    }

    /**
     * Adds an application to the port map table
     *
     * @param port The port
     *
     * @param application The application associated with the port
     */
    public static void addToPortMap(int port, ApplicationImpl application){
        // Replaces any application already mapped to this port.
        portMap.put(new Integer(port),application);
    }


    /**
     * Adds the port to the reserved list
     * @param port
     */
    public static void addToReservedList(int port) {
        // No duplicate check: adding a port twice stores it twice, and removeFromReservedList
        // drops one copy per call, so the port stays reserved until removed as often as it was
        // added.
        reservedList.addElement(new Integer(port));
    }

    /**
     * Checks if the port is in the reserved list and returns true if is
     * @param port
     * @return true if the port is reserved
     */
    public static boolean isPortReserved(int port) {
        return reservedList.contains(new Integer(port));
    }

     /**
      * Removes the port from the reserved list
      * @param portNumber
      */
     public static void removeFromReservedList(int portNumber) {
        reservedList.removeElement(new Integer(portNumber));
     }

    /**
     * Add a new context to port redirect table
     * @param appURI the context
     * @param connector connector
     */
    public static void addToRedirectTable(String appURI, WebConnector connector) {
        if (appURI.startsWith("///")) {
            appURI = appURI.substring(2);
        }
        redirectTable.put(appURI, connector);
    }

    /**
     * Add a new context to dynamic port redirect table
     * @param appURI the context
     * @param connector connector
     */
    public static void addToDynamicRedirectTable(String appURI, WebConnector connector) {
        if (appURI.startsWith("///")) {
            appURI = appURI.substring(2);
        }
        Hashtable<String, WebConnector> dynamicTable = null;
        // Created lazily; later inserts reuse this table for as long as the reference holds it.
        dynamicTable = dynamicRedirectTable.get();
        if (dynamicTable == null) {
            dynamicTable = new Hashtable<String, WebConnector>();
            dynamicRedirectTable.set(dynamicTable);
        }
        dynamicTable.put(appURI, connector);
    }

    /**
     * True if the context is in either table; the static table is checked first.
     */
    public static boolean isContextInRedirectTable(String appURI) {
        if (appURI.startsWith("///")) {
            appURI = appURI.substring(2);
        }
        if (redirectTable.containsKey(appURI)) {
            return true;
        }
        Hashtable<String, WebConnector> dynamicTable = dynamicRedirectTable.get();
        if (dynamicTable != null && dynamicTable.containsKey(appURI)) {
            return true;
        }
        return false;
    }


    public static boolean isContextInStaticRedirectTable(String appURI) {
        if (appURI.startsWith("///")) {
            appURI = appURI.substring(2);
        }
        if (redirectTable.containsKey(appURI)) {
            return true;
        }
        return false;
    }


    public static boolean isContextInDynamicRedirectTable(String appURI) {
        if (appURI.startsWith("///")) {
            appURI = appURI.substring(2);
        }
        Hashtable<String, WebConnector> dynamicTable = dynamicRedirectTable.get();
        if (dynamicTable != null && dynamicTable.containsKey(appURI)) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when neither table holds the context; a static entry takes precedence over a
     * dynamic one for the same context.
     */
    public static int getPortFromContext(String appURI) {

        if (appURI.startsWith("///")) {
            appURI = appURI.substring(2);
        }

        WebConnector connector = redirectTable.get(appURI);

        if (connector == null && dynamicRedirectTable != null) {
            Hashtable<String, WebConnector> dynamicTable = dynamicRedirectTable.get();
            if(dynamicTable != null) {
                connector = dynamicTable.get(appURI);
            }
        }
        if (connector == null) {
            return -1;
        }
        assert connector != null : "Unexpected null";
        return connector.getLocalPort();
    }


    /**
     * Matches by connector local port, not by context key, so this walks every entry of both
     * tables.
     */
    public static boolean isPortInRedirectTable(int port) {

        // static redirect table

        Enumeration<WebConnector> connectors = redirectTable.elements();
        while (connectors.hasMoreElements()) {
            WebConnector connector = connectors.nextElement();
            if (connector.getLocalPort() == port) {
                return true;
            }
        }

        // dynamic redirect table
        Hashtable<String, WebConnector> dynamicTable = dynamicRedirectTable.get();

        if(dynamicTable != null) {
            Enumeration<WebConnector> enumeration = (dynamicTable).elements();

            while (enumeration.hasMoreElements()) {
                WebConnector connector = enumeration.nextElement();
                if (connector.getLocalPort() == port) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * May be null if nothing was added dynamically; otherwise this is the registry's own table,
     * and changes made through it affect later lookups.
     */
    public static Hashtable<String, WebConnector> getDynamicRedirectTable() {
        return dynamicRedirectTable.get();
    }

}
