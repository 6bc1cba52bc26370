package com.sun.javacard.cm.impl.jcad;

import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * One &lt;security-role&gt; of javacard.xml: the map from each role name to its category (USER
 * or ON-CARD-CLIENT), held as given, not copied.
 */
@TransactionType(value=TransactionTypeValue.SUPPORTS)
public class SecurityRole {
    private Hashtable<String,String> roleMapping;

    public SecurityRole(Vector<String> descriptions, Hashtable<String,String> roleMapping) {
        this.roleMapping = roleMapping;
    }

    /**
     * Returns the role names of the map, in no particular order.
     */
    public Vector<String> getRoleNames() {
        return new Vector<String>(roleMapping.keySet());
    }

    /**
     * Returns the role name to category map itself.
     */
    public Hashtable<String,String> getRoleMapping() {
        return roleMapping;
    }
}
