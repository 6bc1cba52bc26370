package lorvozo.facilities;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.javacard.util.PathLookupTable;
import com.sun.javacard.util.URIUtils;

import com.sun.javacard.security.AccessController;
import java.util.Enumeration;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The EventRegistry provides methods to notify applications about the
 * occurrence of events and to register and unregister listeners for
 * receiving event notifications.
 * <p>
 * A relative event URI given without a source URI is resolved with the
 * <code>event</code> scheme. A relative event URI given with a source URI is
 * resolved against that source URI (or the base URI of the application it
 * belongs to).
 *
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class EventRegistry {

    private static final String EVENT_ROOT_AID_URI = "event://aid/";

    private static final String EVENT_ROOT_URI = "event:///";

    /**
     * An absolute platform-namespace event is accepted at registration only with this source or
     * with no source.
     */
    public static final String SOURCE_PLATFORM = "///platform";

    private static final String EVENT_SCHEME = "event";

    /**
     * This table is shared by every context. Each entry holds the owning application URI, the
     * event URI, the listener and an optional source filter.
     */
    private static PathLookupTable<EventNotificationListener> registry;

    /**
     * The single instance of the EventRegistry
     */
    private static EventRegistry eventRegistry = null;

    /**
     * This value is refused as a source filter by both register and unregister.
     */
    private static final String SOURCE_STANDARD = "///standard";

    /**
     * Method to provide access to the single instance of the EventRegistry.
     *
     * @return
     *           The EventRegistry
     */
    public final static synchronized EventRegistry getEventRegistry() {
        // Creation is lazy and synchronized. Every Event constructor calls this method, so the
        // first event created also creates the registry.
        if (eventRegistry == null) {
            eventRegistry = new EventRegistry();
            // make the instance a JCRE entry point object
            NativeMethods.setJCREentry(eventRegistry, false);
        }
        return eventRegistry;
    }

    /**
     * Default constructor.
     */
    private EventRegistry() {
        // The static table is replaced here, which is why construction is reachable only through
        // getEventRegistry. The same table is handed to JCSystemAccessor so both see one set of
        // registrations.
        registry = new PathLookupTable<EventNotificationListener>();
        JCSystemAccessor.getJCSystemAccessor().setEventRegistry(registry);
    }


    /**
     * This method is called from a context to register an
     * EventNotificationListener interface shareable object to be called when
     * an event of the specified type <code>eventURI</code> is announced. If
     * <code>sourceURI</code> is not null, only events whose source URI
     * matches it are delivered to the listener.
     * 
     * @param sourceURI
     *            the <code>sourceURI</code> to associate to the receivers of the
     *            event, could be null indicating a notification for all source
     *            URIs.
     * @param eventURI
     *            the <code>eventURI</code> of the events the caller wants to
     *            be notified of (any depth).
     * @param listener
     *            the object to be notified.
     * @exception NullPointerException
     *                if the <code>listener</code> parameter or
     *                the <code>eventURI</code> parameter is null.
     * @see #getEventRegistry 
     *             the method to get the registry instance
     */
    public void register(String sourceURI, String eventURI, EventNotificationListener listener) {

        // Each non-null argument is checked for access from the calling context before use. Null
        // arguments are left for doRegister to reject.
        if (sourceURI != null) {
            NativeMethods.checkPreviousContextAccess(sourceURI);
        }
        if (eventURI != null) {
            NativeMethods.checkPreviousContextAccess(eventURI);
        }
        if (listener != null) {
            NativeMethods.checkPreviousContextAccess(listener);
        }
        doRegister(sourceURI, eventURI, listener);
    }

    /**
     * This method implements the register function.
     *
     * @param sourceURI
     *           the sourceURI to associate to the event
     * @param eventURI
     *           the eventURI that the caller wants to listen
     * @param listener
     *           the object to be notified
     */
    private void doRegister(String sourceURI, String eventURI, EventNotificationListener listener) {
        // The source may be null, which means events from any source are delivered.
        if (eventURI == null || listener == null) {
            throw new NullPointerException();
        }

        if (SOURCE_STANDARD.equals(sourceURI)) {
            throw new IllegalArgumentException();
        }
        if (URIUtils.isOpaque(eventURI)) {
            throw new IllegalArgumentException();
        }
        // There are three cases. With no source, a relative event URI gets the event scheme. With
        // a source, a relative event URI is resolved against it. An absolute event URI must fit
        // the source.
        boolean isEventAbsolute = URIUtils.isAbsolute(eventURI);
        if (sourceURI == null) {
            if(!isEventAbsolute) {
                // a relative eventURI gets the default scheme
                eventURI = URIUtils.resolveWithScheme(EVENT_SCHEME, eventURI);
            }
        } else {
            if(!isEventAbsolute) {
                // a relative eventURI is resolved against the sourceURI
                if( URIUtils.isAbsolute(sourceURI) ) {
                    // For an absolute source, the base URI of its owning application is looked up
                    // from the caller's context; null means no such application is known.
                    String appBaseURI = JCSystemAccessor.getJCSystemAccessor().
                    getBaseAppURI(NativeMethods.getPreviousContext(),sourceURI);
                    if(appBaseURI == null) {
                        throw new IllegalArgumentException();
                    }
                    // resolve against the base URI of the application owning sourceURI
                    eventURI = URIUtils.resolve(appBaseURI, eventURI);

                } else {
                    // if a part sourceURI
                    if(!URIUtils.isAppURI(URIUtils.normalize(sourceURI))) {
                        // the part in the sourceURI is taken relative to
                        // the base path of the app to which the current
                        // context belongs
                        String appBaseURI = URIUtils.getAppURI();
                        // sourceURI itself is replaced, so the stored filter is the resolved form,
                        // not the one the caller passed.
                        sourceURI = URIUtils.resolve(appBaseURI, sourceURI);
                    }
                    // in any case a part eventURI is always
                    // resolved into the namespace of the sourceURI
                    eventURI = URIUtils.resolve(sourceURI, eventURI);
                }
                // prefix the resolved URI with the default scheme
                eventURI = new StringBuilder(EVENT_SCHEME).append(':').append(eventURI).toString();
            } else {
                // An absolute event URI is accepted if it is a platform event with platform or no
                // source, lies in the source application's namespace, shares the source's path
                // prefix, or is a standard event.
                boolean isSamePlatformURI = URIUtils.isInPlatformNamespace(eventURI)
                                && ((sourceURI == null) || SOURCE_PLATFORM.equals(sourceURI));
                boolean isSameAppURI = URIUtils.isAppURI(sourceURI) &&
                                        URIUtils.isInNamespace(eventURI, sourceURI);
                boolean isSameBaseURI = URIUtils.haveSamePathPrefix(eventURI,sourceURI);
                boolean isStandardEvent = URIUtils.isInStandardNamespace(eventURI);
                boolean isEventValid = isSamePlatformURI || isSameAppURI
                                        || isSameBaseURI|| isStandardEvent;
                // an absolute eventURI that does not fit the sourceURI is rejected
                if(!isEventValid) {
                    throw new IllegalArgumentException();
                }
            }
        }

        // Both URIs get the same normalization that notification applies to the event, so the
        // stored filter compares equal to the event's source.
        if(sourceURI != null) {
            sourceURI = URIUtils.normalize(sourceURI);
            sourceURI = URIUtils.normalizeReservedURI(sourceURI);
        }
        eventURI = URIUtils.normalize(eventURI);
        eventURI = URIUtils.normalizeReservedURI(eventURI);
        // This check runs after resolution, so it also rejects absolute URIs given with another
        // scheme.
        if (!URIUtils.hasScheme(eventURI,EVENT_SCHEME)) {
            throw new IllegalArgumentException();
        }

        // A caller may register only a listener owned by its own context, never another
        // application's object.
        int callerContext = NativeMethods.getPreviousContext();
        int listenerContext = NativeMethods.objectContext(listener);

        if(callerContext != listenerContext) {
            throw new SecurityException();
        }

        // The permission is checked against the final resolved URI, after every argument check has
        // passed.
        AccessController.checkPermission(
                                         new EventRegistryPermission(eventURI, EventRegistryPermission.ACTION_REGISTER));

        // insert into registry
        registry.insert(URIUtils.getAppURI(), eventURI, listener, sourceURI);
    }


    /**
     * Registers a listener for events of the specified URI from any source.
     * This method is equivalent to <code>register(null, eventURI, listener)</code>.
     *
     * @param
     *           eventURI the type of the events
     * @param
     *           listener the listener to add
     * @exception NullPointerException thrown if <code>eventURI</code> or
     *           <code>listener</code> is null
     * 
     */
    public void register(String eventURI, EventNotificationListener listener) {
        // This follows the same access checks as the three-argument form, with no source filter.
        if (eventURI != null) {
            NativeMethods.checkPreviousContextAccess(eventURI);
        }
        if (listener != null) {
            NativeMethods.checkPreviousContextAccess(listener);
        }

        doRegister(null, eventURI, listener);
    }
 
    
    /** 
     * Gets a list of all {@link EventNotificationListener} objects 
     * owned by the current context. 
     * 
     * @return a snapshot of all  {@link EventNotificationListener} 
     * objects in use that are governed by this EventRegistry.
     */
    public Enumeration<EventNotificationListener> list() {
        // The caller's context is captured first. Only listeners whose owning context equals it
        // are returned, so the list never exposes other applications' listeners.
        int callerContext = NativeMethods.getPreviousContext();
        Vector<EventNotificationListener> listeners = new Vector<EventNotificationListener>();
        // The Vector is owned by the caller so the caller can use the returned enumeration. It is
        // a copy, and later registrations do not change it.
        NativeMethods.transferOwnershipToPreviousContext(listeners);
        Enumeration<EventNotificationListener> registered = registry.elements();
        while (registered.hasMoreElements()) {
            EventNotificationListener currElement = registered.nextElement();
            int listenerContext = NativeMethods.objectContext(currElement);
            if(callerContext == listenerContext ) {
                listeners.addElement(currElement);
            }
        }

        return listeners.elements();
    }

    /**
     * Notifies the listeners registered for the event. The notification is
     * synchronous.
     *
     * @param event
     *           the event to notify
     */
    public void notifyListeners(Event event) {
        // A null event is passed on and fails with NullPointerException at the first getURI call.
        if(event != null) {
            NativeMethods.checkPreviousContextAccess(event);
        }
        doNotifyListenersInRole(event, null, false);
    }

    /**
     * With noWait true, this returns as soon as the delivery thread has started.
     */
    public void notifyListeners(Event event, boolean noWait) {
	   if(event != null) {
	      NativeMethods.checkPreviousContextAccess(event);
	   }
        doNotifyListenersInRole(event, null, noWait);
    }


    /**
     * Notifies the listeners registered for the event whose owners are in the
     * given role. The notification is synchronous.
     *
     * @param event
     *           the event to notify
     * @param role
     *           the name of the role
     */
    public void notifyListenersInRole(Event event, String role) {
        if(event != null) {
            NativeMethods.checkPreviousContextAccess(event);
        }
	if(role != null) {
            NativeMethods.checkPreviousContextAccess(role);
        }
        doNotifyListenersInRole(event, role, false);
    }


    public void notifyListenersInRole(Event event, String role, boolean noWait) {
        if(event != null) {
            NativeMethods.checkPreviousContextAccess(event);
        }
        if(role != null) {
            NativeMethods.checkPreviousContextAccess(role);
        }
        doNotifyListenersInRole(event, role, noWait);
    }

    /**
     * This method implements the notification methods;
     * <code>role</code> is null to signal a non role dependent call.
     * Listeners are notified on a new thread, which is joined unless
     * <code>noWait</code> is true.
     *
     * @param event
     *           the event to notify
     * @param role
     *           the name of the role
     * @param noWait
     *           true to return without waiting for the notification to end
     */
    private void doNotifyListenersInRole(final Event event, final String role, final boolean noWait) {
        // The notify permission is checked on the event URI before any namespace check.
        AccessController.checkPermission(
                                         new EventRegistryPermission(event.getURI(), EventRegistryPermission.ACTION_NOTIFY));


        String appURI = URIUtils.getAppURI();
        // A null application URI, meaning the platform, and the card manager are treated alike:
        // their event source is not checked, but they may send only standard events.
        boolean fromCmOrJCRE = (appURI == null) || "///cardmanager".equals(appURI);

        if(!fromCmOrJCRE){
            // An application may only deliver events whose source lies in its own namespace.
            if(!URIUtils.isInAppNamespace(event.getSourceURI())){
                throw new SecurityException();
            }
        }
        String eventURI = event.getURI();
        if(fromCmOrJCRE){
            if(!URIUtils.isInStandardNamespace(eventURI)) {
                throw new SecurityException();
            }
        }else{
            if(!(URIUtils.isInAppNamespace(eventURI) ||
                 URIUtils.isInStandardNamespace(eventURI))) {
                throw new SecurityException();
            }
        }
        final String sourceURI = event.getSourceURI();

        // The source is normalized exactly as stored filters are at registration, so the equals
        // test below matches.
        final String theSourceURI = URIUtils.normalizeReservedURI(URIUtils.normalize(sourceURI));

        // the entries of the listeners registered for the event URI
        final Enumeration<PathLookupTable<EventNotificationListener>.Entry> e = registry.lookup(eventURI);
        // The notifier's URI is captured on the calling thread and used as the server URI in role
        // checks made on the delivery thread.
        final String serverURI = URIUtils.getAppURI();

        final Thread t = new Thread() {
            @Override
            public void run() {
                int context = NativeMethods.getCurrentContext();
                int appId = NativeMethods.getCurrentAppId();
                while (e.hasMoreElements()) {
                    PathLookupTable<EventNotificationListener>.Entry listenerEntry = e.nextElement();
                    EventNotificationListener el = listenerEntry.getResource();

                    // An entry matches when it has no source filter or its filter equals the event
                    // source; roles are checked only when a role was given.
                    if ((listenerEntry.getSourceURI() == null || listenerEntry.getSourceURI().equals(theSourceURI))
                        && (role == null || isListenerInRole(el, serverURI, role, new String(event.getURI())))) {
                        //do notification
                        try {
                            // Each listener's Throwable is caught, so one failing listener does
                            // not stop delivery to the rest, and no listener exception reaches the
                            // notifier. The listener runs in its owner's context.
                            NativeMethods.switchContext(NativeMethods.objectContext(el), NativeMethods.getObjectOwnerId(el));
                            el.notify(event);
                        } catch (Throwable t) {
			   // continue with the rest of the notifications
                        } finally {
                            NativeMethods.switchContext(context, appId);
                        }

                    }
                }
                
            }
        };
        // Listeners always run on a separate thread. Without noWait the caller blocks until every
        // listener has returned.
        t.start();
        if (!noWait) {
	   try {
		// An interrupt ends the wait early and is swallowed; delivery goes on in the background.
		t.join();
	  } catch (InterruptedException ie) {
	  }
	}
    }
   

    /**
     * Checks whether the owner of the listener is in the given role.
     *
     * @param listener
     *           the listener to check
     * @param appURI
     *           the URI of the notifying application
     * @param role
     *           the name of the role
     * @param eventURI
     *           the URI of the event
     * @return 
     *           true if the listener's owner is in the role
     */
    private boolean isListenerInRole(EventNotificationListener listener, String appURI, String role, String eventURI) {
        // The listener's owner is found from its owner id. The notifier's URI is passed as both
        // the application and the server URI.
        JCSystemAccessor accessor = JCSystemAccessor.getJCSystemAccessor();
        String serverURI = appURI;
        int ownerID = NativeMethods.getObjectOwnerId(listener);
        String clientURI = accessor.getURI(ownerID);
        return accessor.isClientInRole(appURI, serverURI, clientURI, role, eventURI);
    }
    
    
    /**
     * Unregister a listener for a specified {@link Event Event} URI
     * and {@link EventNotificationListener Listener}. 
     * @param sourceURI the <code>sourceURI</code> of the {@link Event Event} target
     * @param eventURI the <code>eventURI</code> to use
     * 
     * @param listener the listener to remove
     */
    public void unregister(String sourceURI, String eventURI, EventNotificationListener listener) {

        // Non-null arguments are access-checked from the calling context; a null listener is
        // allowed here.
        if (sourceURI != null) {
            NativeMethods.checkPreviousContextAccess(sourceURI);
        }
        if (eventURI != null) {
            NativeMethods.checkPreviousContextAccess(eventURI);
        }
        if (listener != null) {
            NativeMethods.checkPreviousContextAccess(listener);
        }
        doUnregister(sourceURI, eventURI, listener);
    }

    /**
     * Implements the unregister function. A null <code>listener</code>
     * removes all listeners of the caller for the given URIs.
     *
     * @param sourceURI
     *           the <code>sourceURI</code> associated to the event
     * @param eventURI
     *           the <code>eventURI</code> of the registration
     * @param listener
     *           the listener to remove, or null
     */
    private void doUnregister(String sourceURI, String eventURI, EventNotificationListener listener) {

        // The source is tested before the null check on eventURI, so with both invalid,
        // IllegalArgumentException wins.
        if (SOURCE_STANDARD.equals(sourceURI)) {
            throw new IllegalArgumentException();
        }
        if (eventURI == null) {
            throw new NullPointerException();
        }
        if (URIUtils.isOpaque(eventURI)) {
            throw new IllegalArgumentException();
        }

        // Resolution mirrors doRegister, so a removal builds the same keys that insert stored.
        boolean isEventAbsolute = URIUtils.isAbsolute(eventURI);
        if (sourceURI == null) {
            if(!isEventAbsolute) {
                // a relative eventURI gets the default scheme
                eventURI = URIUtils.resolveWithScheme(EVENT_SCHEME, eventURI);
            }
        } else {
            if(!isEventAbsolute) {
                // a relative eventURI is resolved against the sourceURI
                if( URIUtils.isAbsolute(sourceURI) ) {
                    String appBaseURI = JCSystemAccessor.getJCSystemAccessor().
                    getBaseAppURI(NativeMethods.getPreviousContext(),sourceURI);

                    if(appBaseURI == null) {
                        throw new IllegalArgumentException();
                    }
                    // resolve against the base URI of the application owning sourceURI
                    eventURI = URIUtils.resolve(appBaseURI, eventURI);

                } else {
                    // if a part sourceURI
                    if(!URIUtils.isAppURI(URIUtils.normalize(sourceURI))) {
                        // the part in the sourceURI is taken relative to
                        // the base path of the app to which the current
                        // context belongs
                        String appBaseURI = URIUtils.getAppURI();
                        sourceURI = URIUtils.resolve(appBaseURI, sourceURI);
                    }
                    // in any case a part eventURI is always
                    // resolved into the namespace of the sourceURI
                    eventURI = URIUtils.resolve(sourceURI, eventURI);
                }
                // prefix the resolved URI with the default scheme
                eventURI = new StringBuilder(EVENT_SCHEME).append(':').append(eventURI).toString();
            } else {
                boolean isSamePlatformURI = URIUtils.isInPlatformNamespace(eventURI)
                && ((sourceURI == null) || SOURCE_PLATFORM.equals(sourceURI));
                boolean isSameAppURI = URIUtils.isAppURI(sourceURI) &&
                URIUtils.isInNamespace(eventURI, sourceURI);
                boolean isSameBaseURI = URIUtils.haveSamePathPrefix(eventURI,sourceURI);
                boolean isStandardEvent = URIUtils.isInStandardNamespace(eventURI);
                boolean isEventValid = isSamePlatformURI || isSameAppURI
                || isSameBaseURI|| isStandardEvent;
                // an absolute eventURI that does not fit the sourceURI is rejected
                if(!isEventValid) {
                    throw new IllegalArgumentException();
                }
            }
        }

        if(sourceURI != null) {
            sourceURI = URIUtils.normalize(sourceURI);
            sourceURI = URIUtils.normalizeReservedURI(sourceURI);
        }
        eventURI = URIUtils.normalize(eventURI);
        eventURI = URIUtils.normalizeReservedURI(eventURI);

        if (!URIUtils.hasScheme(eventURI, EVENT_SCHEME)) {
            throw new IllegalArgumentException();
        }


        // The ownership check applies only to a given listener. A null listener removes every
        // registration of the calling application for these URIs.
        if(listener != null) {
            int callerContext = NativeMethods.getPreviousContext();
            int listenerContext = NativeMethods.objectContext(listener);
            if(callerContext != listenerContext) {
                throw new SecurityException();
            }
        }


        AccessController.checkPermission(
                                         new EventRegistryPermission(eventURI, EventRegistryPermission.ACTION_UNREGISTER));

        // remove from registry
        if (listener == null) {
            // Removal is keyed by the caller's application URI, so entries owned by other
            // applications stay in place.
            registry.remove(URIUtils.getAppURI(), sourceURI, eventURI);
	}else {
            registry.remove(URIUtils.getAppURI(), eventURI, listener, sourceURI);
        }
    }

    /**
     * Unregisters a listener for the specified event URI, regardless of the
     * source. This method is equivalent to
     * <code>unregister(null, eventURI, listener)</code>.
     *
     * @param eventURI
     *           the <code>eventURI</code> of the registration
     * @param listener
     *           the listener to remove, or null
     */
    public void unregister(String eventURI, EventNotificationListener listener) {

         // This follows the same access checks as the three-argument form, with no source filter.
         if (eventURI != null) {
            NativeMethods.checkPreviousContextAccess(eventURI);
        }
        if (listener != null) {
            NativeMethods.checkPreviousContextAccess(listener);
        }
        doUnregister(null, eventURI, listener);

    }
}
