package lorvozo.framework;

import com.sun.javacard.URI;

import lorvozo.security.URIPermission;

/**
 * ContextPermission is intended for use by access
 * control infrastructure to control the context switch operations.
 *
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class ContextPermission extends URIPermission {
	
	/**
	 * The context switch action string.
	 */
	public static final String ACTION_SWITCH = "switch";
	
	/**
	 * The object ownership transfer action string.
	 */
	public static final String ACTION_TRANSFER = "transfer";
	
	private String []possibleActions;
	
	/**
	 * Constructs a ContextPermission with the specified URI and 
	 * actions.
	 * @param uri the granted permission URI
	 * @param actions the granted permission privilege
	 * @throws IllegalArgumentException - if the URI scheme is not empty, "sio" or "pd",
	 * 		or the resulting actions are empty. 
	 * @throws NullPointerException - if actions are null.
	 */
	public ContextPermission(String uri, String actions){
		super(null, uri, actions);
		if (actions == null)
			throw new NullPointerException();
		if(getActions().equals("")){
			throw new IllegalArgumentException();
		}			
		URI uriObj = URI.create(uri);
		String scheme = uriObj.getScheme();
		if (scheme != null && !(scheme.equals("") || scheme.equals("sio") ||
			scheme.equals("pd"))){
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	protected String[] getPossibleActions() {
		if (possibleActions == null){
			possibleActions = new String[]{ACTION_SWITCH, ACTION_TRANSFER};
		}
		return possibleActions;
	}
	
}
