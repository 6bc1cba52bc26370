package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Listener class is used to hold the contents of a &lt;listener&gt;
 * element in web.xml. The optional parts are null when absent.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Listener {
    private Vector<String> descriptions;
    private Vector<String> displayNames;
    private Vector<Icon> icons;
    private String listenerClass;

    public Listener(Vector<String> descriptions, Vector<String> displayNames, Vector<Icon> icons,
            String listenerClass) {
        this.descriptions = descriptions;
        this.displayNames = displayNames;
        this.icons = icons;
        this.listenerClass = listenerClass;
    }

    /**
     * Returns the descriptions of this listener
     */
    public Vector<String> getDescriptions() {
        return descriptions;
    }

    /**
     * Returns the displayNames of this listener
     */
    public Vector<String> getDisplayNames() {
        return displayNames;
    }

    /**
     * Returns the icons of this listener
     */
    public Vector<Icon> getIcons() {
        return icons;
    }

    /**
     * Returns the listenerClass of this listener
     */
    public String getListenerClass() {
        return listenerClass;
    }
}
