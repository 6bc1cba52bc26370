package cardvm;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the card VM's native layer: memory, transient objects and transactions.
 * Transient arrays are ordinary arrays tracked weakly with their event and the context current
 * when they were made, and cleared on the event.
 * A transaction is kept per thread as its depth (0 or 1) and the commit capacity its
 * persistent writes use up; rolling the writes back is the VM's and is not done here.
 * Free memory is the JVM's free heap.
 */
public final class Memory {

    /** The transience values of JCSystem. */
    private static final byte CLEAR_ON_RESET = 1;
    private static final byte CLEAR_ON_DESELECT = 2;

    /** The TransactionException reasons. */
    private static final short IN_PROGRESS = 1;
    private static final short NOT_IN_PROGRESS = 2;
    private static final short BUFFER_FULL = 3;

    /** The bytes a transaction may write to persistent arrays. */
    private static final short MAX_COMMIT_CAPACITY = 4096;

    /** The JCSystem array types. */
    private static final byte ARRAY_TYPE_BOOLEAN = 1;
    private static final byte ARRAY_TYPE_BYTE = 2;
    private static final byte ARRAY_TYPE_SHORT = 3;
    private static final byte ARRAY_TYPE_INT = 4;

    /** Each transient array's event and context. */
    private static final Map<Object, int[]> TRANSIENTS = new WeakHashMap<Object, int[]>();

    /** The commit capacity left in the current thread's transaction, or -1 with none. */
    private static final ThreadLocal<int[]> TRANSACTION = new ThreadLocal<int[]>() {
        protected int[] initialValue() {
            return new int[] { -1 };
        }
    };

    private Memory() {
    }

    /**
     * Clears the transient arrays of an event: CLEAR_ON_DESELECT clears the clear-on-deselect
     * arrays of the current context, CLEAR_ON_RESET every transient array.
     */
    public static void clearTransientObjects(byte eventType) {
        int context = Firewall.getCurrentContext();
        synchronized (TRANSIENTS) {
            for (Map.Entry<Object, int[]> e : TRANSIENTS.entrySet()) {
                if (eventType == CLEAR_ON_RESET || e.getValue()[0] == eventType && e.getValue()[1] == context) {
                    clear(e.getKey());
                }
            }
        }
    }

    private static void clear(Object array) {
        if (array instanceof byte[]) {
            java.util.Arrays.fill((byte[]) array, (byte) 0);
        } else if (array instanceof short[]) {
            java.util.Arrays.fill((short[]) array, (short) 0);
        } else if (array instanceof boolean[]) {
            java.util.Arrays.fill((boolean[]) array, false);
        } else if (array instanceof int[]) {
            java.util.Arrays.fill((int[]) array, 0);
        } else {
            java.util.Arrays.fill((Object[]) array, null);
        }
    }

    public static void beginTransactionNative() throws javacard.framework.TransactionException {
        int[] t = TRANSACTION.get();
        if (t[0] >= 0) {
            javacard.framework.TransactionException.throwIt(IN_PROGRESS);
        }
        t[0] = MAX_COMMIT_CAPACITY;
    }

    public static void commitTransactionNative() throws javacard.framework.TransactionException {
        endTransaction();
    }

    public static void abortTransactionNative() throws javacard.framework.TransactionException {
        endTransaction();
    }

    private static void endTransaction() {
        int[] t = TRANSACTION.get();
        if (t[0] < 0) {
            javacard.framework.TransactionException.throwIt(NOT_IN_PROGRESS);
        }
        t[0] = -1;
    }

    public static byte getTransactionDepthNative() {
        return (byte) (TRANSACTION.get()[0] < 0 ? 0 : 1);
    }

    public static short getUnusedCommitCapacity() {
        int left = TRANSACTION.get()[0];
        return (short) (left < 0 ? MAX_COMMIT_CAPACITY : left);
    }

    public static short getMaxCommitCapacity() {
        return MAX_COMMIT_CAPACITY;
    }

