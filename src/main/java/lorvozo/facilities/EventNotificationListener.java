package lorvozo.facilities;

import javacard.framework.Shareable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A listener registered with the {@link EventRegistry} for an event URI. The
 * registry notifies it of each matching event, in the listener owner's context.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface EventNotificationListener extends Shareable {

    /**
     * Called when an event the listener is registered for is notified.
     *
     * @param event
     *            the event, with its source URI, event URI and data
     */
    void notify(SharedEvent event);
}
