/*
 * Generates three RSA key pairs with keytool into one PKCS12 store, and appends the card's
 * certificate, modulus and private exponent to the card's configuration. It then starts the card
 * and installs "/tls", whose every path demands confidential transport. The secure port is learned
 * from the redirect that plain HTTP to /tls receives. The tests cover certificate trust, plaintext
 * on the TLS port, concurrent clients, and a requested secure port that is already in use.
 */
package org.mortbay.jetty.security;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.cm.impl.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lorvozo.security.CredentialManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testdata.TestCard;

/**
 * A web application that requires confidential transport, on a running card whose TLS identity is
 * a self-signed certificate made for the test, and clients of the secure port opened for it.
 */
@Timeout(60)
class SslSocketConnectorTest {

    /**
     * Taken from the Location of the redirect to the TLS port.
     */
    private static int securePort;

    /**
     * Holds the "card", "client" and "forged" entries that chain reads.
     */
    private static KeyStore store;

    @BeforeAll
    static void startCardWithAConfidentialWebApplication() throws Exception {
        // as the card runs, with assertions off
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.sun.javacard.util.JCSystemAccessor", false);
        Path storage = TestCard.storage();
        Path keys = storage.resolve("identity.p12");
        // the card's own certificate, one that it signs, and one that only names it as issuer
        String[][] pairs = { { "card", "CN=localhost" }, { "client", "CN=client", "-signer", "card" },
                { "forged", "CN=localhost" } };
        for (String[] pair : pairs) {
            List<String> command = new ArrayList<String>(Arrays.asList(
                    Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg",
                    "RSA", "-keysize", "2048", "-dname", pair[1], "-alias", pair[0], "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", "secret"));
            // Only "client" gets extra options, "-signer card", so keytool signs it with the
            // card's key; the others stay self-signed.
            command.addAll(Arrays.asList(pair).subList(2, pair.length));
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(keys), "secret".toCharArray());
        RSAPrivateKey key = (RSAPrivateKey) store.getKey("card", "secret".toCharArray());
        String card = base64(store.getCertificate("card").getEncoded());
        // The same certificate is both the server identity and trusted CA 0; the key parts are
        // BigInteger.toByteArray output, which can have a leading zero byte.
        Files.write(storage.resolve("configuration.properties"), ("ssl.selfIdentityAsServer="
                + card + "\nssl.trusted.ca.0=" + card + "\nssl.selfIdentitySSLPrivateKeyMod="
                + base64(key.getModulus()) + "\nssl.selfIdentitySSLPrivateKeyExp=" + base64(key.getPrivateExponent())
                + "\n").getBytes(), StandardOpenOption.APPEND);
        TestCard.start(storage, TestCard.freePort(), 1, 0);
        String xml = "<web-app version=\"2.4\"><security-constraint><web-resource-collection>"
                + "<web-resource-name>all</web-resource-name><url-pattern>/*</url-pattern></web-resource-collection>"
                + "<user-data-constraint><transport-guarantee>CONFIDENTIAL</transport-guarantee></user-data-constraint>"
                + "</security-constraint></web-app>";
        TestCard.installWeb(TestCard.webBundle("/tls", "", xml, new String[0], "index.html", "<p>secure</p>"), "///tls");
        securePort = redirectPort("/tls/index.html");
    }

    private static int redirectPort(String path) throws Exception {
        String moved = TestCard.http(new Socket("localhost", TestCard.httpPort()), "GET", path, "", null);
        // 10 is the length of "Location: ", so the URL runs from there to the line's CRLF.
        int at = moved.indexOf("Location: ") + 10;
        return new URL(moved.substring(at, moved.indexOf("\r\n", at))).getPort();
    }

    /**
     * Takes a BigInteger or a byte array; any other type throws ClassCastException.
     */
    private static String base64(Object value) {
        return Base64.getEncoder().encodeToString(
                value instanceof BigInteger ? ((BigInteger) value).toByteArray() : (byte[]) value);
    }

    private static Certificate[] chain(String alias) throws Exception {
        // A chain of a single certificate, wrapped in the MIDP certificate type that checkTrusted
        // takes.
        return new Certificate[] { new com.sun.midp.pki.X509Certificate((X509Certificate) store.getCertificate(alias)) };
    }

    @Test
    void aServerCertificateIsTrustedOnlyWhenATrustedCertificateSignedIt() throws Exception {
        CredentialManager manager = SecurityUtil.getSecurityUtilInstance().createCredentialManager(null, null, null, null, null);
        String endpoint = "ssl://localhost:" + securePort;
        // The card's certificate is itself a trusted CA, and client's is signed by it; forged has
        // the same subject but its own key, so it is refused.
        manager.checkTrusted(chain("card"), "RSA", endpoint, CredentialManager.MODE_GCF_CLIENT);
        manager.checkTrusted(chain("client"), "RSA", endpoint, CredentialManager.MODE_GCF_CLIENT);
        assertThrows(CertificateException.class,
                () -> manager.checkTrusted(chain("forged"), "RSA", endpoint, CredentialManager.MODE_GCF_CLIENT));
    }

    @Test
    void plainHttpOnTheSecurePortGetsAnAlertAndTheConnectionClosed() throws Exception {
        Socket socket = new Socket("localhost", securePort);
        socket.setSoTimeout(10000);
        socket.getOutputStream().write("GET /tls/index.html HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
        InputStream in = socket.getInputStream();
        // 21 is the TLS record type for an alert; the loop then drains until the server closes.
        assertEquals(21, in.read());
        while (in.read() != -1) {
        }
        socket.close();
    }

    @Test
    void aClientIsServedWhileAnotherSaysNothing() throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        // Accepts any server chain, so the card's self-signed certificate does not stop the
        // handshake.
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // This socket connects and sends nothing; the other client must still be answered within
        // 10 seconds.
        Socket silent = new Socket("localhost", securePort);
        String response = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> TestCard.http(
                trustAll.getSocketFactory().createSocket("localhost", securePort), "GET", "/tls/index.html", "", null));
        assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("<p>secure</p>"), response);
        silent.close();
    }

    @Test
    void anApplicationWhoseSecurePortIsTakenIsSentToOneSecurePortOpenedForIt() throws Exception {
        ServerSocket taken = null;
        // Tries loopback ports upward from 49152 until a bind succeeds, so the port is held while
        // the application installs.
        for (int port = 49152; taken == null; port++) {
            try {
                taken = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
            }
        }
        // The manifest asks for the held port and allows secure access only.
        TestCard.installWeb(TestCard.webBundle("/taken", "Web-Secure-Port-Number: " + taken.getLocalPort()
                + "\nWeb-Secure-Access-Only: true\n", "<web-app version=\"2.4\"/>", new String[0]), "///taken");
        int port = redirectPort("/taken/");
        // The redirect goes to another port, and the same port again on a second request, so one
        // port is opened for the application and kept.
        assertNotEquals(taken.getLocalPort(), port);
        assertEquals(port, redirectPort("/taken/"));
        taken.close();
    }
}
