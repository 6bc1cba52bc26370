package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The SecurityRole class is used to hold the contents of a
 * &lt;security-role&gt; element in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SecurityRole {
    private Vector<String> descriptions;
    private String roleName;

    public SecurityRole(Vector<String> descriptions, String roleName) {
        this.descriptions = descriptions;
        this.roleName = roleName;
    }

    /**
     * Returns the descriptions of this securityRole
     */
    public Vector<String> getDescriptions() {
        return descriptions;
    }

    /**
     * Returns the roleName of this securityRole
     */
    public String getRoleName() {
        return roleName;
    }
}
