package javax.microedition.pki;

/**
 * Stand-in for the platform's public key certificate interface (javax.microedition.pki).
 * Names are given in the JDK's X.500 distinguished name form.
 */
public interface Certificate {

    /**
     * Returns the name of the subject of this certificate.
     */
    String getSubject();

    /**
     * Returns the name of the issuer of this certificate.
     */
    String getIssuer();
}
