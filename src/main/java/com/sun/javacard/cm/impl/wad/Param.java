package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Param class is used to hold the contents of a &lt;context-param&gt; or
 * &lt;init-param&gt; element in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Param {
    private String paramName;
    private String paramValue;

    public Param(Vector<String> descriptions, String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    /**
     * Returns the paramName of this param
     */
    public String getParamName() {
        return paramName;
    }

    /**
     * Returns the paramValue of this param
     */
    public String getParamValue() {
        return paramValue;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if ( paramName != null ) {
            sb.append("\t\tParam Name: " + paramName + "\n");
        }
        if ( paramValue != null ) {
            sb.append("\t\tParam Value: " + paramValue + "\n");
        }
        return sb.toString();
    }
}
