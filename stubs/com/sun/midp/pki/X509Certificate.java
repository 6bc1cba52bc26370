package com.sun.midp.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;

import javacard.security.PublicKey;

import javax.microedition.pki.Certificate;

import com.sun.spot.security.implementation.RSAPublicKey;

/**
 * Stand-in for the platform's X.509 certificate: the JDK's X.509 certificate factory parses it
 * and gives its fields.
 */
public class X509Certificate implements Certificate {

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    /**
     * Parses a DER encoded certificate.
     *
     * @param buf buffer holding the encoding
     * @param off offset of the encoding in buf
     * @param len length of the encoding
     * @return the certificate
     * @exception IOException if the bytes are not an X.509 certificate
     */
    public static X509Certificate generateCertificate(byte[] buf, int off, int len)
            throws IOException {
        try {
            return new X509Certificate((java.security.cert.X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(buf, off, len)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns the JDK certificate this one stands for.
     */
    public java.security.cert.X509Certificate getJcaCertificate() {
        return cert;
    }

    public String getSubject() {
        return cert.getSubjectX500Principal().getName();
    }

    public String getIssuer() {
        return cert.getIssuerX500Principal().getName();
    }

    /**
     * Returns the certificate's public key; only RSA keys are held by this library.
     *
     * @exception ClassCastException if the key is not an RSA key
     */
    public PublicKey getPublicKey() {
        return new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());
    }

    /**
     * Tells whether this certificate's signature verifies with the public key of the given
     * certificate, that is, whether its subject issued this one.
     */
    public boolean isSignedBy(X509Certificate issuer) {
        try {
            cert.verify(issuer.cert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof X509Certificate && cert.equals(((X509Certificate) obj).cert);
    }

    public int hashCode() {
        return cert.hashCode();
    }
}
