/*
 * Each instance generates its key pairs on construction and answers every request with the same
 * keys, ignoring issuers, host and mode. All certificate and pre-shared-key callbacks return null,
 * so raw keys are all it supplies.
 */
package testdata.applet;

import javacard.security.Key;
import javacard.security.KeyPair;
import javacard.security.PrivateKey;

import javax.microedition.pki.Certificate;

import lorvozo.security.CredentialManager;

/**
 * Credential manager of an on-card client and server: it offers the private key of its own new
 * RSA-1024 key pair and trusts the public key of that pair or of another one.
 */
class Credentials extends CredentialManager {

    /**
     * Initialised before the constructor body runs, so "own" already exists when "trusted" is
     * chosen.
     */
    private final KeyPair own = newPair();

    private final KeyPair trusted;

    Credentials(boolean trustsItsOwnPair) {
        // True makes "trusted" the very same pair, so the offered private key matches the trusted
        // public key. False generates a second pair, whose public key matches no key this instance
        // offers.
        trusted = trustsItsOwnPair ? own : newPair();
    }

    private static KeyPair newPair() {
        KeyPair pair = new KeyPair(KeyPair.ALG_RSA, (short) 1024);
        pair.genKeyPair();
        return pair;
    }

    public Object[] getTrustedCredentials(String[] issuers, String host, byte mode) {
        return new Object[] { trusted.getPublic() };
    }

    public Key[] getCredentials(String[] issuers, String host, byte mode) {
        return new Key[] { own.getPrivate() };
    }

    /**
     * The empty body raises nothing for any chain.
     */
    public void checkTrusted(Certificate[] chain, String authType, String host, byte mode) {
    }

    /**
     * These callbacks all return null, so no certificate or pre-shared-key material is ever
     * supplied.
     */
    public Certificate[] getAcceptedCertificateIssuers(String host, byte mode) {
        return null;
    }

    public Certificate[] chooseCertificateChain(String[] keyType, String[] issuers, String host, byte mode) {
        return null;
    }

    public byte[] choosePreSharedKey(String identityHint, String host, byte mode) {
        return null;
    }

    public String getPSKIdentityHint(String host, byte mode) {
        return null;
    }

    public String getPSKIdentity(String host, String identityHint, byte mode) {
        return null;
    }

    public PrivateKey getMatchingPrivateKey(Certificate cert, String host, byte mode) {
        return null;
    }
}
