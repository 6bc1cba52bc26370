package com.sun.midp.io.j2me.http;

/**
 * Stand-in for the platform's HTTP client protocol. Only its start-up step is used here; HTTP
 * clients on a JDK keep their shared state (persistent connections) in java.net.
 */
public class Protocol {

    private Protocol() {
    }

    /**
     * Prepares the HTTP client's shared state: java.net keeps it, so nothing is set up here.
     */
    public static void init() {
    }
}
