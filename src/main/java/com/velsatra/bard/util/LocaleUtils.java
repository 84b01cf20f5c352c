/*
 * Logs locale details and switches the app's locale. setLocale changes both the JVM default Locale
 * and the Context's resource configuration, so later resource lookups resolve against the new
 * language. It then logs the result through Debug.log, which prints only while debugging is
 * enabled.
 */
package com.velsatra.bard.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleUtils {
	
	public static String[] LANGUAGES = { "en", "it" };  
	
	public static void printAllLocales(Context context) {
		final AssetManager assets = context.getAssets();
		final String[] locales = assets.getLocales();
		for (int i = 0; i < locales.length; i++) {
			// Each asset locale string, such as "en-US" (or "en_US" before SDK 21), gives its
			// language to createLocale.
			printLocale(createLocale(locales[i].split("[-_]")[0]));
		} // for
	} // printAllLocales
	
	public static void printLocale(Locale locale) {
		if (locale == null) {
			Debug.log("locale was null.");
		} else {
			Debug.log("- Language         : " + locale.getLanguage() +
				"\n  Country          : " + locale.getCountry() +
				"\n  Variant          : " + locale.getVariant() +
				"\n  Display Name     : " + locale.getDisplayName() +
				"\n  Display Language : " + locale.getDisplayLanguage() +
				"\n  Display Country  : " + locale.getDisplayCountry() +
				"\n  Display Variant  : " + locale.getDisplayVariant() +
				"\n  ISO3 Language    : " + locale.getISO3Language() +
				"\n  ISO3 Country     : " + locale.getISO3Country() + "\n");			
		} // if - else
	} // printLocale
	
	public static void setLocale(Locale locale, Context context) {
		// Locale.setDefault affects the whole process, not just this Context.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());		
		printLocale(Locale.getDefault());
	} // setLocale
	
	/**
	 * Builds a language-only Locale with empty country and variant. Null or empty input falls back
	 * to the current default Locale instead of failing.
	 */
	public static Locale createLocale(String language) {
		if (language != null && !language.equals("") && language.length() > 0) {
			return new Locale(language);
		} else {
			return Locale.getDefault();
		} // if - else
	} // createLocale	
}
