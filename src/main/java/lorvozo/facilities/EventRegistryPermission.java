package lorvozo.facilities;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.URIPermission;

/**
 * A class that extends URIPermission specific to the corresponding resource in
 * the event URI form. This class extends URIPermission class and implements
 * three actions:
 * <ul>
 * <li>register</li>
 * <li>unregister</li>
 * <li>notify</li>
 * </ul>
 * 
 * 
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class EventRegistryPermission extends URIPermission {

    /**
     * Constant for the ACTION_REGISTER action. The action name is "register".
     */
    public static final String ACTION_REGISTER = "register";

    /**
     * Constant for the ACTION_UNREGISTER action. The action name is
     * "unregister".
     */
    public static final String ACTION_UNREGISTER = "unregister";

    /**
     * Constant for the ACTION_NOTIFY action. The action name is "notify".
     */
    public static final String ACTION_NOTIFY = "notify";

    /**
     * The possible actions for this class.
     */
    private String[] possibleActions;

    /**
     * Creates a new <CODE>EventRegistryPermission</CODE> instance with the
     * specified parameters.
     * 
     * @param eventURI
     *            The event URI of this permission
     * @param actions
     *            A comma separated actions list.
     * @throws IllegalArgumentException
     *             -- if the <CODE>actions</CODE> list yields no action
     * @throws NullPointerException
     *             -- if <CODE>actions</CODE> is null
     */
    public EventRegistryPermission(String eventURI, String actions) {
        // The null check must follow the super call, so it is reached only if the superclass
        // accepted null actions.
        super("event", eventURI, actions);
        if(actions == null)
            throw new NullPointerException();
        // An empty parsed action string means none of the given actions was recognized, for
        // example an input of only commas or unknown names.
        if(getActions().equals(""))
            throw new IllegalArgumentException();
    }

    /**
     * Returns the array of possible actions for this permission class.
     * 
     * @return An array of Strings returning all possible actions for this
     *         permission class. Actions are: register, unregister and notify.
     */
    @Override
    protected String[] getPossibleActions() {
        // The array is built once per instance and cached, so every call returns the same array
        // and callers must not modify it.
        if(possibleActions==null){
            possibleActions = new String[3];
            possibleActions[0] = ACTION_NOTIFY;
            possibleActions[1] = ACTION_REGISTER;
            possibleActions[2] = ACTION_UNREGISTER;
        }

        return possibleActions;
    }
}
