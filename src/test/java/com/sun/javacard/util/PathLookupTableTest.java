/*
 * Checks how PathLookupTable stores resources under an owner key and matches URIs against them. A
 * key ending in "*" matches any longer URI that starts with its prefix, and other keys match only
 * themselves. Removal works by owner, by URI or by a pair of both, and the table can report
 * whether an owner holds a standard URI.
 */
package com.sun.javacard.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PathLookupTableTest {

    /**
     * Collects into a set, so order and duplicates from lookup do not matter here.
     */
    private static Set<String> resources(Enumeration<PathLookupTable<String>.Entry> entries) {
        Set<String> found = new HashSet<String>();
        while (entries.hasMoreElements()) {
            found.add(entries.nextElement().getResource());
        }
        return found;
    }

    private static Set<String> set(String... values) {
        Set<String> s = new HashSet<String>();
        for (String v : values) {
            s.add(v);
        }
        return s;
    }

    @Test
    void aStarKeyMatchesLongerUrisWithItsPrefixAndOtherKeysMatchExactly() {
        PathLookupTable<String> table = new PathLookupTable<String>();
        table.insert("///a", "sio:///a/*", "star", null);
        table.insert("///a", "sio:///a/x", "exact", null);
        // A second identical insert is kept once, as the count of "exact" then shows.
        table.insert("///a", "sio:///a/x", "exact", null);
        table.insert("///b", "sio:///standard/s", "standard", null);

        assertEquals(set("star", "exact"), resources(table.lookup("sio:///a/x")));
        assertEquals(1, countElements(table, "exact"));
        assertEquals(set("star"), resources(table.lookup("sio:///a/y/z")));
        assertEquals(set(), resources(table.lookup("sio:///a/")));
        assertEquals(set("star"), resources(table.lookup("sio:///a/x/")));

        assertTrue(table.containsStandardURI("///b"));
        assertFalse(table.containsStandardURI("///a"));
        table.remove("///a", null, "sio:///none");
        table.clear("sio:///a/x");
        assertEquals(set("star"), resources(table.lookup("sio:///a/x")));
        table.deleteEntries("///a");
        assertEquals(set(), resources(table.lookup("sio:///a/y")));
        assertEquals(1, countElements(table, "standard"));
    }

    private static int countElements(PathLookupTable<String> table, String resource) {
        int n = 0;
        for (Enumeration<String> e = table.elements(); e.hasMoreElements();) {
            if (e.nextElement().equals(resource)) {
                n++;
            }
        }
        return n;
    }
}
