package lorvozo.framework;

import java.security.BasicPermission;

/**
 * JCRuntimePermission class represents permissions for accessing the JC runtime environment related resources.
 * JCRuntimePermission contains a name (also referred to as a "target name") but
 * no actions list; you either have the named permission or you don't.
 * <p>
 * Valid target names are "*", the credential manager names and the thread names
 * declared in this class, and their wildcard forms "credentialManager.*" and "thread.*".
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class JCRuntimePermission extends BasicPermission {
	
	/**
	 * Name to check setting the credential manager.
	 * 
	 */
	public static final String NAME_CREDENTIAL_MANAGER_SET = "credentialManager.set";
	
	/**
	 * Name to check getting the credential manager.
	 * 
	 */
	public static final String NAME_CREDENTIAL_MANAGER_GET = "credentialManager.get";

	
	/**
	 * JCRuntimePermission name to check for
	 * thread creation.
	 * 
	 */
	public final static String NAME_THREAD_CREATE = "thread.create";

	/**
	 * JCRuntimePermission name to check for
	 * thread modification.
	 * 
	 */
	public final static String NAME_THREAD_MODIFY = "thread.modify";
	
	/** Name for all credential manager related permissions.
	 */
	private static final String NAME_CREDENTIAL_MANAGER_ALL =
		"credentialManager.*";

	/**
	 * Name for all thread related permissions.
	 */
	private static final String NAME_THREAD_ALL =
		"thread.*";

	/**
	 * Creates a new JCRuntimePermission object with the specified name. The
	 * name is the symbolic name of the
	 * JCRuntimePermission, and does not have any actions name.
	 *
	 * @param name
	 *            the name of the JCRuntimePermission.
	 * @throws IllegalArgumentException
	 *            if the name is not a valid target name.
	 *
	 */
	public JCRuntimePermission(String name) {
		super(name);
		
		if (!name.equals("*")
			&& !name.equals(NAME_CREDENTIAL_MANAGER_SET)
			&& !name.equals(NAME_CREDENTIAL_MANAGER_GET)
			&& !name.equals(NAME_THREAD_CREATE) 
			&& !name.equals(NAME_THREAD_MODIFY) 
			&& !name.equals(NAME_CREDENTIAL_MANAGER_ALL) 
			&& !name.equals(NAME_THREAD_ALL)) {
			throw new IllegalArgumentException(
				"JCRuntimePermission: invalid target name = " + name);
		}		
	}	
}
