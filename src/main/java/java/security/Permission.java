package java.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Base class for permissions.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public abstract class Permission {

    /**
     * This field holds permission's name.
     */
    private String name;

    /**
     * Constructor
     * 
     * @param name
     *            permission's name
     */
    public Permission(String name) {
	// Stored as given; a null name is accepted and prints as "null" in toString.
	this.name = name;
    }

    /**
     * Used to check if received permission object applies to this permission
     * object.
     * 
     * @param permission
     *            object representing the requested permission.
     * 
     * @return <code>true</code> if this Permission object applies to received
     *         permission
     */
    public abstract boolean implies(Permission permission);

    /**
     * checks if two permission objects are equal.
     * 
     * @param obj
     *            Java object
     * 
     * @return <code>true</code> if this Permission object equals received
     *         permission
     */
    public abstract boolean equals(Object obj);

    /**
     * Returns hash code of this object.
     * 
     * @return Hash code of this object
     */
    public abstract int hashCode();

    /**
     * returns name of this permission instance.
     * 
     * @return name of permission
     */
    public final String getName() {
	return name;
    }

    /**
     * return canonical string representation of allowed actions for this
     * permission instance.
     * 
     * @return Actions for this Permission
     */
    public abstract String getActions();

    /**
     * Returns string representation of this permission instance.
     * 
     * @return String representation of this permission instance
     */
    public String toString() {
	// Null or empty actions are left out, so name "x" with actions "read" gives "(<class> x
	// read)", and with no actions "(<class> x)".
	String actions = getActions();
	if (actions == null || actions.length() == 0) {
	    return "(" + getClass().getName() + " " + name + ")";
	}

	return "(" + getClass().getName() + " " + name + " " + actions + ")";
    }
}
