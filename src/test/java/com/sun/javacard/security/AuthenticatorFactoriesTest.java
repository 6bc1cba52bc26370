/*
 * Starts the test card once, then reads each "authenticator.N.*" entry from its configuration and
 * looks up that entry's authenticator in the service registry by its configured uri. The tests
 * check that session authenticators keep their own validation state but share a try counter, that
 * global ones are one shared object, and that passwords also accept HTTP digest responses. They
 * also check that bio templates match when they lie at an offset in a larger buffer, and that each
 * factory refuses URIs of another scope or kind.
 */
package com.sun.javacard.security;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.jcre.JCRuntime;

import java.security.MessageDigest;
import java.util.Arrays;

import javacard.framework.Shareable;

import lorvozo.facilities.ServiceRegistry;
import lorvozo.framework.Authenticator;
import lorvozo.framework.SharedBioTemplateAuth;
import lorvozo.framework.SharedPINAuth;
import lorvozo.framework.SharedPasswordAuth;
import lorvozo.servlet.http.HttpDigestAuthentication;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testdata.TestCard;

/**
 * The authenticators Card registers from the configuration's authenticator.N entries, looked up
 * as an application looks them up.
 */
class AuthenticatorFactoriesTest {

    @BeforeAll
    static void startTheCard() throws Exception {
        TestCard.start(TestCard.storage(), TestCard.freePort(), 1, 0);
    }

    private static String config(int entry, String key) {
        // Returns null when the entry has no such key.
        return JCRuntime.getConfigProperty("authenticator." + entry + "." + key, null);
    }

    private static Shareable lookup(int entry) {
        return ServiceRegistry.getServiceRegistry().lookup(config(entry, "uri"));
    }

    private static boolean check(SharedPINAuth auth, String pin) {
        // The PIN is passed as its default-charset bytes from offset 0, with the length narrowed
        // to a byte as check expects.
        byte[] bytes = pin.getBytes();
        return auth.check(bytes, (short) 0, (byte) bytes.length);
    }

    /**
     * Returns the MD5 digest as lowercase two-digit hex, the form HTTP digest responses are built
     * from.
     */
    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    @Test
    void aSessionPinIsCheckedCountedDownBlockedAndReset() {
        String pin = config(0, "pin");
        int tryLimit = Integer.parseInt(config(0, "trylimit"));
        SharedPINAuth auth = (SharedPINAuth) lookup(0);
        // Each lookup of a session entry gives its own object: validation on one is not seen by
        // the other, yet both show the same tries remaining.
        SharedPINAuth otherSession = (SharedPINAuth) lookup(0);

        assertTrue(check(auth, pin));
        assertTrue(auth.isValidated());
        assertFalse(otherSession.isValidated());
        auth.reset();
        assertFalse(auth.isValidated());

        // Appending "0" makes the PIN wrong, so one try is used on both session objects.
        assertFalse(check(auth, pin + "0"));
        assertEquals(tryLimit - 1, auth.getTriesRemaining());
        assertEquals(tryLimit - 1, otherSession.getTriesRemaining());
        assertTrue(check(otherSession, pin));
        // A correct PIN through the other session restores the full try count for both.
        assertEquals(tryLimit, auth.getTriesRemaining());

        // tryLimit wrong attempts bring the count to 0, after which even the correct PIN fails and
        // nothing is validated.
        for (int i = 0; i < tryLimit; i++) {
            assertFalse(check(auth, "0"));
        }
        assertEquals(0, auth.getTriesRemaining());
        assertFalse(check(auth, pin));
        assertFalse(auth.isValidated());
    }

