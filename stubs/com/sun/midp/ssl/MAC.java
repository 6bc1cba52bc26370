package com.sun.midp.ssl;

/**
 * Stand-in for the platform's SSL record MAC. The JDK's SSL engine (JSSE) computes record MACs
 * itself, so there are no digest pads or tables to prepare here.
 */
public class MAC {

    private MAC() {
    }

    /**
     * Prepares the static data of record MACs: nothing is kept outside the JDK's SSL engine.
     */
    public static void initStaticData() {
    }
}
