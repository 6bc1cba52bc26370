package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Filter class is used to hold the contents of a &lt;filter&gt; element
 * in web.xml. The optional parts are null when absent.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Filter {
    private Vector<String> descriptions;
    private Vector<String> displayNames;
    private Vector<Icon> icons;
    private String filterName;
    private String filterClass;
    private Vector<Param> initParams;

    public Filter(Vector<String> descriptions, Vector<String> displayNames, Vector<Icon> icons,
            String filterName, String filterClass, Vector<Param> initParams) {
        this.descriptions = descriptions;
        this.displayNames = displayNames;
        this.icons = icons;
        this.filterName = filterName;
        this.filterClass = filterClass;
        this.initParams = initParams;
    }

    /**
     * Returns the descriptions of this filter
     */
    public Vector<String> getDescriptions() {
        return descriptions;
    }

    /**
     * Returns the displayNames of this filter
     */
    public Vector<String> getDisplayNames() {
        return displayNames;
    }

    /**
     * Returns the icons of this filter
     */
    public Vector<Icon> getIcons() {
        return icons;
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
