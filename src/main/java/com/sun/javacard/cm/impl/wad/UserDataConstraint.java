package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The UserDataConstraint class is used to hold the contents of a
 * &lt;user-data-constraint&gt; element of a security constraint in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class UserDataConstraint {
    /**
     * NONE, INTEGRAL or CONFIDENTIAL, in the case the descriptor used.
     */
    private String transportGuarantee;

    public UserDataConstraint(Vector<String> descriptions, String transportGuarantee) {
        this.transportGuarantee = transportGuarantee;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "\t\tTransport Guarantee: " + transportGuarantee + "\n";
    }
}
