package cardvm;

/**
 * Stand-in for the card VM's native layer: memory, transient objects and transactions.
 * TODO(skeleton): filled by its area owner.
 */
public final class Memory {

    private Memory() {
    }

    public static void clearTransientObjects(byte eventType) {
        throw new UnsupportedOperationException("TODO clearTransientObjects");
    }

    public static void beginTransactionNative() throws javacard.framework.TransactionException {
        throw new UnsupportedOperationException("TODO beginTransactionNative");
    }

    public static void commitTransactionNative() throws javacard.framework.TransactionException {
        throw new UnsupportedOperationException("TODO commitTransactionNative");
    }

    public static void abortTransactionNative() throws javacard.framework.TransactionException {
        throw new UnsupportedOperationException("TODO abortTransactionNative");
    }

    public static byte getTransactionDepthNative() {
        throw new UnsupportedOperationException("TODO getTransactionDepthNative");
    }

    public static short E2P_Available() {
        throw new UnsupportedOperationException("TODO E2P_Available");
    }

    public static short dtr_Available() {
        throw new UnsupportedOperationException("TODO dtr_Available");
    }

    public static short rtr_Available() {
        throw new UnsupportedOperationException("TODO rtr_Available");
    }

    public static void availableEEPROM(short[] array, short offset) {
        throw new UnsupportedOperationException("TODO availableEEPROM");
    }

}
