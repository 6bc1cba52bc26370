/*
 * Checks three path helpers: how canonicalPath resolves "." and ".." segments, how addPaths joins
 * with one separator, and how decodePath handles percent escapes.
 */
package org.mortbay.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class URIUtilTest {

    @Test
    void canonicalPathResolvesDotsAndRefusesToClimbAboveTheRoot() {
        assertEquals("/a/c", URIUtil.canonicalPath("/a/./b/../c"));
        assertEquals("/", URIUtil.canonicalPath("/a/.."));
        assertEquals("/a/", URIUtil.canonicalPath("/a/b/.."));
        // Only a segment that is exactly "." is dropped; ".b" is an ordinary name.
        assertEquals("/a/.b", URIUtil.canonicalPath("/a/.b"));
        assertEquals("/a/WEB-INF/x", URIUtil.canonicalPath("//a//WEB-INF/x"));
        // A ".." that would climb above the root yields null, whether it comes first or after one
        // step down, as in "/a/../../x".
        assertNull(URIUtil.canonicalPath("/../x"));
        assertNull(URIUtil.canonicalPath("/a/../../x"));
    }

    @Test
    void addPathsKeepsOneSlash() {
        assertEquals("/a/b", URIUtil.addPaths("/a/", "/b"));
        assertEquals("/a/b", URIUtil.addPaths("/a", "b"));
        assertEquals("/b", URIUtil.addPaths("", "/b"));
        assertEquals("/a", URIUtil.addPaths("/a", null));
    }

    @Test
    void decodePathReadsUtf8Escapes() {
        assertEquals("/\u00e9 x", URIUtil.decodePath("/%C3%A9%20x"));
        // Malformed escapes are copied through literally rather than rejected.
        assertEquals("/%zz%", URIUtil.decodePath("/%zz%"));
        // A lone 0xA9 is not valid UTF-8, so it decodes to "?".
        assertEquals("/?", URIUtil.decodePath("/%A9"));
    }
}
