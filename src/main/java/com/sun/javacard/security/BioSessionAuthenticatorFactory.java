/*
 * Serves one biometric or password template, held by the factory, as session authenticators for
 * holder or user session URIs. create returns a new SessionBioTemplateAuth for each request, and
 * each one keeps its own transient validated flag. Matching runs on the shared owner template
 * while locked on it. It copies the template's validation result into the session's flag and then
 * resets the template, so one session's success does not stay visible to the others. match is
 * allowed only for the session that most recently called initMatch.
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
import lorvozo.framework.TransientReference;

/**
 * Register service type:
 * sio:///standard/auth/(holder|user)/session.../(facial-features|voice-print|fingerprint|iris-scan|retina-scan|
 * hand-geometry|signature|keystrokes|lip-movement|thermal-face|thermal-hand|gait-style|body-odor|
 * dna-scan|ear-geometry|finger-geometry|plam-geometry|vein-geometry|password|bio-password)
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class BioSessionAuthenticatorFactory implements ServiceFactory {

    private final OwnerBioTemplate ownerBioTemplate;
    /**
     * Shared by every session this factory creates; it holds the session that last called
     * initMatch, and match from any other session throws ILLEGAL_USE.
     */
    private BioTemplate currentMatchSession = null;

    public BioSessionAuthenticatorFactory(byte bioType, byte[] bioTemplate, int tryLimit) {
	this(bioType, tryLimit);
	ownerBioTemplate.init(bioTemplate, (short) 0, (short) bioTemplate.length);
	ownerBioTemplate.doFinal();
    }

    /**
     * Uses bio type 31, whose BIO_ALGO_NAMES entry is "password", then loads the whole array as
     * the reference template.
     */
    public BioSessionAuthenticatorFactory(byte[] bioTemplate, int tryLimit) {
	this((byte) 31, tryLimit);
	ownerBioTemplate.init(bioTemplate, (short) 0, (short) bioTemplate.length);
	ownerBioTemplate.doFinal();
    }

    public BioSessionAuthenticatorFactory(byte bioType, int tryLimit) {
	this.ownerBioTemplate = BioBuilder.buildBioTemplate(bioType, (byte) tryLimit);
    }

    @Override
    public Shareable create(String serviceURI, Object parameter) throws SecurityException {
	// Accepts either session prefix; the suffix test matches "/" plus this type's name, or
	// "/bio-password" when the type is 31.
	if ((serviceURI.startsWith(AuthConstants.HOLDER_SESSION_PREFIX) || serviceURI.startsWith(AuthConstants.USER_SESSION_PREFIX))
		&& (serviceURI.endsWith("/" + AuthConstants.BIO_ALGO_NAMES[ownerBioTemplate.getBioType()])
		|| ownerBioTemplate.getBioType() == 31
		&& serviceURI.endsWith("/" + AuthConstants.BIO_PASSWORD_SCHEME))) {
	    // A fresh object per request, so each session keeps its own validated flag.
	    return new SessionBioTemplateAuth();
	}
	return null;
    }

    @TransactionType(TransactionTypeValue.SUPPORTS)
    private class SessionBioTemplateAuth implements SharedBioTemplateAuth {

	/**
	 * Per-session result of the last match attempt; isValidated reads a null held value as false.
	 */
	private final TransientReference<Boolean> validated = new TransientReference<Boolean>(false);

	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	@Override
	public short initMatch(byte[] candidate, short offset, short length) {
	    // Cleared before matching, so a failed or throwing attempt leaves the session unvalidated.
	    validated.set(false);
	    // Locking the shared template stops one session's match, its read of isValidated and the
	    // reset from interleaving with another session's.
	    synchronized (ownerBioTemplate) {
		currentMatchSession = this;
		try {
		    short result = ownerBioTemplate.initMatch(candidate, offset, length);
		    validated.set(ownerBioTemplate.isValidated());
		    return result;
		} finally {
		    // Resetting in finally returns the shared template to its unvalidated state even when
		    // matching throws, so validation survives only in this session's flag.
		    ownerBioTemplate.reset();
		}
	    }
	}

	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	@Override
	public short match(byte[] candidate, short offset, short length) {
	    validated.set(false);
	    synchronized (ownerBioTemplate) {
		// Fails if another session has called initMatch since this one did; the attempt goes
		// through the template's initMatch, then copies the result and resets, as initMatch does.
		if (currentMatchSession == this) {
		    try {
			short result = ownerBioTemplate.initMatch(candidate, offset, length);
			validated.set(ownerBioTemplate.isValidated());
			return result;
		    } finally {
			ownerBioTemplate.reset();
		    }

		} else {
		    throw new BioException(BioException.ILLEGAL_USE);
		}
	    }
	}

	@Override
	public byte getTriesRemaining() {
	    synchronized (ownerBioTemplate) {
		return ownerBioTemplate.getTriesRemaining();
	    }
	}

	@Override
	public boolean isValidated() {
	    return validated.get() != null && validated.get();
	}

	@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
	@Override
	public void reset() {
	    // Clears only this session's flag; the shared template was already reset after the last
	    // attempt.
	    if (validated.get() != null && validated.get()) {
		validated.set(false);
	    }
	}

	@Override
	public boolean isInitialized() {
	    synchronized (ownerBioTemplate) {
		return ownerBioTemplate.isInitialized();
	    }
	}

	@Override
	public byte getBioType() {
	    synchronized (ownerBioTemplate) {
		return ownerBioTemplate.getBioType();
	    }
	}

	@Override
	public short getVersion(byte[] dest, short offset) {
	    synchronized (ownerBioTemplate) {
		return ownerBioTemplate.getVersion(dest, offset);
	    }
	}

	@Override
	public short getPublicTemplateData(short publicOffset, byte[] dest, short destOffset, short length) throws BioException {
	    synchronized (ownerBioTemplate) {
		return ownerBioTemplate.getPublicTemplateData(publicOffset, dest, destOffset, length);
	    }
	}

    }

    public OwnerBioTemplate getOwnerBioTemplate() {
	return ownerBioTemplate;
    }
}
