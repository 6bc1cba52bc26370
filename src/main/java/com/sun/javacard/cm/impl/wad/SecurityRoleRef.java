package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The SecurityRoleRef class is used to hold the contents of a
 * &lt;security-role-ref&gt; element of a servlet in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SecurityRoleRef {
    private String roleName;
    /**
     * Null when the element has no role-link.
     */
    private String roleLink;

    public SecurityRoleRef(Vector<String> descriptions, String roleName, String roleLink) {
        this.roleName = roleName;
        this.roleLink = roleLink;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if ( roleName != null ) {
            sb.append("\t\tRole Name: " + roleName + "\n");
        }
        if ( roleLink != null ) {
            sb.append("\t\tRole Link: " + roleLink + "\n");
        }
        return sb.toString();
    }
}
