package javax.microedition.pki;

import java.io.IOException;

/**
 * Stand-in for the platform's certificate failure (javax.microedition.pki); its message names the
 * certificate that failed and the reason code.
 */
public class CertificateException extends IOException {

    public CertificateException(Certificate certificate, byte status) {
        super("Certificate " + (certificate == null ? null : certificate.getSubject())
                + " failed, reason " + status);
    }
}
