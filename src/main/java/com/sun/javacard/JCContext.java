package com.sun.javacard;

import com.sun.javacard.spi.security.ProtectionDomain;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.CredentialManager;

/**
 * A JCContext represents an execution context for a collection of classes associated with a particular Java Card package.
 * <p>
 * This class is used to define an execution context to run Java Card instance initializers, static initializers, and main methods.
 * A JCContext represents, in effect, a mapping of the values stored in the dynamic JavaCard "context" and "security" variables associated with the currently executing instructions.
 *
 * <p>
 * This class is designed to be an implementation specific structure, as
 * these values are implementation dependent.
 * <p>
 *
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public final class JCContext {

	/** The protection domain of this context. */
	private ProtectionDomain protectionDomain;

	/** The default credential manager of this context. */
	private CredentialManager defaultCredentialManager;

	/** The default security requirements of this context. */
	private CredentialManager.SecurityRequirements defaultSecurityRequirements;

	/**
	 * Constructor specifying a protection domain and default credential manager.
	 * The default security requirements are initialized to null.
	 * @param protectionDomain the protection domain of this context
	 * @param credentialManager the credential manager used to authorize/deny resource accesses attempted by any method in this context.
	 */
	public JCContext(ProtectionDomain protectionDomain,
			CredentialManager credentialManager) {
		// The security requirements start as null.
		this(protectionDomain, credentialManager, null);
	}

	/**
	 * Constructor specifying a protection domain, default credential manager, and default security requirements.
	 * @param protectionDomain the protection domain of this context
	 * @param credentialManager the credential manager used to authorize/deny resource accesses attempted by any method in this context.
	 * @param securityRequirements the security requirements applied to all method executions in this context.
	 */
	public JCContext(ProtectionDomain protectionDomain, CredentialManager credentialManager,
			CredentialManager.SecurityRequirements securityRequirements) {
		// No argument is checked, so any of the three may be null.
		this.protectionDomain = protectionDomain;
		defaultCredentialManager = credentialManager;
		defaultSecurityRequirements = securityRequirements;
	}

	/**
	 * Gets the protection domain of this context.
	 *
	 * @return the protection domain of this context
	 */
	public final ProtectionDomain getProtectionDomain() {
		// The getters return the stored references themselves.
		return protectionDomain;
	}

	/**
	 * Gets the credential manager of this context. The credential manager is used to authorize/deny resource accesses attempted by any method in this context.
	 *
	 * @return the credential manager of this context
	 */
	public final CredentialManager getCredentialManager() {
		return defaultCredentialManager;
	}

	/**
	 * Gets the security requirements of this context. The security requirements are applied
	 * to all method executions in this context.
	 *
	 * @return the security requirements of this context
	 */
	public final CredentialManager.SecurityRequirements getSecurityRequirements() {
		return defaultSecurityRequirements;
	}

	/**
	 * Reinitializes the protection domain, credential manager and security requirements of this context.
	 *
	 * @param protectionDomain the protection domain of this context
	 * @param credentialManager the credential manager used to authorize/deny resource accesses attempted by any method in this context.
	 * @param securityRequirements the security requirements applied to all method executions in this context.
	 */
	public final void reInitialize(ProtectionDomain protectionDomain,
			CredentialManager credentialManager, CredentialManager.SecurityRequirements securityRequirements) {

		// All three values are replaced together; nothing from the earlier state is kept.
		this.protectionDomain = protectionDomain;
		defaultCredentialManager = credentialManager;
		defaultSecurityRequirements = securityRequirements;
	}
}
