package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The LocaleEncodingMapping class is used to hold the contents of a
 * &lt;locale-encoding-mapping&gt; element in web.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LocaleEncodingMapping {
    private String locale;
    private String encoding;

    public LocaleEncodingMapping(String locale, String encoding) {
        this.locale = locale;
        this.encoding = encoding;
    }

    public String getLocale() {
        return locale;
    }

    public String getEncoding() {
        return encoding;
    }
}
