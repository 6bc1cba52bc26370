/*
 * Starts the test card, then thirty times connects to its HTTP port, powers it down through a T1
 * reader on the contacted port and calls Main.main to start it again. Afterwards the HTTP port
 * must still answer a GET with an HTTP/1.1 status line.
 */
package com.sun.javacard.jcre;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testdata.TestCard;

class ResetTest {

    @Test
    @Timeout(120)
    void everyFurtherStartResetsTheCardWithItsPortsListeningAgain() throws Exception {
        int contacted = TestCard.freePort();
        TestCard.start(TestCard.storage(), contacted, 1, 0);
        // a reopen that raced the closing of the port failed a few times in thirty
        for (int i = 0; i < 30; i++) {
            // A refused connection here throws and fails the test, so each round also proves the
            // port listens again after the restart.
            new Socket("localhost", TestCard.httpPort()).close();
            new TestCard.T1Reader(contacted).powerDown();
            Main.main(new String[0]);
        }
        assertTrue(TestCard.http(new Socket("localhost", TestCard.httpPort()), "GET", "/", "", null)
                .startsWith("HTTP/1.1 "));
        new TestCard.T1Reader(contacted).powerDown();
    }
}
