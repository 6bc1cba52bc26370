package com.sun.javacard.text.resources;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The locale elements of English in the United States.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LocaleElements_en_US extends ListResourceBundle {

    private static final Object[][] CONTENTS = {
        { "LocaleString", "en_US" },
        { "ShortLanguage", "eng" },
        { "ShortCountry", "USA" }
    };

    public Object[][] getContents() {
        return CONTENTS;
    }
}
