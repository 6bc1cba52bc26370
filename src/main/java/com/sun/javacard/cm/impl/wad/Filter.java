package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Filter class is used to hold the contents of a &lt;filter&gt; element
 * in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Filter {
    private String filterName;
    private String filterClass;
    private Vector<Param> initParams;

    public Filter(Vector<String> descriptions, Vector<String> displayNames, Vector<Icon> icons,
            String filterName, String filterClass, Vector<Param> initParams) {
        this.filterName = filterName;
        this.filterClass = filterClass;
        this.initParams = initParams;
    }

    /**
     * Returns the filterName of this filter
     */
    public String getFilterName() {
        return filterName;
    }

    /**
     * Returns the filterClass of this filter
     */
    public String getFilterClass() {
        return filterClass;
    }

    /**
     * Returns the initParams of this filter
     */
    public Vector<Param> getInitParams() {
        return initParams;
    }
}
