package javax.microedition.io;

import javax.microedition.pki.Certificate;

/**
 * Stand-in for the platform's description of a secure connection's session
 * (javax.microedition.io): protocol, cipher suite and the server's certificate.
 */
public interface SecurityInfo {

    Certificate getServerCertificate();

    String getProtocolVersion();

    String getProtocolName();

    String getCipherSuite();
}
