package com.sun.javacard.cm.impl.wad;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Listener class is used to hold the contents of a &lt;listener&gt;
 * element in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Listener {
    private String listenerClass;

    public Listener(Vector<String> descriptions, Vector<String> displayNames, Vector<Icon> icons,
            String listenerClass) {
        this.listenerClass = listenerClass;
    }

    /**
     * Returns the listenerClass of this listener
     */
    public String getListenerClass() {
        return listenerClass;
    }
}
