package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The AuthConstraint class is used to hold the contents of an
 * &lt;auth-constraint&gt; element of a security constraint in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class AuthConstraint {
    /**
     * Null when the element names no role.
     */
    private Vector<String> roleNames;

    public AuthConstraint(Vector<String> descriptions, Vector<String> roleNames) {
        this.roleNames = roleNames;
    }

    /**
     * Returns the roleNames of this authConstraint
     */
    public Vector<String> getRoleNames() {
        return roleNames;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if ( roleNames != null ) {
            for ( String rName : roleNames ) {
                sb.append("\t\tRole Name: " + rName + "\n");
            }
        }
        return sb.toString();
    }
}
