/*
 * Supplies a fixed list of supported locales and looks up resource bundles by the locale's string
 * form.
 */
package com.sun.javacard;

import com.sun.javacard.text.resources.ListResourceBundle;
import com.sun.javacard.text.resources.LocaleElements_en;
import com.sun.javacard.text.resources.LocaleElements_en_US;

import java.util.Hashtable;
import java.util.Locale;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class LocaleData {

	private static Locale[] locales = { new Locale("", ""),
			new Locale("en", ""), new Locale("en", "US") };

	private static Hashtable<String, ListResourceBundle> localesTable = new Hashtable<String, ListResourceBundle>() {
		{
			put("en", new LocaleElements_en());
			put("en_US", new LocaleElements_en_US());
		}
	};

	public static Locale[] getAvailableLocales() {
		return locales;
	}

	public static ListResourceBundle getLocaleElements(Locale locale) {
		// Keys match Locale.toString, for example "en_US". The root locale listed first gives "",
		// which finds no bundle, so null is returned.
		return localesTable.get(locale.toString());
	}
}
