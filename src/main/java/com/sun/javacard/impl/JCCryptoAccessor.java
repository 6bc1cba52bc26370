/*
 * Passes crypto provider lookups from CryptoProvider to callers in another context: each method
 * first passes every non-null string argument to NativeMethods.checkPreviousContextAccess, then
 * asks CryptoProvider for the result, then transfers ownership of any non-null result to the
 * previous context. The single shared instance is created once in a static initializer while
 * execution is temporarily switched to context 0, and it is registered with
 * NativeMethods.setJCREentry before the caller's context is restored.
 */
package com.sun.javacard.impl;

import lorvozo.spi.security.CryptoProvider;

/**
 * This is a wrapper class for accessing java card crypto provider
 * implementations. Results are handed over to the calling context.
 */
public class JCCryptoAccessor {
    private static JCCryptoAccessor instance;


    // bind this object in jcre context
    static {
        // The caller's app id and context are saved first so the switch below can be undone;
        // without the restore at the end, whatever code triggered class initialization would keep
        // running in context 0.
        int currentAppId = NativeMethods.getCurrentAppId();
        int currentContext = NativeMethods.getCurrentContext();
        NativeMethods.switchContext(0,0);
        instance = new JCCryptoAccessor();
        NativeMethods.setJCREentry(instance, false);
        NativeMethods.switchContext(currentContext, currentAppId);
    }

    public static JCCryptoAccessor getInstance() {
        return instance;
    }


    public Object getAlgorithmImpl(String algorithm, boolean param) {
        // Check whether previous context has permission to call
        // getAlgorithmImpl

        if (algorithm != null) {
            // A null algorithm skips the access check and is passed to CryptoProvider unchanged.
            NativeMethods.checkPreviousContextAccess(algorithm);
        }

        Object impl = CryptoProvider.getAlgorithmImpl(algorithm, param);
        if (impl != null) {
            // Only non-null results are transferred; a null result is returned as is, so the
            // caller must handle null.
            NativeMethods.transferOwnershipToPreviousContext(impl);
        }
        return impl;

    }

    public Object getAlgorithmImpl(String algorithm) {
        // Check whether previous context has permission to call
        // getAlgorithmImpl

        if (algorithm != null) {
            NativeMethods.checkPreviousContextAccess(algorithm);
        }

        Object impl = CryptoProvider.getAlgorithmImpl(algorithm);
        if (impl != null) {
            NativeMethods.transferOwnershipToPreviousContext(impl);
        }
        return impl;
    }

    public Object getAlgorithmImpl(String algorithm, String provider, boolean param) {
        // Check whether previous context has access to the arguments

        if (algorithm != null) {
            NativeMethods.checkPreviousContextAccess(algorithm);
        }
        // Algorithm and provider are checked independently, so either may be null while the other
        // is still checked.
        if (provider != null) {
            NativeMethods.checkPreviousContextAccess(provider);
        }
 
        Object impl = CryptoProvider.getAlgorithmImpl(algorithm, provider, param);
        if (impl != null) {
            NativeMethods.transferOwnershipToPreviousContext(impl);
        }
        return impl;

    }

    public Object getAlgorithmImpl(String algorithm, String provider) {
        if (algorithm != null) {
            NativeMethods.checkPreviousContextAccess(algorithm);
        }
        if (provider != null) {
            NativeMethods.checkPreviousContextAccess(provider);
        }

        Object impl = CryptoProvider.getAlgorithmImpl(algorithm, provider);
        if (impl != null) {
            NativeMethods.transferOwnershipToPreviousContext(impl);
        }
        return impl;
    }

    public String[] getProviders(String filter) {
        if (filter != null) {
            NativeMethods.checkPreviousContextAccess(filter);
        }
        String[] list = CryptoProvider.getProviders(filter);
        if (list != null) {
            NativeMethods.transferOwnershipToPreviousContext(list);
        }
        return list;
    }

    /**
     * Takes no argument, so no access check is made before the lookup; only the ownership of the
     * returned array is transferred.
     */
    public String[] getProviders() {
        String[] list = CryptoProvider.getProviders();
        if (list != null) {
            NativeMethods.transferOwnershipToPreviousContext(list);
        }
        return list;
    }

    public String[] getAlgorithms() {
        String[] list = CryptoProvider.getAlgorithms();
        if (list != null) {
            NativeMethods.transferOwnershipToPreviousContext(list);
        }
        return list;
    }
}
