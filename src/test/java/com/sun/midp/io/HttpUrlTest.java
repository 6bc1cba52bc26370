/*
 * Checks that HttpUrl splits a scheme plus "//authority/path?query#fragment" into public fields,
 * refuses bad ports, and normalizes the parts back into a URL string.
 */
package com.sun.midp.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HttpUrlTest {

    @Test
    void anAddressSplitsIntoItsParts() {
        HttpUrl url = new HttpUrl("http", "//user@Host:8080/a/b?x=1#top");
        // The authority keeps user info and port, while the host excludes both and keeps its case.
        assertEquals("user@Host:8080", url.authority);
        assertEquals("Host", url.host);
        assertEquals(8080, url.port);
        assertEquals("/a/b", url.path);
        assertEquals("x=1", url.query);
        assertEquals("top", url.fragment);

        HttpUrl server = new HttpUrl("socket", "//:9025");
        // A missing host is null, a missing port is -1, an IPv6 host keeps its brackets, and a "?"
        // with nothing after it gives an empty query rather than null.
        assertNull(server.host);
        assertEquals(9025, server.port);
        assertNull(server.path);
        HttpUrl bare = new HttpUrl("ssl", "//");
        assertNull(bare.host);
        assertEquals(-1, bare.port);
        HttpUrl v6 = new HttpUrl("socket", "//[::1]:5");
        assertEquals("[::1]", v6.host);
        assertEquals(5, v6.port);
        assertEquals("", new HttpUrl("socket", "//h:1?").query);

        assertThrows(IllegalArgumentException.class, () -> new HttpUrl("socket", "//h:x"));
        // A non-numeric port and port 65536, above the 16-bit maximum, are both refused.
        assertThrows(IllegalArgumentException.class, () -> new HttpUrl("socket", "//h:65536"));
    }

    @Test
    void normalizingLowersCaseAndDropsTheDefaultPort() {
        // Scheme and host are lowercased and a port equal to the given default is dropped, while
        // 8443 stays. With true, the empty http path becomes "/", while the socket URL with false
        // gains no path.
        assertEquals("https://host/a?q", new HttpUrl("HTTPS", "//Host:443/a?q").normalize(443, true));
        assertEquals("https://:8443/app", new HttpUrl("https", "//:8443/app").normalize(443, true));
        assertEquals("http://h/", new HttpUrl("http", "//h").normalize(80, true));
        assertEquals("socket://h:1", new HttpUrl("socket", "//h:1").normalize(-1, false));
    }
}
