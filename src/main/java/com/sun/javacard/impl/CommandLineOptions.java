package com.sun.javacard.impl;

/**
 * Each getter passes the index named by the constants below; the native value is read on every
 * call, and for boolean options any nonzero value means true.
 */
public class CommandLineOptions {
    private static int getOptionValue(int option) {
        return cardvm.CardState.getOptionValue(option);
    }
    public static int getHttpPort() {
        return getOptionValue(HTTP_PORT);
    }

    public static boolean isSecureMode() {
        return (getOptionValue(SECURE_MODE) == 0) ? false : true;
    }

    public static boolean areAssertionsEnabled() {
         return (getOptionValue(ENABLE_ASSERTIONS) == 0) ? false : true;
    }

    public static int getDebugPort() {
        return getOptionValue(DEBUG_PORT);
    }

    public static int getContactedPort() {
        return getOptionValue(CONTACTED_PORT);
    }

    public static int getContactedProtocol() {
        return getOptionValue(CONTACTED_PROTOCOL);
    }

    public static int getContactlessPort() {
        return getOptionValue(CONTACTLESS_PORT);
    }

    public static int getLoggerLevel() {
        return getOptionValue(LOGGER_LEVEL);
    }

    public static boolean isLoggerExact() {
        return (getOptionValue(LOGGER_EXACT) == 0) ? false : true;
    }

       /**
       * This option specifies the available RAM buffer of the simulated JCS device.
       * @return the RAM size
       */
    public static int getRAMSize() {
        return getOptionValue(RAM_SIZE);
    }

    /**
     * This option specifies the available E2P buffer of the simulated JCS device.
     * E2P is the Common Object Repository (nonvolatile memory of the device).
     * @return the E2P size
     */
    public static int getE2PSize() {
       return getOptionValue(E2P_SIZE);
    }

    /**
     * This option specifies the size of the Common Object Repository (COR)
     * of the simulated JCS device.
     * @return the COR size
     */
    public static int getCORSize() {
      return getOptionValue(COR_SIZE);
    }

    public static boolean isSesameOpen() {
        return (getOptionValue(OPEN_SESAME) == 0) ? false : true;
    }


    // Constants for all shared command line options
    public static final int HTTP_PORT               = 0;
    public static final int CONTACTED_PORT          = 1;
    public static final int CONTACTED_PROTOCOL      = 2;
    public static final int CONTACTLESS_PORT        = 3;
    public static final int DEBUG_PORT              = 4;
    public static final int RAM_SIZE                = 5;
    public static final int E2P_SIZE                = 6;
    private static final int COR_SIZE = 7;
    public static final int ENABLE_ASSERTIONS       = 8;
    public static final int LOGGER_LEVEL            = 9;
    public static final int LOGGER_EXACT            = 10;
    public static final int OPEN_SESAME             = 11;
    public static final int SECURE_MODE             = 12;
}
