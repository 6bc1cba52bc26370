/*
 * Checks URI through its public results: how a string is split into components, how references
 * resolve against a base, how dot segments are normalized and which strings are refused with
 * IllegalArgumentException. Most assertions compare toString output, so any change in how
 * components are put back together shows up here.
 */
package com.sun.javacard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class URITest {

    @Test
    void anEmptyAuthorityIsKeptThroughResolutionAndNormalization() {
        URI base = new URI("sio:///app/");
        assertEquals("", base.getRawAuthority());
        assertEquals("/app/", base.getRawPath());
        assertEquals("sio:///app/svc", base.resolve("svc").toString());
        // From path "/app/", ".." climbs to the root, and the empty authority still gives "///" in
        // the output.
        assertEquals("sio:///x", base.resolve("../x").toString());
        assertEquals("sio:///app/svc", URI.create("sio:///app/./a/../svc").normalize().toString());
        // With no scheme, the empty segment in "//x" and the final "." are both removed, and the
        // trailing slash is kept.
        assertEquals("///app/x/", URI.create("///app//x/.").normalize().toString());
        assertEquals("file:///app/b", new URI("file", "///app/", null).resolve("b").toString());
        assertNull(URI.create("sio:/app").getRawAuthority());
        assertEquals("sio:/app/svc", URI.create("sio:/app/").resolve("svc").toString());
    }

    @Test
    void referencesResolveAgainstTheBase() {
        // The base carries a query and a fragment, so each reference below shows which of them
        // resolution keeps.
        URI base = URI.create("http://h/a/b?q#f");
        assertEquals("http://h/a/c", base.resolve("c").toString());
        assertEquals("http://h/c", base.resolve("../../c").toString());
        // "?z" keeps the base path and replaces the query; "#g" on the next line keeps both the
        // path and the query.
        assertEquals("http://h/a/b?z", base.resolve("?z").toString());
        assertEquals("http://h/a/b?q#g", base.resolve("#g").toString());
        // A reference that starts with "//" takes only the scheme from the base, and its own path
        // is normalized too.
        assertEquals("http://o/x", base.resolve("//o/./x").toString());
        assertEquals("http://h/y", base.resolve("/y").toString());
        assertEquals("mailto:a@b", base.resolve("mailto:a@b").toString());
        // A base with an authority but an empty path resolves "c" as "/c".
        assertEquals("http://h/c", URI.create("http://h").resolve("c").toString());
    }

    @Test
    void normalizationDropsDotSegmentsButALeadingParentOfARelativePath() {
        // A leading ".." in a relative path cannot be removed, so it stays.
        assertEquals("../a/b", URI.create("../a/./b").normalize().toString());
        // Here "a/.." cancels, and the two remaining ".." segments are kept.
        assertEquals("../../b", URI.create("a/../../../b").normalize().toString());
        // In an absolute path, ".." above the root is dropped.
        assertEquals("/a", URI.create("/../a").normalize().toString());
        assertEquals("/a/?q#f", URI.create("/a/b/..?q#f").normalize().toString());
        URI same = URI.create("/a/b");
        assertSame(same, same.normalize());
    }

    @Test
    void partsAreSplitAndBadStringsRefused() {
        URI uri = URI.create("s://h:1/p?q#f");
        assertEquals("s", uri.getScheme());
        assertEquals("h:1", uri.getRawAuthority());
        assertEquals("/p", uri.getRawPath());
        assertEquals("q", uri.getRawQuery());
        assertEquals("f", uri.getRawFragment());
        assertTrue(uri.isAbsolute());
        assertFalse(uri.isOpaque());
        URI opaque = URI.create("mailto:a@b");
        assertTrue(opaque.isOpaque());
        assertNull(opaque.getRawPath());
        assertSame(opaque, opaque.normalize());
        // With no scheme and "aid" as the authority, the colon later in the path does not start a
        // scheme.
        URI relative = URI.create("//aid/A0/01:x");
        assertNull(relative.getScheme());
        assertEquals("aid", relative.getRawAuthority());
        assertFalse(relative.isAbsolute());

        assertThrows(IllegalArgumentException.class, () -> new URI("a b"));
        assertThrows(IllegalArgumentException.class, () -> new URI("1s:x"));
        assertThrows(IllegalArgumentException.class, () -> new URI(":x"));
        assertThrows(IllegalArgumentException.class, () -> new URI("s:"));
        assertThrows(IllegalArgumentException.class, () -> new URI("/a%2"));
        assertThrows(IllegalArgumentException.class, () -> new URI("/a%zz"));
        assertEquals("/a%2F", new URI("/a%2F").getRawPath());
    }
}
