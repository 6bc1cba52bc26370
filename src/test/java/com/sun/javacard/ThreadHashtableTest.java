/*
 * Checks that ThreadHashtable keeps one value per thread. A value set on the test thread is not
 * seen from a second thread, and setting null removes the caller's value.
 */
package com.sun.javacard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThreadHashtableTest {

    @Test
    void eachThreadSeesItsOwnValueAndNullClearsIt() throws Exception {
        final ThreadHashtable<String> table = new ThreadHashtable<String>();
        table.set("main");
        final String[] seen = new String[1];
        Thread other = new Thread(new Runnable() {
            public void run() {
                seen[0] = table.get();
            }
        });
        other.start();
        // join makes the other thread's write to seen[0] complete and visible before the assertion
        // reads it.
        other.join();
        assertNull(seen[0]);
        assertEquals("main", table.get());
        table.set(null);
        assertNull(table.get());
    }
}
