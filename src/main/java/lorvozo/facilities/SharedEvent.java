package lorvozo.facilities;

import javacard.framework.Shareable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The shareable view of an {@link Event}: what a listener in another context
 * may read of the event it is notified with.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface SharedEvent extends Shareable {

    /**
     * Retrieves the URI of the event source
     *
     * @return The URI of the client that created the event.
     */
    String getSourceURI();

    /**
     * Retrieves the URI of the event
     *
     * @return This event's URI
     */
    String getURI();

    /**
     * Retrieves the additional information about this event
     *
     * @return the information about the event, or null
     */
    Object getData();
}
