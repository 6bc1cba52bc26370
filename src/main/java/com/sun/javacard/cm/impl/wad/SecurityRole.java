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
    private String roleName;

    public SecurityRole(Vector<String> descriptions, String roleName) {
        this.roleName = roleName;
    }

    /**
     * Returns the roleName of this securityRole
     */
    public String getRoleName() {
        return roleName;
    }
}
