/*
 * Offers one biometric or password template, held by the factory, to other applications as a
 * shared authenticator service. A constructor builds the owner template for a bio type and try
 * limit; the constructors that take template bytes also load and finalize the reference data.
 * create hands out the same GlobalBioTemplateAuth for each matching URI, so all clients share one
 * validation state and try counter. That object's methods are synchronized on it and forward to
 * the owner template; match is refused until initMatch has run.
 */
package com.sun.javacard.security;

import javacard.framework.Shareable;

import lorvozo.biometry.BioBuilder;
import lorvozo.biometry.BioException;
import lorvozo.biometry.BioTemplate;
import lorvozo.biometry.OwnerBioTemplate;
import lorvozo.facilities.ServiceFactory;
import lorvozo.framework.SharedBioTemplateAuth;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Register service type:
 * sio:///standard/auth/holder/global/.../(facial-features|voice-print|fingerprint|iris-scan|retina-scan|
 * hand-geometry|signature|keystrokes|lip-movement|thermal-face|thermal-hand|gait-style|body-odor|
 * dna-scan|ear-geometry|finger-geometry|plam-geometry|vein-geometry|password|bio-password)
 *
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class BioGlobalAuthenticatorFactory implements ServiceFactory {

    private final OwnerBioTemplate ownerBioTemplate;
    private final GlobalBioTemplateAuth auth;
    /**
     * initMatch sets this to the shared auth object; while it is null, match throws ILLEGAL_USE.
     */
    private BioTemplate currentMatchSession = null;

    /**
     * Uses bio type 31, the index of "password" in AuthConstants.BIO_ALGO_NAMES, and loads the
     * whole array as the reference template.
     */
    public BioGlobalAuthenticatorFactory(byte[] bioTemplate, int tryLimit) {
	this((byte) 31, tryLimit);
	ownerBioTemplate.init(bioTemplate, (short) 0, (short) bioTemplate.length);
	ownerBioTemplate.doFinal();
    }

    public BioGlobalAuthenticatorFactory(byte bioType, byte[] bioTemplate, int tryLimit) {
	this(bioType, tryLimit);
	ownerBioTemplate.init(bioTemplate, (short) 0, (short) bioTemplate.length);
	ownerBioTemplate.doFinal();
    }

    public BioGlobalAuthenticatorFactory(byte bioType, int tryLimit) {
	// The try limit is narrowed to a byte, so values above 127 wrap: for example, 200 becomes -56.
	ownerBioTemplate = BioBuilder.buildBioTemplate(bioType, (byte) tryLimit);
	auth = new GlobalBioTemplateAuth();
    }

    @Override
    public Shareable create(String serviceURI, Object parameter) throws SecurityException {
	// && binds tighter than ||, so a URI matches when it starts with the global prefix and either
	// ends with "/" plus this type's name or, for type 31 only, ends with "/bio-password". A null
	// name slot gives the suffix "/null", and a type outside 0 to 31 throws
	// ArrayIndexOutOfBoundsException.
	if ((serviceURI.startsWith(AuthConstants.HOLDER_GLOBAL_PREFIX)
		&& (serviceURI.endsWith("/" + AuthConstants.BIO_ALGO_NAMES[ownerBioTemplate.getBioType()])
		|| ownerBioTemplate.getBioType() == 31
		&& serviceURI.endsWith("/" + AuthConstants.BIO_PASSWORD_SCHEME)))) {
	    // Every matching request gets this one object, so all callers share its match state.
	    return auth;
	}
	return null;
    }

    @TransactionType(TransactionTypeValue.SUPPORTS)
    private class GlobalBioTemplateAuth implements SharedBioTemplateAuth {

	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	@Override
	public synchronized short initMatch(byte[] candidate, short offset, short length)
		throws BioException {
	    // With one auth instance per factory, this only records that initMatch has run at least
	    // once; after that, match works for every holder of the object.
	    currentMatchSession = this;
	    return ownerBioTemplate.initMatch(candidate, offset, length);
	}

	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	@Override
	public synchronized short match(byte[] candidate, short offset, short length)
		throws BioException {
	    if (currentMatchSession == this) {
		return ownerBioTemplate.match(candidate, offset, length);
	    } else {
		throw new BioException(BioException.ILLEGAL_USE);
	    }
	}

	@Override
	public synchronized byte getTriesRemaining() {
	    return ownerBioTemplate.getTriesRemaining();
	}

	@Override
	public synchronized boolean isValidated() {
	    return ownerBioTemplate.isValidated();
	}

	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	@Override
	public synchronized void reset() {
	    ownerBioTemplate.reset();
	}

	@Override
	public synchronized boolean isInitialized() {
	    return ownerBioTemplate.isInitialized();
	}

	@Override
	public synchronized byte getBioType() {
	    return ownerBioTemplate.getBioType();
	}

	@Override
	public synchronized short getVersion(byte[] dest, short offset) {
	    return ownerBioTemplate.getVersion(dest, offset);
	}

	@Override
	public synchronized short getPublicTemplateData(short publicOffset, byte[] dest, short destOffset, short length) throws BioException {
	    return ownerBioTemplate.getPublicTemplateData(publicOffset, dest, destOffset, length);
	}

    }

    public OwnerBioTemplate getOwnerBioTemplate() {
	return ownerBioTemplate;
    }
}