    /**
     * Uses up commit capacity for a write of length bytes to the array, when a transaction is
     * in progress and the array is persistent.
     */
    private static void log(Object array, int length) {
        int[] t = TRANSACTION.get();
        if (t[0] < 0 || isTransient(array) != 0) {
            return;
        }
        if (length > t[0]) {
            javacard.framework.TransactionException.throwIt(BUFFER_FULL);
        }
        t[0] -= length;
    }

    /** The free heap of the JVM in bytes. */
    private static long available() {
        Runtime r = Runtime.getRuntime();
        return r.maxMemory() - (r.totalMemory() - r.freeMemory());
    }

    public static short E2P_Available() {
        return (short) Math.min(available(), Short.MAX_VALUE);
    }

    public static short dtr_Available() {
        return E2P_Available();
    }

    public static short rtr_Available() {
        return E2P_Available();
    }

    /** Stores the free persistent memory as an int: its high short, then its low short. */
    public static void availableEEPROM(short[] array, short offset) {
        int free = (int) Math.min(available(), Integer.MAX_VALUE);
        array[offset] = (short) (free >>> 16);
        array[offset + 1] = (short) free;
    }

    private static <T> T track(T array, byte event) {
        synchronized (TRANSIENTS) {
            TRANSIENTS.put(array, new int[] { event, Firewall.getCurrentContext() });
        }
        return array;
    }

    public static byte[] makeTransientByteArray(short length, byte event) {
        return track(new byte[length], event);
    }

    public static short[] makeTransientShortArray(short length, byte event) {
        return track(new short[length], event);
    }

    public static boolean[] makeTransientBooleanArray(short length, byte event) {
        return track(new boolean[length], event);
    }

    public static Object[] makeTransientObjectArray(short length, byte event) {
        return track(new Object[length], event);
    }

    /** A global array is a clear-on-reset transient array of the JCSystem array type. */
    public static Object createGlobalTransientArray(byte arrayType, short length) {
        Object array;
        switch (arrayType) {
        case ARRAY_TYPE_BOOLEAN:
            array = new boolean[length];
            break;
        case ARRAY_TYPE_BYTE:
            array = new byte[length];
            break;
        case ARRAY_TYPE_SHORT:
            array = new short[length];
            break;
        case ARRAY_TYPE_INT:
            array = new int[length];
            break;
        default:
            array = new Object[length];
        }
        return track(array, CLEAR_ON_RESET);
    }

    public static byte isTransient(Object obj) {
        if (obj == null || !obj.getClass().isArray()) {
            return 0;
        }
        synchronized (TRANSIENTS) {
            int[] tracked = TRANSIENTS.get(obj);
            return tracked == null ? 0 : (byte) tracked[0];
        }
    }

    // Util's array natives. Bounds are checked before anything is written, as the API asks.

    private static void checkBounds(byte[] array, short offset, short length) {
        if (offset < 0 || length < 0 || offset + length > array.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        checkBounds(src, srcOff, length);
        checkBounds(dest, destOff, length);
        log(dest, length);
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        checkBounds(src, srcOff, length);
        checkBounds(dest, destOff, length);
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    public static short arrayFillNonAtomic(byte[] bArray, short bOff, short bLen, byte value) {
        checkBounds(bArray, bOff, bLen);
        java.util.Arrays.fill(bArray, bOff, bOff + bLen, value);
        return (short) (bOff + bLen);
    }

    /** Compares the bytes as signed values: 0 if equal, else -1 or 1 as the first differing src byte is less or greater. */
    public static byte arrayCompare(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        checkBounds(src, srcOff, length);
        checkBounds(dest, destOff, length);
        for (int i = 0; i < length; i++) {
            byte a = src[srcOff + i];
            byte b = dest[destOff + i];
            if (a != b) {
                return (byte) (a < b ? -1 : 1);
            }
        }
        return 0;
    }

    public static short setShort(byte[] bArray, short bOff, short sValue) {
        checkBounds(bArray, bOff, (short) 2);
        log(bArray, 2);
        bArray[bOff] = (byte) (sValue >> 8);
        bArray[bOff + 1] = (byte) sValue;
        return (short) (bOff + 2);
    }
}
