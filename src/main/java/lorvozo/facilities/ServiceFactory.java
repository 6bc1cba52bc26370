package lorvozo.facilities;

import javacard.framework.Shareable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The ServiceFactory is an interface to allow delegated creation of instances of
 * Shareable interfaces represented by a Service. A factory is registered under a
 * service URI with the {@link ServiceRegistry}, which calls it on every lookup of
 * that service.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface ServiceFactory {

    /**
     * Creates a Shareable interface instance of the service.
     * 
     * @param serviceURI
     *                the normalized URI of the service being looked up
     * @param parameter
     *                the optional parameter given to the lookup, or null
     * @return the created instance or null if not available
     * @exception SecurityException
     *                if the caller may not obtain the service
     */
    Shareable create(String serviceURI, Object parameter) throws SecurityException;
}
