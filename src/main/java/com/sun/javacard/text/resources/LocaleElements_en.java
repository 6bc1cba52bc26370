package com.sun.javacard.text.resources;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The locale elements of English, with no country.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LocaleElements_en extends ListResourceBundle {

    private static final Object[][] CONTENTS = {
        { "LocaleString", "en" },
        { "ShortLanguage", "eng" }
    };

    public Object[][] getContents() {
        return CONTENTS;
    }
}
