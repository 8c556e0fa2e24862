/*
 * Reports the JVM's default locale: display names come out in that locale's language, and the
 * country code is lowercased, so "US" becomes "us".
 */
package com.lorrelio.android.device;

import java.util.Currency;
import java.util.Locale;

public class LocaleInfo {
	public final static void initialize() {
	}

	public final static String get_country() {
		return Locale.getDefault().getDisplayCountry();
	}
	
    public final static String get_countrycode()
    {
    	return Locale.getDefault().getCountry().toLowerCase();
    }

	public final static String get_language() {
		return Locale.getDefault().getDisplayLanguage();
	}

	public final static String get_displayname() {
		return Locale.getDefault().getDisplayName();
	}

	/**
	 * Currency.getInstance throws when the default locale's country has no currency, such as a
	 * locale with no country.
	 */
	public final static String get_currencycode() {
		return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
	}
	
	public final static String get_currencysymbol() {
		return Currency.getInstance(Locale.getDefault()).getSymbol();
	}
}
