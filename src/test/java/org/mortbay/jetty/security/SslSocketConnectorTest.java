package org.mortbay.jetty.security;

import static org.junit.jupiter.api.Assertions.*;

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
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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

    private static int securePort;

    @BeforeAll
    static void startCardWithAConfidentialWebApplication() throws Exception {
        // as the card runs, with assertions off
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.sun.javacard.util.JCSystemAccessor", false);
        Path storage = TestCard.storage();
        Path keys = storage.resolve("identity.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-alias", "card",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(keys), "secret".toCharArray());
        RSAPrivateKey key = (RSAPrivateKey) store.getKey("card", "secret".toCharArray());
        Files.write(storage.resolve("configuration.properties"), ("ssl.selfIdentityAsServer="
                + base64(store.getCertificate("card").getEncoded()) + "\nssl.selfIdentitySSLPrivateKeyMod="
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
        int at = moved.indexOf("Location: ") + 10;
        return new URL(moved.substring(at, moved.indexOf("\r\n", at))).getPort();
    }

    private static String base64(Object value) {
        return Base64.getEncoder().encodeToString(
                value instanceof BigInteger ? ((BigInteger) value).toByteArray() : (byte[]) value);
    }

    @Test
    void plainHttpOnTheSecurePortGetsAnAlertAndTheConnectionClosed() throws Exception {
        Socket socket = new Socket("localhost", securePort);
        socket.setSoTimeout(10000);
        socket.getOutputStream().write("GET /tls/index.html HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
        InputStream in = socket.getInputStream();
        assertEquals(21, in.read());
        while (in.read() != -1) {
        }
        socket.close();
    }

    @Test
    void aClientIsServedWhileAnotherSaysNothing() throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        Socket silent = new Socket("localhost", securePort);
        String response = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> TestCard.http(
                trustAll.getSocketFactory().createSocket("localhost", securePort), "GET", "/tls/index.html", "", null));
        assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("<p>secure</p>"), response);
        silent.close();
    }

    @Test
    void anApplicationWhoseSecurePortIsTakenIsSentToOneSecurePortOpenedForIt() throws Exception {
        ServerSocket taken = null;
        for (int port = 49152; taken == null; port++) {
            try {
                taken = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
            }
        }
        TestCard.installWeb(TestCard.webBundle("/taken", "Web-Secure-Port-Number: " + taken.getLocalPort()
                + "\nWeb-Secure-Access-Only: true\n", "<web-app version=\"2.4\"/>", new String[0]), "///taken");
        int port = redirectPort("/taken/");
        assertNotEquals(taken.getLocalPort(), port);
        assertEquals(port, redirectPort("/taken/"));
        taken.close();
    }
}
