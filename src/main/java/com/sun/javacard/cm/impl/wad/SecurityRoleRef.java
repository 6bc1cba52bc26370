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
    private Vector<String> descriptions;
    private String roleName;
    /**
     * Null when the element has no role-link.
     */
    private String roleLink;

    public SecurityRoleRef(Vector<String> descriptions, String roleName, String roleLink) {
        this.descriptions = descriptions;
        this.roleName = roleName;
        this.roleLink = roleLink;
    }

    /**
     * Returns the descriptions of this securityRoleRef
     */
    public Vector<String> getDescriptions() {
        return descriptions;
    }

    /**
     * Returns the roleName of this securityRoleRef
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * Returns the roleLink of this securityRoleRef
     */
    public String getRoleLink() {
        return roleLink;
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
