package lorvozo.facilities;

import java.security.BasicPermission;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Task registry permission is a
 * {@link java.security.BasicPermission BasicPermission} to perform additional
 * actions for task registry, such as task registration and unregistration. The
 * name of this permission must be one of:
 * <ul>
 * <li>"<code>*</code>"</li>
 * <li>"<code>task.*</code>"</li>
 * <li>"{@link #NAME_TASK_REGISTER task.register}"</li>
 * <li>"{@link #NAME_TASK_UNREGISTER task.unregister}"</li>
 * </ul>
 * 
 * @ForwardDeclared
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class TaskRegistryPermission extends BasicPermission {
	/**
	 * The {@link TaskRegistry#register register} permission name.
	 */
	public static final String NAME_TASK_REGISTER = "task.register";

	/**
	 * The {@link TaskRegistry#unregister unregister} permission name.
	 */
	public static final String NAME_TASK_UNREGISTER = "task.unregister";

	/**
	 * Private because it is needed only for the name check; "task.*" matches no wider set of names
	 * here.
	 */
	private static final String NAME_TASK_ALL = "task.*";

	/**
	 * Constructs a <code>TaskRegistryPermission</code> with the specified
	 * target name.
	 * 
	 * @param name
	 *            the target name
	 * 
	 * @exception IllegalArgumentException
	 *                if the target name is invalid.
	 */
	public TaskRegistryPermission(String name) {
		// BasicPermission rejects a null name with NullPointerException and an empty name with
		// IllegalArgumentException, before the check below.
		super(name);
		// Only these four exact names pass. "task.*" is accepted, but "task.foo" or "task" is
		// rejected.
		if ((!name.equals("*")) && (!name.equals(NAME_TASK_REGISTER))
				&& (!name.equals(NAME_TASK_UNREGISTER))
				&& (!name.equals(NAME_TASK_ALL))) {
			throw new IllegalArgumentException(
					"TaskRegistryPermission: invalid target name" + " = "
							+ name);
		}
	}
}
