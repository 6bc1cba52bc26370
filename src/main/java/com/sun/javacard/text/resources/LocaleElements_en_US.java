package com.sun.javacard.text.resources;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The locale elements of English in the United States: nothing on the card reads one yet.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LocaleElements_en_US extends ListResourceBundle {

    public Object[][] getContents() {
        return new Object[0][];
    }
}
