package lorvozo.facilities;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.URIPermission;

/**
 * This class is for service registry specific permissions. The service name used in this permission
 * must be correct format.
 * The following table summarizes the allowed actions
 * that can be used to create instances of this class:
 * <table border cellpadding="8">
 * <tr>
 * <th>action</th>
 * <th>explanation</th>
 * </tr>
 * <tr>
 * <td>lookup</td>
 * <td>Registrar/Container/Applet may obtain references of Shareable interface</td>
 * </tr>
 * <tr>
 * <td>register</td>
 * <td>Container/Applet may register a service</td>
 * </tr>
 * <tr>
 * <td>unregister</td>
 * <td>Container/Applet may unregister a service</td>
 * </tr>
 * </table>
 * 
 * @ForwardDeclared
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class ServiceRegistryPermission extends URIPermission {
	private String[] possibleActions;
	/**
	 * The "register" action string.
	 */
	public static final String ACTION_REGISTER = "register";
	/**
	 * The "unregister" action string.
	 */
	public static final String ACTION_UNREGISTER = "unregister";
	/**
	 * The "lookup" action string.
	 */
	public static final String ACTION_LOOKUP = "lookup";

	/**
	 * Constructor with target name and actions parameters.
	 * @param serviceURI the target name (service URI) of the permission
	 *
	 * @param actions a comma-separated list of the actions name
	 * (register, unregister and lookup)
	 * @throws NullPointerException if actions is <code>null</code>.
	 * @throws IllegalArgumentException if the action list is empty.
	 *
	 */
	public ServiceRegistryPermission(String serviceURI, String actions){
		// Java requires super() first, so the superclass sees the arguments, including a null
		// actions string, before the check below.
		super("sio", serviceURI, actions);
		if (actions == null)
			throw new NullPointerException();

		String actionList = getActions();
		// Rejects an action list that getActions() reports as empty after the superclass has
		// processed it.
		if (actionList.equals("")) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected String[] getPossibleActions() {
		// Built lazily, once per instance, in the order lookup, register, unregister. The same
		// array is returned on every call.
		if (possibleActions == null) {
			String[] actions =  { 
					ACTION_LOOKUP,
					ACTION_REGISTER,
					ACTION_UNREGISTER  }; 
			possibleActions = actions;
		}
		return possibleActions;
	}
}
