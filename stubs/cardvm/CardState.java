package cardvm;

/**
 * Stand-in for the card VM's native layer: card state, options and console. The card state lives
 * as long as the JVM; the VM's command-line options are the system properties
 * <code>card.option.&lt;index&gt;</code>, each with a default that lets the runtime start without
 * any; the console is the JVM's standard output.
 */
public final class CardState {

    /** The default of each option, by index (see CommandLineOptions for their meaning). */
    private static final int[] OPTION_DEFAULTS = {
        8019,    // 0 HTTP port
        9025,    // 1 contacted port
        1,       // 2 contacted protocol: 0 for T=0, 1 for T=1
        9026,    // 3 contactless port
        0,       // 4 debug port, 0 for none
        24576,   // 5 RAM size
        524288,  // 6 E2P size
        2097152, // 7 COR size
        0,       // 8 assertions enabled
        4,       // 9 logger level: 0 none ... 4 info ... 7 all
        0,       // 10 logger prints exactly its level only
        0,       // 11 open sesame
        0        // 12 secure mode
    };

    private static boolean initialized = false;

    private CardState() {
    }

    /**
     * @param option the index of an option
     * @return the value of the system property <code>card.option.&lt;index&gt;</code>, or the
     *         option's default when the property is not set
     * @exception IllegalArgumentException if the property is not a whole number, or the index is
     *                unknown and has no property
     */
    public static int getOptionValue(int option) {
        String value = System.getProperty("card.option." + option);
        if (value == null) {
            if (option < 0 || option >= OPTION_DEFAULTS.length) {
                throw new IllegalArgumentException("Unknown option " + option);
            }
            return OPTION_DEFAULTS[option];
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("card.option." + option + " is not a number: " + value);
        }
    }

    /**
     * Ends the JVM, and with it the card, with the given status.
     */
    public static void exit(int code) {
        System.exit(code);
    }

    /**
     * @return whether the card has been initialized since the JVM started
     */
    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Records that the card has been initialized.
     */
    public static synchronized void setInitialized() {
        initialized = true;
    }

    /**
     * Writes one byte to the console; the console is flushed at each line end.
     */
    public static void consoleWrite(int ch) {
        System.out.write(ch);
        if (ch == '\n') {
            System.out.flush();
        }
    }
}
