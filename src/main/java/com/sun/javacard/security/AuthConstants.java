/*
 * Holds the service URI prefixes and bio type names that the bio authenticator factories use to
 * decide whether a requested service URI matches their template.
 */
package com.sun.javacard.security;

import com.sun.javacard.impl.NativeMethods;

final class AuthConstants {

    static final String HOLDER_SESSION_PREFIX =
	    "sio:///standard/auth/holder/session";

    static final String USER_SESSION_PREFIX =
	    "sio:///standard/auth/user/session";

    static final String HOLDER_GLOBAL_PREFIX =
	    "sio:///standard/auth/holder/global/";

    /**
     * Indexed by bio type byte: slots 1 to 18 name biometric kinds, slot 31 is "password", and the
     * others are null. The factories append an entry to "/" to test a service URI's suffix.
     */
    static final String[] BIO_ALGO_NAMES = {
	null,
	"facial-features",
	"voice-print",
	"fingerprint",
	"iris-scan",
	"retina-scan",
	"hand-geometry",
	"signature",
	"keystrokes",
	"lip-movement",
	"thermal-face",
	"thermal-hand",
	"gait-style",
	"body-odor",
	"dna-scan",
	"ear-geometry",
	"finger-geometry",
	"plam-geometry",
	"vein-geometry",
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	null,
	"password"
    };

    static final String BIO_PASSWORD_SCHEME = "bio-password";

    static {
	NativeMethods.setGloballyAccessible(BIO_ALGO_NAMES);
    }

    private AuthConstants() {
	// disable
    }

}
