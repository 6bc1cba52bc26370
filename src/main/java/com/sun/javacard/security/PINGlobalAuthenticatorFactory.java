/*
 * Builds one PIN template from the given bytes and try limit, and hands the same auth object to
 * every URI that starts with the holder global prefix and ends in /pin; any other URI gets null.
 * That auth object's methods all synchronize on it and read or change the shared template, so a
 * validated state reached by one caller stays visible to all callers until reset.
 */
package com.sun.javacard.security;

import javacard.framework.Shareable;

import lorvozo.biometry.BioBuilder;
import lorvozo.biometry.BioException;
import lorvozo.biometry.OwnerBioTemplate;
import lorvozo.facilities.ServiceFactory;
import lorvozo.framework.SharedPINAuth;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Register service type:
 * sio:///standard/auth/holder/global/.../pin
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class PINGlobalAuthenticatorFactory implements ServiceFactory {

    private final OwnerBioTemplate ownerPIN;
    private final GlobalPINAuth auth;

    /**
     * The PIN is the first length bytes of pin. tryLimit is narrowed to a byte.
     */
    public PINGlobalAuthenticatorFactory(byte[] pin, byte length, int tryLimit) {
        // The cast keeps only the low byte of tryLimit, so 200 becomes -56 and 300 becomes 44.
        ownerPIN = BioBuilder.buildBioTemplate((byte)31, (byte)tryLimit);
        ownerPIN.init(pin, (short)0, length);
        ownerPIN.doFinal();
        auth = new GlobalPINAuth();
    }

    public Shareable create(String serviceURI, Object parameter) throws SecurityException {
        if (serviceURI.startsWith(AuthConstants.HOLDER_GLOBAL_PREFIX)
                && serviceURI.endsWith("/pin")) {
            // The same instance is returned for each matching request.
            return auth;
        }
        return null;
    }

    @TransactionType(TransactionTypeValue.SUPPORTS)
    private class GlobalPINAuth implements SharedPINAuth {

        /**
         * The outcome stays in the template until reset, so it is seen by every caller.
         */
        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public synchronized boolean check(byte[] pin, short offset, byte length)
                throws ArrayIndexOutOfBoundsException, NullPointerException {
            try {
                // A BioException is dropped here, so check still returns the template's current
                // validated state.
                ownerPIN.initMatch(pin, offset, length);
            } catch (BioException be) {
            }
            return ownerPIN.isValidated();
        }

        public synchronized byte getTriesRemaining() {
            return ownerPIN.getTriesRemaining();
        }

        public synchronized boolean isValidated() {
            return ownerPIN.isValidated();
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public synchronized void reset() {
            ownerPIN.reset();
        }
    }
}
