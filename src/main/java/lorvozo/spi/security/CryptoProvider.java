package lorvozo.spi.security;

import com.sun.javacard.security.AccessController;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.CryptoServicePermission;

/**
 * <P>The CryptoProvider provides a hinting mechanism for card implementations to specify
 * that a particular cryptographic algorithm is embedded in a Cryptographic Co-Processor, rather
 * than an optimized Java implementation of the algorithm.</P>
 *
 * <P>To use this mechanism, a subclass of CryptoProvider is instantiated; its constructor
 * registers the new provider under its name together with the names of the algorithms it handles.
 * A provider name may only be registered once. Algorithm implementations are then obtained
 * through the static getAlgorithmImpl methods.</P>
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public abstract class CryptoProvider {

    // Registered providers by name, and their names in registration order.
    private static final Hashtable<String, CryptoProvider> PROVIDERS = new Hashtable<String, CryptoProvider>();
    /**
     * Every name in PROVIDER_NAMES also has an entry in PROVIDERS, so the lookups in the loops
     * below do not return null. PROVIDER_NAMES also fixes the order in which providers are tried.
     */
    private static final Vector<String> PROVIDER_NAMES = new Vector<String>();

    /**
     * Cached, de-duplicated algorithm list. A null value means it must be rebuilt; each new
     * registration resets it to null.
     */
    private static Vector<String> availableAlgorithms = null;

    /**
     * The provider's name.
     */
    private String name;

    /**
     * The names of the algorithms this provider supports
     */
    private String[] algorithmNames;

    //
    // Class methods
    //

    // Gets a String array with the name of every provider registered.
    // Returns null if no providers are registered. If only one provider is
    // registered, returns a String array of length 1 with that provider's name.
    public static final String[] getProviders() {
        int size = PROVIDER_NAMES.size();
        // An empty registry yields null, not a zero-length array.
        if (size == 0) {
            return null;
        }
        String[] names = new String[size];
        // Each call returns a fresh array, so callers cannot change the registry or its order.
        copyStringVectorContentsIntoArray(PROVIDER_NAMES, names);
        return names;
    }

    // Gets a String array with the name of every algorithm registered, without duplicates.
    // Returns null if no algorithms are registered.
    public static final String[] getAlgorithms() {
        if (availableAlgorithms == null) {
            // Build list of algorithms
            availableAlgorithms = new Vector<String>();
            for (String p: PROVIDER_NAMES) {
                CryptoProvider provider = PROVIDERS.get(p);
                for (int i = 0; i < provider.algorithmNames.length; i++) {
                    // The first-seen order is kept. For example, providers {"AES","DES"} and
                    // {"DES","RSA"} give {"AES","DES","RSA"}.
                    if (!availableAlgorithms.contains(provider.algorithmNames[i])) {
                        availableAlgorithms.addElement(provider.algorithmNames[i]);
                    }
                }
            }

        }
        // The cache stays built even when it is empty, so later calls skip the rebuild until
        // another provider registers.
        if (availableAlgorithms.size() == 0) {
            return null;
        }
        String[] names = new String[availableAlgorithms.size()];
        copyStringVectorContentsIntoArray(availableAlgorithms, names);
        return names;
    }

    // Returns a String array with the name of every provider that has at least one
    // algorithm name satisfying "filter" (see providerSatisfiesFilter).
    // If 'filter' is null, all providers are returned.
    // Returns null if no provider matches.
    public static final String[] getProviders(String filter) {
        Vector<String> matches = new Vector<String>();
        for (String p: PROVIDER_NAMES) {
            CryptoProvider provider = PROVIDERS.get(p);
            for (int i = 0; i < provider.algorithmNames.length; i++) {
                if (providerSatisfiesFilter(provider.algorithmNames[i], filter)) {
                    matches.addElement(provider.name);
                    // The break stops after the first matching algorithm, so each provider name
                    // appears at most once.
                    break;
                }
            }
        }
        if (matches.size() == 0) {
            return null;
        }
        String[] names = new String[matches.size()];
        copyStringVectorContentsIntoArray(matches, names);
        return names;
    }

    // Returns the first implementation of Algorithm 'algorithm' created by the registered
    // providers, tried in registration order.
    // This method returns null if no provider creates an implementation of 'algorithm'.
    public static final Object getAlgorithmImpl(String algorithm, boolean isAdapter) {
        return getAlgorithmImpl(algorithm, null, isAdapter);
    }

    // Same as getAlgorithmImpl(algorithm, null, false)
    public static final Object getAlgorithmImpl(String algorithm) {
        return getAlgorithmImpl(algorithm, null, false);
    }

    // Returns the implementation of Algorithm 'algorithm' created by Provider 'provider',
    // or by the first registered provider able to create it if 'provider' is null.
    // Returns null if no such provider is registered or no implementation is created.
    public static final Object getAlgorithmImpl(String algorithm, String provider, boolean isAdapter) {
        // The access check comes before the null test and before any provider is asked, so a
        // caller lacking the permission gets the security exception even if nothing would match.
        AccessController.checkPermission(new CryptoServicePermission(algorithm));

        if (algorithm == null) {
            throw new NullPointerException();
        }
        if (provider != null) {
            CryptoProvider instance = PROVIDERS.get(provider);
            // An unknown provider name gives null with no fallback to other providers. A named
            // provider that returns null also gives null.
            if (instance != null) {
                return instance.createAlgorithmImpl(algorithm, isAdapter);
            }
        } else {
            // Providers are asked in registration order. The first non-null result wins, and later
            // providers are not asked.
            for (String p: PROVIDER_NAMES) {
                CryptoProvider instance = PROVIDERS.get(p);
                Object algoImpl = instance.createAlgorithmImpl(algorithm, isAdapter);
                if (algoImpl != null) {
                    return algoImpl;
                }
            }
        }
        return null;
    }

    // Same as getAlgorithmImpl(algorithm, provider, false)
    public static final Object getAlgorithmImpl(String algorithm, String provider) {
        return getAlgorithmImpl(algorithm, provider, false);
    }

    //
    // Instance methods
    //

    /**
     * The super constructor perform the registration of the provider; and only registers
     * a new name-space.
     * @param name the name of the provider
     * @param algorithmNames the names of algorithms this provider handles
     * @throws NullPointerException if 'name' or 'algorithmNames' is null
     * @throws IllegalArgumentException if a provider with the same name is already registered
     */
    public CryptoProvider(String name, String[] algorithmNames) {
        if (name == null) {
            throw new NullPointerException("Argument name can't be null.");
        }
        if (algorithmNames == null) {
            throw new NullPointerException("Argument algorithmNames can't be null.");
        }
        this.name = name;
        // The array is copied, so changes the caller later makes to its array do not alter this
        // provider's list.
        this.algorithmNames = new String[algorithmNames.length];
        // copy the argument into an internal array
        System.arraycopy(algorithmNames, 0, this.algorithmNames, 0, algorithmNames.length);

        // Names are compared case-sensitively. A rejected instance is never added to either
        // collection.
        if (PROVIDERS.containsKey(name)) {
            throw new IllegalArgumentException("Provider with same name already registered.");
        }
        PROVIDERS.put(name, this);
        PROVIDER_NAMES.addElement(name);
        // Drops the cached list so getAlgorithms() includes this provider's names.
        availableAlgorithms = null;
    }


    /**
     * <P>Creates an instance of the named algorithm, or returns null if this provider
     * does not create one.</P>
     *
     * @param algorithmName the name of the algorithm to create
     * @param isAdapter flag passed through from getAlgorithmImpl
     * @return an instance of the algorithm, or null.
     */
    protected abstract Object createAlgorithmImpl(String algorithmName, boolean isAdapter);


    /**
     * <P>This method gets the algorithm names passed in via the constructor</P>
     * @return the algorithm names the provider handles
     */
    public String[] getAlgorithmNames() {
        return algorithmNames;
    }

    /**
     * <P>This method gets the Provider's name</P>
     * @return the Provider's name
     */
    public String getName() {
        return name;
    }

    private static void copyStringVectorContentsIntoArray(Vector<String> v, String[] arr) {
        // A null vector leaves arr unchanged. Otherwise arr must hold at least v.size() entries,
        // and every caller sizes it exactly.
        if (v == null) {
            return;
        }

        for (int i = 0; i < v.size(); i++) {
            // make a copy of the strings internally
            arr[i] = new String(v.elementAt(i));
        }
    }

    // returns true if 'name' satisfies 'filter':
    // 0. if filter is null, all names satisfy it.
    // 1. if name equals filter regardless of case, the filter is satisfied.
    // 2. if filter contains more than one '.', it is satisfied when name followed
    //    by '.' starts with filter.
    private static boolean providerSatisfiesFilter(String name, String filter) {
        if (filter == null) {
            return true;
        }
        // Exact equality ignores case, but the prefix test below is case-sensitive.
        if (name.equalsIgnoreCase(filter)) {
            return true;
        }
        int firstDot = filter.indexOf('.');
        int lastDot = filter.lastIndexOf('.');
        // The prefix test applies only when the filter has two or more dots. Filter "A.B" (one
        // dot) matches only "a.b" in any case, while "A.B." matches "A.B.C" and "A.B".
        if (firstDot != lastDot) {
            StringBuilder sb = new StringBuilder(name);
            // The appended '.' lets a filter ending in '.' match the name itself. For example,
            // "A.B" becomes "A.B.", which starts with "A.B.".
            sb.append(".");
            if (sb.toString().startsWith(filter)) {
                return true;
            }
        }
        return false;
    }
}
