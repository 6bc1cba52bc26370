package com.sun.javacard.security;

import javacard.framework.Shareable;

import lorvozo.biometry.BioBuilder;
import lorvozo.biometry.BioException;
import lorvozo.biometry.OwnerBioTemplate;
import lorvozo.facilities.ServiceFactory;
import lorvozo.framework.SharedPINAuth;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.framework.TransientReference;

/**
 * Register service type:
 * sio:///standard/auth/(holder|user)/session.../pin
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class PINSessionAuthenticatorFactory implements ServiceFactory {

    /**
     * Every SessionPINAuth matches against this one template, so the try counter is shared while
     * each auth object keeps its own validated flag.
     */
    private final OwnerBioTemplate ownerPIN;

    /**
     * The PIN is the first length bytes of pin. tryLimit is narrowed to a byte.
     */
    public PINSessionAuthenticatorFactory(byte[] pin, byte length, int tryLimit) {
        ownerPIN = BioBuilder.buildBioTemplate((byte)31, (byte)tryLimit);
        ownerPIN.init(pin, (short)0, length);
        ownerPIN.doFinal();
    }

    public Shareable create(String serviceURI, Object parameter) throws SecurityException {
        // Holder or user session URIs ending in /pin get a new auth object; any other URI gets
        // null.
        if ((serviceURI.startsWith(AuthConstants.HOLDER_SESSION_PREFIX)
                || serviceURI.startsWith(AuthConstants.USER_SESSION_PREFIX))
                && serviceURI.endsWith("/pin")) {
            return new SessionPINAuth();
        }
        return null;
    }

    @TransactionType(TransactionTypeValue.SUPPORTS)
    private class SessionPINAuth implements SharedPINAuth {

        private final TransientReference<Boolean> validated = new TransientReference<Boolean>(false);

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public boolean check(byte[] pin, short offset, byte length)
                throws ArrayIndexOutOfBoundsException, NullPointerException {
            validated.set(false);

            // The shared template is read and reset under its lock, so it never stays validated
            // between calls; only this object's flag keeps the outcome.
            synchronized (ownerPIN) {
                try {
                    ownerPIN.initMatch(pin, offset, length);
                    validated.set(ownerPIN.isValidated());
                } catch (BioException be) {
                } finally {
                    ownerPIN.reset();
                }
            }
            return validated.get();
        }

        public byte getTriesRemaining() {
            synchronized (ownerPIN) {
                return ownerPIN.getTriesRemaining();
            }
        }

        public boolean isValidated() {
            return (validated.get() != null) && validated.get();
        }

        @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
        public void reset() {
            if ((validated.get() != null) && validated.get()) {
                validated.set(false);
            }
        }
    }
}
