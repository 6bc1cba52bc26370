/*
 * Looks up a value by key in the two-column table a subclass supplies, with keys in column 0 and
 * values in column 1.
 */
package com.sun.javacard.text.resources;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class ListResourceBundle {
    public abstract Object[][] getContents();

    public Object getObject(String key) throws Exception {
        Object[][] contents = this.getContents();
        for(Object[] content: contents) {
            // The first row whose key's string form matches wins, so a later duplicate key is
            // never returned.
            if(content[0].toString().equals(key)) {
                return content[1];
            }
        }
        throw new Exception("Missing Resource " + key);
    }
}
