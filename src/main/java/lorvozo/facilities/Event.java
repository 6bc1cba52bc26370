package lorvozo.facilities;

import com.sun.javacard.util.URIUtils;

import java.util.EventObject;

import lorvozo.framework.JCSystem;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This represents an event. 
 * 
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class Event extends EventObject implements SharedEvent {

    /**
     * Standard event URI to indicate that the clock has been resynced.
     */
    public static final String EVENT_CLOCK_RESYNCED_URI = "event:///platform/clock/resynced";

    /**
     * Standard event URI to indicate that an applet instance has been
     * created.
     */
    public static final String EVENT_STANDARD_APP_CREATED_URI = "event:///standard/app/created";

    /**
     * Standard event URI used to indicate that an applet instance is being
     * deleted.
     */
    public static final String EVENT_STANDARD_APP_DELETING_URI = "event:///standard/app/deleting";
    
    /**
     * Standard event URI to indicate that an applet instance has been
     * deleted.
     */
    public static final String EVENT_STANDARD_APP_DELETED_URI = "event:///standard/app/deleted";

    /**
     * Standard event URI to indicate that the namespace of an URI with the
     * scheme "rsrc" has been created.
     */
    public static final String EVENT_STANDARD_RSRC_CREATED_URI = "event:///standard/rsrc/created";

    /**
     * Standard event URI to indicate that the namespace of an URI with the
     * scheme "rsrc" has been updated.
     */
    public static final String EVENT_STANDARD_RSRC_UPDATED_URI = "event:///standard/rsrc/updated";

    /**
     * Standard event URI to indicate that the namespace of an URI with the
     * scheme "rsrc" has been deleted.
     */
    public static final String EVENT_STANDARD_RSRC_DELETED_URI = "event:///standard/rsrc/deleted";
    
    private final String eventURI;

    private final String sourceURI;    
    
    private final Object data;

    private static final String EVENT_SCHEME = "event";
    /**
     * Constructs an event where the source URI is the current application URI and
     * the event URI is the parameter.
     * 
     * @param eventURI The URI of the event type
     * @throws NullPointerException if <CODE>eventURI</CODE> is null
     * @throws IllegalArgumentException if <CODE>eventURI</CODE> is an opaque
     *            URI or a URI below the standard event root that is not one of
     *            the standard event URIs
     * @throws SecurityException if <CODE>eventURI</CODE> is neither in the
     *            namespace of the calling application nor in the standard
     *            namespace
     */
    public Event(String eventURI) {
        this(eventURI, null);
    }

    /**
     * Constructs an event where the source URI is the current application URI,
     * the event URI is the first parameter and the second parameter contains
     * additional data about the event.
     * 
     * @param eventURI The URI of the event type
     * @param data The additional information about the event
     * @throws NullPointerException if <CODE>eventURI</CODE> is null
     * @throws IllegalArgumentException if <CODE>eventURI</CODE> is an opaque
     *            URI or a URI below the standard event root that is not one of
     *            the standard event URIs
     * @throws SecurityException if <CODE>eventURI</CODE> is neither in the
     *            namespace of the calling application nor in the standard
     *            namespace
     */
    public Event(String eventURI, Object data) {
        // The registry singleton is passed as the EventObject source, so getSource() is the same
        // for every event; the creating application is kept separately in sourceURI.
        super(EventRegistry.getEventRegistry());

        // throws NullPointerException if eventURI is null
        eventURI.equals(null);

        // The source is always the calling application's URI, normalized and interned so that
        // equal URIs share one String instance.
        sourceURI = URIUtils.normalize(URIUtils.getAppURI()).intern();
        if (sourceURI == null) {
            throw new IllegalStateException();
        }

        // Opaque URIs are rejected before scheme resolution, because they cannot be placed in the
        // event hierarchy.
        if (URIUtils.isOpaque(eventURI)) {
            throw new IllegalArgumentException();
        }
        

        // A relative URI gets the event scheme and is normalized before the standard-root checks,
        // so the comparisons below see the same form as the constants.
        eventURI = URIUtils.resolveWithScheme(EVENT_SCHEME, eventURI);
        
        eventURI = URIUtils.normalize(eventURI);
        eventURI = URIUtils.normalizeReservedURI(eventURI);
        // The field is set before validation; if a later check throws, the object is never
        // returned, so the value is never seen.
        this.eventURI = eventURI.intern();
        
        // The standard root itself is not an event. Below it only the six listed URIs pass, while
        // EVENT_CLOCK_RESYNCED_URI lies outside this root and is not limited by the list.
        if (eventURI.equals("event:///standard")) {
            throw new IllegalArgumentException();
        }
        // below the standard event root only the standard event URIs are accepted
        if (eventURI.startsWith("event:///standard/")) {
            if (!(eventURI.equals(EVENT_STANDARD_APP_CREATED_URI)
                || eventURI.equals(EVENT_STANDARD_APP_DELETING_URI)
                || eventURI.equals(EVENT_STANDARD_APP_DELETED_URI)
                || eventURI.equals(EVENT_STANDARD_RSRC_CREATED_URI)
                || eventURI.equals(EVENT_STANDARD_RSRC_UPDATED_URI)
                || eventURI.equals(EVENT_STANDARD_RSRC_DELETED_URI))) {
                throw new IllegalArgumentException();
            }
        }

        // The namespace check runs last, on the fully resolved URI, so a relative URI cannot
        // escape it.
        if (!(URIUtils.isInAppNamespace(this.eventURI) || URIUtils.isInStandardNamespace(this.eventURI))) {
            throw new SecurityException();
        }
        // The data is stored as given and may be null; the one-argument constructor always passes
        // null.
        this.data = data;
    }

    /**
     * Constructs an <CODE>Event</CODE> instance given the parameters.
     * 
     * @param sourceURI The URI of the client that created the event
     * @param eventURI The URI of the event type
     * @param data The additional information about the event
     * @throws NullPointerException if <CODE>sourceURI</CODE> or
     *            <CODE>eventURI</CODE> is null
     * @throws IllegalArgumentException if <CODE>eventURI</CODE> is an opaque
     *            URI or a URI below the standard event root that is not one of
     *            the standard event URIs
     * @throws SecurityException
     *            <ul>
     *            <li> if called by an application and <CODE>sourceURI</CODE>
     *            is not in the namespace of that application, or
     *            <CODE>eventURI</CODE> is neither in that namespace nor in the
     *            standard namespace
     *            </li>
     *            <li> if called by the platform and <CODE>eventURI</CODE> is
     *            not in the standard namespace
     *            </li>
     *           </ul>
     */
    public Event(String sourceURI, String eventURI, Object data) {
        super(EventRegistry.getEventRegistry());

        // throws NullPointerException if either parameter is null
        sourceURI.equals(null);
        // Both arguments fail with NullPointerException before any resolution, with sourceURI
        // checked first.
        eventURI.equals(null);


        // The caller-supplied source is canonicalized and interned before the namespace check, so
        // the check sees the stored form.
        this.sourceURI = URIUtils.canonicalize(sourceURI).intern();

        // A null caller URI means the platform is constructing the event; it may name any source
        // but, below, only standard events.
        String callerURI = JCSystem.getURI();
        if (callerURI != null) {
            if (!URIUtils.isInAppNamespace(this.sourceURI)) {
            throw new SecurityException();
            }
        }

        if (URIUtils.isOpaque(eventURI)) {
            throw new IllegalArgumentException();
        }
        eventURI = URIUtils.resolveWithScheme(EVENT_SCHEME, eventURI);
        
        eventURI = URIUtils.normalize(eventURI);
        eventURI = URIUtils.normalizeReservedURI(eventURI);
        this.eventURI = eventURI.intern();

	if (eventURI.equals("event:///standard")) {
            throw new IllegalArgumentException();
        }
        // below the standard event root only the standard event URIs are accepted
        if (eventURI.startsWith("event:///standard/")) {
            if (!(eventURI.equals(EVENT_STANDARD_APP_CREATED_URI)
                || eventURI.equals(EVENT_STANDARD_APP_DELETING_URI)
                || eventURI.equals(EVENT_STANDARD_APP_DELETED_URI)
                || eventURI.equals(EVENT_STANDARD_RSRC_CREATED_URI)
                || eventURI.equals(EVENT_STANDARD_RSRC_UPDATED_URI)
                || eventURI.equals(EVENT_STANDARD_RSRC_DELETED_URI))) {
                throw new IllegalArgumentException();
            }
        }

        // if this code is called by an application
        if (callerURI != null) {
            // An application may send events in its own namespace or in the standard namespace.
            if (!(URIUtils.isInAppNamespace(this.eventURI) || URIUtils.isInStandardNamespace(this.eventURI))) {
                throw new SecurityException();
            } 
        } else {
            // called by the platform
            if (!URIUtils.isInStandardNamespace(this.eventURI)) {
                // The platform may send only standard events.
                throw new SecurityException();
            }
        }
    
        this.data = data;
    }

    /**
     * Retrieves the URI of the event source
     *
     * @return The URI of the client that created the event.
     */
    @Override
    public final String getSourceURI() {
        return sourceURI;
    }

    /**
     * Retrieves the URI of the event
     *
     * @return This event's URI
     */
    @Override
    public final String getURI() {
        return eventURI;
    }

    /**
     * Retrieves the additional information about this event
     *
     * @return the information about the event
     */
    @Override
    public final Object getData() {
        return data;
    }
}
