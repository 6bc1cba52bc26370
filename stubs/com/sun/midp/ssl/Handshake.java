package com.sun.midp.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pki.Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import javacard.security.PrivateKey;

import lorvozo.security.CredentialManager;

import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.cm.impl.SecurityUtil;
import com.sun.javacard.crypto.JCAKeyHolder;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.midp.pki.X509Certificate;

/**
 * Stand-in for the platform's SSL handshake layer and its session repository. JSSE runs the
 * handshakes; the keys, certificate chains and trust decisions come from the application's
 * {@link CredentialManager} (or, where the application has none, from the card's own identity in
 * the configuration). Each application's sessions live in the SSL contexts made for it.
 */
public class Handshake {

    /** SSL contexts by "application id, mode, endpoint URI", each with its credential manager. */
    private static Hashtable<String, Object[]> contexts = new Hashtable<String, Object[]>();

    /** The card's own credentials, read from the configuration on first need. */
    private static CredentialManager defaultManager;

    private Handshake() {
    }

    /**
     * Starts with an empty session repository.
     */
    public static synchronized void initHandshake() {
        contexts = new Hashtable<String, Object[]>();
        defaultManager = null;
    }

    /**
     * Invalidates and forgets the SSL sessions of an application.
     *
     * @param appId the application id
     */
    public static synchronized void deleteSessions(int appId) {
        String prefix = appId + " ";
        Enumeration<String> keys = contexts.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.startsWith(prefix)) {
                SSLContext context = (SSLContext) contexts.remove(key)[1];
                invalidate(context.getClientSessionContext());
                invalidate(context.getServerSessionContext());
            }
        }
    }

    private static void invalidate(SSLSessionContext sessions) {
        Enumeration<byte[]> ids = sessions.getIds();
        while (ids.hasMoreElements()) {
            SSLSession session = sessions.getSession(ids.nextElement());
            if (session != null) {
                session.invalidate();
            }
        }
    }

    /**
     * Makes the SSL engine of one connection: the client side for
     * {@link CredentialManager#MODE_GCF_CLIENT}, the server side otherwise.
     *
     * @param endpointURI the URI of the connection's end point, given to the credential manager
     * @param host the peer's host
     * @param port the peer's port
     * @param mode one of the <code>CredentialManager.MODE_*</code> values
     * @param appURI the URI of the application that owns the connection
     */
    static synchronized SSLEngine createEngine(String endpointURI, String host, int port,
            byte mode, String appURI) throws IOException {
        JCSystemAccessor accessor = JCSystemAccessor.getJCSystemAccessor();
        CredentialManager manager = accessor.lookupCredentialManager(appURI, mode);
        if (manager == null) {
            manager = getDefaultManager();
        }
        ApplicationImpl app = (ApplicationImpl) Application.lookup(appURI);
        String key = (app == null ? -1 : app.getApplicationId()) + " " + mode + " " + endpointURI;
        Object[] entry = contexts.get(key);
        if (entry == null || entry[0] != manager) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                Credentials credentials = new Credentials(manager, endpointURI, mode);
                context.init(new KeyManager[] { credentials },
                        new TrustManager[] { credentials }, null);
                entry = new Object[] { manager, context };
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
            contexts.put(key, entry);
        }
        SSLContext context = (SSLContext) entry[1];
        if (mode == CredentialManager.MODE_GCF_CLIENT) {
            SSLEngine engine = context.createSSLEngine(host, port);
            engine.setUseClientMode(true);
            return engine;
        }
        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(false);
        CredentialManager.SecurityRequirements requirements =
                accessor.lookupSecurityRequirements(appURI, mode);
        if (requirements != null) {
            String scheme = endpointURI.substring(0, endpointURI.indexOf(':'));
            engine.setNeedClientAuth(requirements.isClientAuthRequired(scheme, mode));
        }
        return engine;
    }

    private static CredentialManager getDefaultManager() throws IOException {
        if (defaultManager == null) {
            try {
                defaultManager = SecurityUtil.getSecurityUtilInstance()
                        .createCredentialManager(null, null, null, null, null);
            } catch (Exception e) {
                throw new IOException("No SSL credentials in the configuration: " + e);
            }
        }
        return defaultManager;
    }

    private static java.security.cert.X509Certificate[] toJca(Certificate[] chain) {
        if (chain == null) {
            return new java.security.cert.X509Certificate[0];
        }
        java.security.cert.X509Certificate[] certs =
                new java.security.cert.X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certs[i] = ((X509Certificate) chain[i]).getJcaCertificate();
        }
        return certs;
    }

    /**
     * JSSE key and trust manager that asks a credential manager, for one end point and mode.
     */
    private static class Credentials extends X509ExtendedKeyManager implements X509TrustManager {

        private final CredentialManager manager;

        private final String endpointURI;

        private final byte mode;

        /** The chains the credential manager chose; an alias is an index in this list. */
        private final Vector<Certificate[]> chains = new Vector<Certificate[]>();

        Credentials(CredentialManager manager, String endpointURI, byte mode) {
            this.manager = manager;
            this.endpointURI = endpointURI;
            this.mode = mode;
        }

        private String chooseAlias(String[] keyTypes, Principal[] issuers) {
            String[] names = null;
            if (issuers != null) {
                names = new String[issuers.length];
                for (int i = 0; i < issuers.length; i++) {
                    names[i] = issuers[i].getName();
                }
            }
            Certificate[] chain =
                    manager.chooseCertificateChain(keyTypes, names, endpointURI, mode);
            if (chain == null || chain.length == 0) {
                return null;
            }
            synchronized (chains) {
                for (int i = 0; i < chains.size(); i++) {
                    if (Arrays.equals(chains.elementAt(i), chain)) {
                        return String.valueOf(i);
                    }
                }
                chains.addElement(chain);
                return String.valueOf(chains.size() - 1);
            }
        }

        private String[] aliases(String keyType, Principal[] issuers) {
            String alias = chooseAlias(new String[] { keyType }, issuers);
            return alias == null ? null : new String[] { alias };
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return aliases(keyType, issuers);
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return chooseAlias(keyTypes, issuers);
        }

        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers,
                SSLEngine engine) {
            return chooseAlias(keyTypes, issuers);
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return aliases(keyType, issuers);
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return chooseAlias(new String[] { keyType }, issuers);
        }

        public String chooseEngineServerAlias(String keyType, Principal[] issuers,
                SSLEngine engine) {
            return chooseAlias(new String[] { keyType }, issuers);
        }

        public java.security.cert.X509Certificate[] getCertificateChain(String alias) {
            return toJca(chains.elementAt(Integer.parseInt(alias)));
        }

        public java.security.PrivateKey getPrivateKey(String alias) {
            Certificate cert = chains.elementAt(Integer.parseInt(alias))[0];
            PrivateKey key = manager.getMatchingPrivateKey(cert, endpointURI, mode);
            java.security.Key jcaKey =
                    key instanceof JCAKeyHolder ? ((JCAKeyHolder) key).getJcaKey() : null;
            return jcaKey instanceof java.security.PrivateKey
                    ? (java.security.PrivateKey) jcaKey : null;
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            checkTrusted(chain, authType);
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            checkTrusted(chain, authType);
        }

        private void checkTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            Certificate[] certs = new Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                certs[i] = new X509Certificate(chain[i]);
            }
            try {
                manager.checkTrusted(certs, authType, endpointURI, mode);
            } catch (javax.microedition.pki.CertificateException e) {
                throw new java.security.cert.CertificateException(e.getMessage());
            }
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return toJca(manager.getAcceptedCertificateIssuers(endpointURI, mode));
        }
    }
}
