/*
 * Builds one owner password template from a password and a try limit. For service URIs under the
 * holder or user session prefixes that end with /password or /pin, it hands out a new session
 * authenticator. Each authenticator checks a password, a PIN byte range or an HTTP digest response
 * against the shared template while holding its lock. It resets the template after every attempt
 * and records the outcome in its own transient flag. Tries remaining are read from the shared
 * template, so every authenticator from one factory draws on the same try counter.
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
import lorvozo.framework.TransientReference;
import lorvozo.servlet.http.HttpDigestAuthentication;

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class PasswordSessionAuthenticatorFactory implements ServiceFactory {

    private final OwnerBioTemplate ownerPassword;
    
    /**
     * The password bytes use the platform default charset, and both the try limit and the byte
     * length are narrowed to byte.
     */
    public PasswordSessionAuthenticatorFactory(String password, int tryLimit) {
        ownerPassword = BioBuilder.buildBioTemplate((byte)31, (byte)tryLimit);
        byte[] pwdBytes = password.getBytes();
        ownerPassword.init(pwdBytes, (short)0, (byte)pwdBytes.length);
        ownerPassword.doFinal(); //-- Now owner password validation can be done
    }
    
    public Shareable create(final String serviceURI,
                            final Object parameter) throws SecurityException {
        // Both a prefix and a suffix must match, and every other URI gets null. Each call returns
        // a new instance, so its validated state belongs to that caller alone.
        if (serviceURI.startsWith(AuthConstants.HOLDER_SESSION_PREFIX) ||
            serviceURI.startsWith(AuthConstants.USER_SESSION_PREFIX)) {
            if (serviceURI.endsWith("/password") ||
                serviceURI.endsWith("/pin")) {
                return new SessionPasswordAuth();
            }
        }
        return null;
    }
    
    @TransactionType(TransactionTypeValue.SUPPORTS)
    private class SessionPasswordAuth implements
            SharedPasswordAuth, SharedPINAuth, HttpDigestAuthentication {
        
        /**
         * Starts false, so a new authenticator is unvalidated until a check succeeds.
         */
        private final TransientReference<Boolean> validated = new TransientReference<Boolean>(false);

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public boolean check(String password) {
            byte[] pwdBytes = password.getBytes();
            // Converts with the same default charset as the constructor, so the same text matches
            // the stored password.
            return check(pwdBytes, (short)0, (byte)pwdBytes.length);
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public boolean check(String username,
                             String realm,
                             String method,
                             String uri,
                             String nonce,
                             String nc,
                             String cnonce,
                             String qop,
                             String response) {
            // Cleared first, so a failed attempt or a BioException leaves the result false.
            validated.set(false);

            // Locks the shared template so that one caller's check, read and reset don't
            // interleave with another's.
            synchronized (ownerPassword) {
                try {
                    try {
                        // The digest check runs only if the template supports it, but the result
                        // is read from isValidated either way.
                        if (ownerPassword instanceof HttpDigestAuthentication) {
                            ((HttpDigestAuthentication)ownerPassword).check(username, realm, method, uri, nonce, nc, cnonce, qop, response);
                        }
                        validated.set(ownerPassword.isValidated());
                    } finally {
                        // The reset in finally keeps the shared template from staying validated
                        // for the next caller.
                        ownerPassword.reset();
                    }
                } catch (BioException be) {
                }
            }
            
            return validated.get();
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public boolean check(byte[] pin,
                             short offset,
                             byte length) throws ArrayIndexOutOfBoundsException,
                                 NullPointerException {
            validated.set(false);

            synchronized (ownerPassword) {
            	try {
                    // A BioException from the match is swallowed, leaving the result false.
                    ownerPassword.initMatch(pin, offset, length);
                    validated.set(ownerPassword.isValidated());
                } catch (BioException be) {
                } finally {
                    ownerPassword.reset();
                }
            }
            
            return validated.get();
        }

        public byte getTriesRemaining() {
            synchronized (ownerPassword) {
                return ownerPassword.getTriesRemaining();
            }
        }

        public boolean isValidated() {
            // Guards against a null before unboxing the flag.
            return (validated.get() != null) && validated.get();
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public void reset() {
            // Clears only this authenticator's flag; the shared template is reset after each check
            // instead.
            if ((validated.get() != null) && validated.get()) {
                validated.set(false);
            }
        }
    }

    /**
     * @return the ownerPassword
     */
    public OwnerBioTemplate getOwnerPassword() {
        return ownerPassword;
    }
}