    @Test
    void aGlobalPasswordIsSharedByEveryCallerAndChecksDigests() throws Exception {
        String password = config(4, "password");
        SharedPasswordAuth auth = (SharedPasswordAuth) lookup(4);
        // A global entry returns the same object to every lookup, so a successful check is visible
        // through any lookup.
        assertSame(auth, lookup(4));
        assertTrue(auth.check(password));
        assertTrue(((Authenticator) lookup(4)).isValidated());
        auth.reset();
        assertFalse(auth.isValidated());

        // HA1 is MD5 of "user:realm:password" and HA2 is MD5 of "method:uri". With qop the
        // expected response is MD5 of "HA1:nonce:nc:cnonce:qop:HA2"; without qop it is MD5 of
        // "HA1:nonce:HA2".
        String ha1 = md5("jcuser:JCRealm:" + password);
        String ha2 = md5("GET:/app/index");
        HttpDigestAuthentication digest = (HttpDigestAuthentication) auth;
        assertTrue(digest.check("jcuser", "JCRealm", "GET", "/app/index", "n0nce", "00000001", "c0nce", "auth",
                md5(ha1 + ":n0nce:00000001:c0nce:auth:" + ha2)));
        assertTrue(auth.isValidated());
        assertTrue(digest.check("jcuser", "JCRealm", "GET", "/app/index", "n0nce", null, null, null,
                md5(ha1 + ":n0nce:" + ha2)));
        // The response was computed for "/app/index", so the request URI "/app/other" fails, and
        // the failure also clears the earlier validation.
        assertFalse(digest.check("jcuser", "JCRealm", "GET", "/app/other", "n0nce", null, null, null,
                md5(ha1 + ":n0nce:" + ha2)));
        assertFalse(auth.isValidated());
    }

    @Test
    void aLongBioPasswordIsEnrolledAndMatchedWhereTheCandidateLies() {
        // A 200-byte template is copied to offset 5 of a 210-byte buffer, and matching is asked
        // for exactly that span.
        byte[] template = new byte[200];
        Arrays.fill(template, (byte) 'p');
        byte[] buffer = new byte[210];
        System.arraycopy(template, 0, buffer, 5, template.length);
        SharedBioTemplateAuth session = (SharedBioTemplateAuth) new BioSessionAuthenticatorFactory((byte) 31, template, 3)
                .create("sio:///standard/auth/holder/session/bio-password", null);
        // The test treats a score of at least 16384 as a match, for both the first and a repeated
        // match.
        assertTrue(session.initMatch(buffer, (short) 5, (short) 200) >= 16384);
        assertTrue(session.match(buffer, (short) 5, (short) 200) >= 16384);
        SharedBioTemplateAuth global = (SharedBioTemplateAuth) new BioGlobalAuthenticatorFactory((byte) 31, template, 3)
                .create("sio:///standard/auth/holder/global/bio-password", null);
        assertTrue(global.initMatch(buffer, (short) 5, (short) 200) >= 16384);
    }

    @Test
    void eachConfiguredKindGivesItsAuthenticatorForItsOwnScopeOnly() {
        assertTrue(lookup(1) instanceof SharedPINAuth);
        assertSame(lookup(1), lookup(1));
        // A PIN with a digest is served by a password authenticator.
        assertTrue(lookup(2) instanceof SharedPasswordAuth && lookup(2) instanceof SharedPINAuth);
        SharedPasswordAuth session = (SharedPasswordAuth) lookup(3);
        // The session password checks, but a fresh lookup is a different object and shows no
        // validation.
        assertTrue(session.check(config(3, "password")));
        assertFalse(((Authenticator) lookup(3)).isValidated());
        SharedBioTemplateAuth bio = (SharedBioTemplateAuth) lookup(5);
        byte[] template = config(5, "password").getBytes();
        // The configured password bytes serve as the template; a match validates the
        // authenticator, and reset then clears it.
        assertTrue(bio.initMatch(template, (short) 0, (short) template.length) >= 16384);
        assertTrue(bio.isValidated());
        bio.reset();
        assertTrue(lookup(6) instanceof SharedBioTemplateAuth);

        byte[] pin = { 1, 2, 3, 4 };
        // Each factory returns null for a URI of the other scope or of another kind: the session
        // PIN factory for a global URI, the global one for a session URI, the password factory for
        // a fingerprint URI.
        assertNull(new PINSessionAuthenticatorFactory(pin, (byte) 4, 3)
                .create("sio:///standard/auth/holder/global/pin", null));
        assertNull(new PINGlobalAuthenticatorFactory(pin, (byte) 4, 3)
                .create("sio:///standard/auth/holder/session/pin", null));
        assertNull(new PasswordGlobalAuthenticatorFactory("pw", 3)
                .create("sio:///standard/auth/holder/global/fingerprint", null));
    }
}
