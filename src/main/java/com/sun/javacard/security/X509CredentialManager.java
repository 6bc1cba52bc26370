package com.sun.javacard.security;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.JCRuntime;
import com.sun.midp.pki.X509Certificate;

import javacard.security.Key;
import javacard.security.PrivateKey;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.CredentialManager;

import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class X509CredentialManager extends CredentialManager {
	private PrivateKey privateKey;

	private X509Certificate[] certificateChain;

	private X509Certificate[] trustedCertificates;

	private X509Certificate[] acceptedIssuers;

	/**
	 * Credential manager for X.509 based credentials.
	 * 
	 * @param privateKey
	 *            the private key intended for server authentication or client
	 *            authentication
	 * @param certificateChain
	 *            the certificate chain corresponding to the private key
	 * @param trustedCertificates
	 *            trusted certificates
	 * @param acceptedIssuers
	 *            accepted issuers
	 */
	public X509CredentialManager(PrivateKey privateKey,
			X509Certificate[] certificateChain,
			X509Certificate[] trustedCertificates,
			X509Certificate[] acceptedIssuers) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		this.trustedCertificates = trustedCertificates;
		this.acceptedIssuers = acceptedIssuers;
	}

	public void preemptOwnership() {
		NativeMethods.transferOwnershipUsingSecondObject(privateKey, this);
		NativeMethods
				.transferOwnershipUsingSecondObject(certificateChain, this);
		for (X509Certificate c : certificateChain) {
			NativeMethods.transferOwnershipUsingSecondObject(c, this);
		}
		NativeMethods.transferOwnershipUsingSecondObject(trustedCertificates,
				this);
		for (X509Certificate c : trustedCertificates) {
			NativeMethods.transferOwnershipUsingSecondObject(c, this);
		}
	}

	/**
	 * Trust manager method. Validates the certificateChain against a set of
	 * trusted certificates. This is a simple method without trying to
	 * be a full featured TrustManager implementation.
	 * The <mode> parameter is used to distinguish between trusted certificates
	 * and accepted certificates. A certificate of the chain is trusted when it
	 * is one of them or is signed by one of them, and each certificate before
	 * it must be signed by the next one.
	 *
	 * Throws a CertificateException if there's an error.
	 */
	@Override
    public void checkTrusted(Certificate[] certificateChain, String authType, String endpointURI, byte mode)
			throws CertificateException {
		for (int i = 0; i < certificateChain.length; i++) {
			Certificate certificate = certificateChain[i];
			X509Certificate[] candidates = (mode == MODE_GCF_CLIENT)
					? trustedCertificates : acceptedIssuers;
			int len = candidates.length;
			for (int idx = 0; idx < len; idx++) {
				Certificate trustedCertificate = candidates[idx];
				if (trustedCertificate.equals(certificate)
						|| (certificate.getIssuer().equals(trustedCertificate.getSubject())
						&& isSignedBy(certificate, trustedCertificate))) {
					return;
				}
			}
			if (i + 1 < certificateChain.length
					&& !isSignedBy(certificate, certificateChain[i + 1])) {
				break;
			}
		}
		throw new CertificateException(
				certificateChain[certificateChain.length - 1],
				(byte) 8);
	}

	/**
	 * Whether both are X.509 certificates and the issuer's public key verifies
	 * the certificate's signature.
	 */
	private static boolean isSignedBy(Certificate certificate, Certificate issuer) {
		return (certificate instanceof X509Certificate) && (issuer instanceof X509Certificate)
				&& ((X509Certificate) certificate).isSignedBy((X509Certificate) issuer);
	}

	/**
	 * Key manager method. Provides the set of certificates in the keystore
	 * acceptable for client authentication or server authentication, for
	 * the given endpointURL name.
	 */
	@Override
    public Certificate[] getAcceptedCertificateIssuers(String endpointURI, byte mode) {
		return acceptedIssuers;
	}

	/**
	 * Key manager method. Chooses a certificate chain to be sent to the peer.
	 * The <code>mode</code> parameter (one of
	 * <code>ConnectionManager.SM_*</code>) is used to distinguish between
	 * choosing a client certificate chain and a server certificate chain, and
	 * the <code>issuers</code> parameter specifies the names of certificate
	 * issuers acceptable to the peer.
	 */
	@Override
    public Certificate[] chooseCertificateChain(String[] types, String[] issuers, String endpointURI, byte mode) {
			return certificateChain;
	}

	/**
	 * Key manager method. Returns a pre-shared key to be used for TLS_PSK
	 * authentication. It can be called during handshake session creation of TLS
	 * client or server.
	 * 
	 * @param pskIdentity
	 *            the PSK identity hint provided by the server
	 * @return value of pre-shared key
	 */
	@Override
    public byte[] choosePreSharedKey(String pskIdentity, String endpointURI, byte mode) {
		return new byte[] { (byte) 0 };

		}

	/**
	 * Key manager method. Returns a hint of a client identity to be used for
	 * TLS_PSK authentication.
	 * 
	 * @param endpointURI
	 *            the endpoint name
	 * @return a hint about client identity or <code>null</code> if none
	 */
	@Override
    public String getPSKIdentityHint(String endpointURI, byte mode) {
		return JCRuntime.getConfigProperty("PSKIdentityHint", null);
	}


	/**
	 * Key manager method. Returns client identity for the given PSK identity
	 * hint to be used for TLS_PSK authentication.
	 * 
	 * @param hint
	 *            PSK identity hint provided by the server
	 * @param endpointURI
	 *            the endpoint name
	 * @return client PSK identity or <code>null</code> to abort
	 */
	@Override
    public String getPSKIdentity(String hint, String endpointURI, byte mode) {
		return certificateChain.length > 0 ? certificateChain[0].getSubject() :
			null;
	}

	/**
	 * Key manager method. Returns the private key if the given certificate
	 * is the first certificate of the certificate chain, otherwise null.
	 */
	@Override
    public PrivateKey getMatchingPrivateKey(Certificate cert, String endpointURI, byte mode) {
		return (certificateChain.length > 0 && cert.equals(certificateChain[0])
				) ? privateKey : null;
	}

	/**
	 * Returns trusted credential chain based on SM_* constants values provided
	 * by ConnectionManager.
	 * 
	 * @param issuers
	 *            credential aliases
	 * @param endpointURI
	 *            the endpoint name
	 * @param mode
	 *            one of the SM_* values defined in the
	 *            <CODE>ConnectionManager</CODE>
	 * @return array of credentials
	 */
	@Override
	public Object[] getTrustedCredentials(String[] issuers, String endpointURI, byte mode) {
		if (mode == MODE_SIO_SERVER) {
			return certificateChain;
		} else if (mode == MODE_GCF_CLIENT) {
			return trustedCertificates;
		} else {
			return null;
		}
	}

	/**
	 * Returns private credential chain based on SM_* constants values provided
	 * by ConnectionManager.
	 * 
	 * @param issuers
	 *            credential types
	 * @param endpointURI
	 *            the endpoint name
	 * @param mode
	 *            one of the SM_* values defined in the
	 *            <CODE>ConnectionManager</CODE>
	 * @return array of credentials
	 */
	@Override
	public Key[] getCredentials(String[] issuers, String endpointURI, byte mode) {
		if (mode == MODE_SIO_CLIENT) {
			return new Key[] { privateKey };
		} else {
			return null;
		}
	}
}
