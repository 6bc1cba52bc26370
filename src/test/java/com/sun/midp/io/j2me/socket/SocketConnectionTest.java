/*
 * Opens a server connection through Connector on a port the system chooses and serves one peer on
 * a single worker thread while the test thread acts as client. The two sides exchange UTF strings,
 * and the client sets and reads back socket options, then closes its output and reads end of
 * stream. Closed connections and malformed addresses must be refused. The exchange runs under a
 * preemptive 30-second timeout, so a blocked accept or read fails the test instead of hanging it.
 */
package com.sun.midp.io.j2me.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

import org.junit.jupiter.api.Test;

class SocketConnectionTest {

    @Test
    void aServerAndAClientOpenedThroughTheConnectorTalkBothWays() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> talkBothWays());
    }

    private void talkBothWays() throws Exception {
        // With no host and port 0, the URL opens a server socket on a free port.
        final ServerSocketConnection server = (ServerSocketConnection) Connector.open("socket://:0");
        final int port = server.getLocalPort();
        assertTrue(port > 0);
        assertEquals("127.0.0.1", server.getLocalAddress());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The server reads one request, echoes it with "echo " in front, then reads once more
            // to see the client's end of stream. It returns a line with the request, the peer's
            // address and port and its own port, which the client compares against its own view.
            Future<String> served = executor.submit(new Callable<String>() {
                public String call() throws Exception {
                    SocketConnection peer = (SocketConnection) server.acceptAndOpen();
                    DataInputStream in = peer.openDataInputStream();
                    DataOutputStream out = peer.openDataOutputStream();
                    String request = in.readUTF();
                    out.writeUTF("echo " + request);
                    out.flush();
                    int end = in.read();
                    String seen = request + " from " + peer.getAddress() + ":" + peer.getPort() + " at "
                            + peer.getLocalPort() + " then " + end;
                    in.close();
                    out.close();
                    peer.close();
                    return seen;
                }
            });
            // The server is already listening, so connecting works however the worker's accept is
            // scheduled.
            SocketConnection client = (SocketConnection) Connector.open("socket://localhost:" + port);
            assertEquals(port, client.getPort());
            assertEquals("127.0.0.1", client.getAddress());
            client.setSocketOption(SocketConnection.DELAY, 0);
            client.setSocketOption(SocketConnection.LINGER, 5);
            client.setSocketOption(SocketConnection.KEEPALIVE, 1);
            assertEquals(0, client.getSocketOption(SocketConnection.DELAY));
            assertEquals(5, client.getSocketOption(SocketConnection.LINGER));
            assertEquals(1, client.getSocketOption(SocketConnection.KEEPALIVE));
            assertTrue(client.getSocketOption(SocketConnection.RCVBUF) > 0);
            // Option code 9 is unknown, and a negative send buffer size is rejected.
            assertThrows(IllegalArgumentException.class, () -> client.setSocketOption((byte) 9, 1));
            assertThrows(IllegalArgumentException.class, () -> client.setSocketOption(SocketConnection.SNDBUF, -1));

            DataOutputStream out = client.openDataOutputStream();
            DataInputStream in = client.openDataInputStream();
            out.writeUTF("hello");
            out.flush();
            // Waits up to five seconds for the reply so that available reflects it; 12 is the
            // 2-byte length writeUTF prefixes plus the 10 bytes of "echo hello".
            long deadline = System.currentTimeMillis() + 5000;
            while (in.available() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(12, in.available());
            assertEquals("echo hello", in.readUTF());
            // Closing the output stream ends the client's output; the server reads the end.
            out.close();
            assertEquals("hello from 127.0.0.1:" + client.getLocalPort() + " at " + port + " then -1",
                    served.get(10, TimeUnit.SECONDS));
            assertEquals(-1, in.read());
            client.close();
            // After the connection is closed its queries and new streams throw, yet the input
            // stream opened earlier can still be closed.
            assertThrows(IOException.class, () -> client.getLocalPort());
            assertThrows(IOException.class, () -> client.openInputStream());
            in.close();
        } finally {
            // shutdownNow interrupts the worker if it is still blocked, and the server is closed
            // even when an assertion failed.
            executor.shutdownNow();
            server.close();
        }
        assertThrows(IOException.class, () -> server.getLocalPort());
        // With the server closed, nothing listens on the port, so connecting fails with
        // IOException.
        assertThrows(IOException.class, () -> Connector.open("socket://localhost:" + port));
    }

    @Test
    void malformedAddressesAreRefused() {
        // A path, a missing port, a missing "//", mode argument 4 and a missing scheme are each
        // IllegalArgumentException, while an unknown scheme is IOException.
        assertThrows(IllegalArgumentException.class, () -> Connector.open("socket://localhost:1/path"));
        assertThrows(IllegalArgumentException.class, () -> Connector.open("socket://localhost"));
        assertThrows(IllegalArgumentException.class, () -> Connector.open("socket:localhost:1"));
        assertThrows(IllegalArgumentException.class, () -> Connector.open("socket://x", 4));
        assertThrows(IllegalArgumentException.class, () -> Connector.open("localhost"));
        assertThrows(IOException.class, () -> Connector.open("nosuch://x"));
    }
}
