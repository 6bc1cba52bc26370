/*
 * Checks the memory model behind JCSystem: transient arrays report their clearing event and are
 * cleared only by it, and a transaction tracks commit capacity. Clearing is triggered directly
 * through NativeMethods.clearTransientObjects. The transaction is committed in a finally block, so
 * the next test never starts inside an open transaction.
 */
package javacard.framework;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.impl.NativeMethods;

import org.junit.jupiter.api.Test;

class JCSystemMemoryTest {

    @Test
    void transientArraysAreClearedOnTheirEvent() {
        byte[] reset = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);
        Object[] deselect = JCSystem.makeTransientObjectArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
        // A global array reports CLEAR_ON_RESET, so a reset clears it along with the reset array.
        short[] global = (short[]) JCSystem.makeGlobalArray(JCSystem.ARRAY_TYPE_SHORT, (short) 1);
        assertEquals(JCSystem.CLEAR_ON_RESET, JCSystem.isTransient(reset));
        assertEquals(JCSystem.CLEAR_ON_DESELECT, JCSystem.isTransient(deselect));
        assertEquals(JCSystem.CLEAR_ON_RESET, JCSystem.isTransient(global));
        assertEquals(JCSystem.NOT_A_TRANSIENT_OBJECT, JCSystem.isTransient(new byte[2]));

        reset[0] = 5;
        deselect[0] = "x";
        global[0] = 5;
        // A deselect clears only CLEAR_ON_DESELECT arrays, so the reset array keeps its 5. The
        // deselect array is refilled afterwards to show that a reset clears it too.
        NativeMethods.clearTransientObjects(JCSystem.CLEAR_ON_DESELECT);
        assertNull(deselect[0]);
        assertEquals(5, reset[0]);
        deselect[0] = "x";
        NativeMethods.clearTransientObjects(JCSystem.CLEAR_ON_RESET);
        assertNull(deselect[0]);
        assertEquals(0, reset[0]);
        assertEquals(0, global[0]);

        // NOT_A_TRANSIENT_OBJECT is not accepted as the event for a new transient array.
        SystemException e = assertThrows(SystemException.class,
                () -> JCSystem.makeTransientBooleanArray((short) 1, JCSystem.NOT_A_TRANSIENT_OBJECT));
        assertEquals(SystemException.ILLEGAL_VALUE, e.getReason());
    }

    @Test
    void oneTransactionAtATimeUsesUpCommitCapacityOfPersistentWrites() {
        short max = JCSystem.getMaxCommitCapacity();
        assertEquals(0, JCSystem.getTransactionDepth());
        JCSystem.beginTransaction();
        try {
            assertEquals(1, JCSystem.getTransactionDepth());
            assertEquals(1, assertThrows(TransactionException.class, JCSystem::beginTransaction).getReason());
            byte[] persistent = new byte[8];
            byte[] temp = JCSystem.makeTransientByteArray((short) 8, JCSystem.CLEAR_ON_RESET);
            Util.arrayCopy(persistent, (short) 0, temp, (short) 0, (short) 8);
            // Writes into a transient array are not logged, so the capacity is unchanged.
            assertEquals(max, JCSystem.getUnusedCommitCapacity());
            Util.arrayCopy(temp, (short) 0, persistent, (short) 0, (short) 8);
            Util.setShort(persistent, (short) 0, (short) 1);
            // 8 bytes copied into the persistent array plus 2 bytes from setShort make 10 logged
            // bytes.
            assertEquals(max - 10, JCSystem.getUnusedCommitCapacity());
            byte[] big = new byte[max];
            // Copying max bytes when only max - 10 remain overflows the log.
            assertEquals(3, assertThrows(TransactionException.class,
                    () -> Util.arrayCopy(big, (short) 0, big, (short) 0, max)).getReason());
        } finally {
            JCSystem.commitTransaction();
        }
        assertEquals(0, JCSystem.getTransactionDepth());
        // Commit gives back the full capacity. With no transaction open, abort and commit both
        // fail with reason 2.
        assertEquals(max, JCSystem.getUnusedCommitCapacity());
        assertEquals(2, assertThrows(TransactionException.class, JCSystem::abortTransaction).getReason());
        assertEquals(2, assertThrows(TransactionException.class, JCSystem::commitTransaction).getReason());
    }
}
