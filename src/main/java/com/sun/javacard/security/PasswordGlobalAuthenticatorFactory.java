/*
 * Enrolls one password template when built and hands the same auth object to every caller whose
 * service URI has the holder-global prefix and ends in "/password" or "/pin". That object forwards
 * string, byte-array and HTTP digest checks to the template. All checks therefore share one try
 * counter and one validated flag, which reset clears.
 */
package com.sun.javacard.security;

import javacard.framework.Shareable;

import lorvozo.biometry.BioBuilder;
import lorvozo.biometry.BioException;
import lorvozo.biometry.OwnerBioTemplate;
import lorvozo.facilities.ServiceFactory;
import lorvozo.framework.SharedPINAuth;
import lorvozo.framework.SharedPasswordAuth;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.servlet.http.HttpDigestAuthentication;

/**
 * Register service type:
 * sio:///standard/auth/holder/global/.../(password|pin)
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class PasswordGlobalAuthenticatorFactory implements ServiceFactory {

    /**
     * There is a single template and a single auth object for every caller, so the try counter and
     * validation state are global.
     */
    private final OwnerBioTemplate ownerPassword;
    private final GlobalPasswordAuth auth;

    /**
     * tryLimit is narrowed to a byte, and the password bytes, in the platform default charset,
     * are enrolled at once.
     */
    public PasswordGlobalAuthenticatorFactory(String password, int tryLimit) {
        // BioBuilder accepts only type 31, the password type; tryLimit is cut to its low byte, so
        // 300 becomes 44.
        ownerPassword = BioBuilder.buildBioTemplate((byte)31, (byte)tryLimit);
        byte[] pwdBytes = password.getBytes();
        ownerPassword.init(pwdBytes, (short)0, (byte)pwdBytes.length);
        // doFinal moves the bytes from init into the password and sets the tries to the limit;
        // without it every match throws NO_TEMPLATES_ENROLLED.
        ownerPassword.doFinal();
        auth = new GlobalPasswordAuth();
    }

    public Shareable create(String serviceURI, Object parameter) throws SecurityException {
        if (serviceURI.startsWith(AuthConstants.HOLDER_GLOBAL_PREFIX)
                && (serviceURI.endsWith("/password") || serviceURI.endsWith("/pin"))) {
            // The one instance is returned for both the password and pin forms, so a failed PIN
            // check uses up a password try too.
            return auth;
        }
        return null;
    }

    @TransactionType(TransactionTypeValue.SUPPORTS)
    private class GlobalPasswordAuth implements
            SharedPasswordAuth, SharedPINAuth, HttpDigestAuthentication {

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public boolean check(String password) {
            byte[] pwdBytes = password.getBytes();
            // Routes through the byte-array check, so string checks count against the same tries.
            return check(pwdBytes, (short)0, (byte)pwdBytes.length);
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public synchronized boolean check(String username,
                                          String realm,
                                          String method,
                                          String uri,
                                          String nonce,
                                          String nc,
                                          String cnonce,
                                          String qop,
                                          String response) {
            try {
                // The template's boolean result is ignored; the returned value is the validated
                // flag the template set when it recorded the attempt.
                if (ownerPassword instanceof HttpDigestAuthentication) {
                    ((HttpDigestAuthentication)ownerPassword).check(username, realm, method, uri, nonce, nc, cnonce, qop, response);
                }
            } catch (BioException be) {
            }
            return ownerPassword.isValidated();
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public synchronized boolean check(byte[] pin,
                                          short offset,
                                          byte length) throws ArrayIndexOutOfBoundsException,
                                              NullPointerException {
            try {
                // The score is ignored: the template sets validated to the match outcome. Once no
                // tries remain, it sets validated to false even for the right password.
                ownerPassword.initMatch(pin, offset, length);
            } catch (BioException be) {
            }
            return ownerPassword.isValidated();
        }

        public synchronized byte getTriesRemaining() {
            return ownerPassword.getTriesRemaining();
        }

        public synchronized boolean isValidated() {
            return ownerPassword.isValidated();
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public synchronized void reset() {
            // Clears only the validated flag; the try counter is left as it is.
            ownerPassword.reset();
        }
    }
}
