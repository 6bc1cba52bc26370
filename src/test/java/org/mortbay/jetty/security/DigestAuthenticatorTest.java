/*
 * Unit checks on DigestAuthenticator's static helpers: reading the fields of an Authorization
 * value, and grading a nonce by its age and origin.
 */
package org.mortbay.jetty.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DigestAuthenticatorTest {

    @Test
    void authorizationFieldsAreReadWithQuotesAndEscapes() {
        // The realm holds a comma and escaped quotes, qop and nc are unquoted, one comma has no
        // space after it, and the method is passed separately.
        DigestAuthenticator.Digest digest = DigestAuthenticator.parse(
                "username=\"bob\", realm=\"a, \\\"b\\\"\",nonce=\"n\", uri=\"/x?y=1\", qop=auth, nc=00000001, "
                        + "cnonce=\"c\", response=\"r\", opaque=\"o\"", "POST");
        assertEquals("POST", digest.method);
        assertEquals("bob", digest.username);
        assertEquals("a, \"b\"", digest.realm);
        assertEquals("n", digest.nonce);
        assertEquals("/x?y=1", digest.uri);
        assertEquals("auth", digest.qop);
        assertEquals("00000001", digest.nc);
        assertEquals("c", digest.cnonce);
        assertEquals("r", digest.response);
    }

    @Test
    void noncesAreFreshStaleOrNotOurs() {
        long now = System.currentTimeMillis();
        String nonce = DigestAuthenticator.newNonce(now);
        // A nonce exactly MAX_NONCE_AGE old is still fresh (1); one millisecond older, or dated in
        // the future, it is stale (0).
        assertEquals(1, DigestAuthenticator.checkNonce(nonce, now + DigestAuthenticator.MAX_NONCE_AGE));
        assertEquals(0, DigestAuthenticator.checkNonce(nonce, now + DigestAuthenticator.MAX_NONCE_AGE + 1));
        assertEquals(0, DigestAuthenticator.checkNonce(nonce, now - 1));
        // Keeps the part from '-' on but changes the hex time before it; the mismatch marks the
        // nonce as not ours (-1).
        String forged = Long.toHexString(now + 1) + nonce.substring(nonce.indexOf('-'));
        assertEquals(-1, DigestAuthenticator.checkNonce(forged, now));
        assertEquals(-1, DigestAuthenticator.checkNonce("x", now));
        assertEquals(-1, DigestAuthenticator.checkNonce(null, now));
    }
}
