package lorvozo.security;

import com.sun.javacard.impl.JCCryptoAccessor;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.spi.security.CryptoProvider;

/**
 * CryptoServices provides utility methods to query the list of all
 * devices supporting acceleration of given algorithms. It allows the
 * application code to determine at runtime if some hardware
 * acceleration is available for a given algorithm.
 * <p>
 * The information returned by this class should be interpreted by
 * application code as an advice only since hardware acceleration is
 * not defined by the API.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED) 
public final class CryptoServices {

    /**
     * Fetched once when the class is initialized and shared by every call.
     */
    private static JCCryptoAccessor cryptoAccessor = JCCryptoAccessor.getInstance();

    /**
     * This method returns the list of all providers in descending
     * order of performance.
     * 
     * @return An array of Strings that specifies the names of each provider in the Provider array. Each element is in the format: "<package>.<classname>". Elements are ordered with providers with higher runtime performance first. If no providers are available, this method returns an empty array.
     */
    public static String[] getProviders() {
	
	// In a non-zero current context the query goes through the accessor. In context 0 it calls
	// CryptoProvider directly. All three query methods branch the same way.
	if (NativeMethods.getCurrentContext() != PrivAccess.JCRE_CONTEXTID) {
	    return cryptoAccessor.getProviders();
	} else {
	    return CryptoProvider.getProviders();
	}
    }

    /**
     * This method can be used to find out what provider have
     * implementation for each algorithm instance.
     * 
     * @param filter A &lt;-delimited String that specifies the particular algorithms supported by the provider.
     * @return the names of the providers matching the filter
     */
    public static String[] getProviders(String filter) {
	// The filter string is handed on unchanged on either path.
	if (NativeMethods.getCurrentContext() != PrivAccess.JCRE_CONTEXTID) {
	    return cryptoAccessor.getProviders(filter);
	} else {
	    return CryptoProvider.getProviders(filter);
	}
    }

    /**
     * This method returns the list of all algorithms supported by
     * the Provider.
     * 
     * @return An array of Strings that specifies the name of each algorithm.  Each element is in the format:  "algoName<-keyLength".
     */
    public static String[] getAlgorithms() {
	// Each element has the form "algoName<-keyLength", for example a key length appended after
	// "<-".
	if (NativeMethods.getCurrentContext() != PrivAccess.JCRE_CONTEXTID) {
	    return cryptoAccessor.getAlgorithms();
	} else {
	    return CryptoProvider.getAlgorithms();
	}
    }

    /**
     * The constructor is private, so the class exists only for its static queries.
     */
    private CryptoServices() {
	
    }
}
