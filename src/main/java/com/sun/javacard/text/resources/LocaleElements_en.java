package com.sun.javacard.text.resources;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The locale elements of English, with no country: nothing on the card reads one yet.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LocaleElements_en extends ListResourceBundle {

    public Object[][] getContents() {
        return new Object[0][];
    }
}
