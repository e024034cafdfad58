/*
 * Resolves text keys against a bundle loaded once, for the default locale, when the class
 * initialises.
 */
package com.adventnet.ndr.catalog;

import java.util.ResourceBundle;

/**
 * Texts for the keys that the catalogs hold, from the NDRI18N properties bundle. An unknown key
 * comes back as itself.
 */
public class NDRI18NCatalog
{
	private static final NDRI18NCatalog INSTANCE = new NDRI18NCatalog();
	private final ResourceBundle bundle = ResourceBundle.getBundle("NDRI18N"); //No I18N

	private NDRI18NCatalog() {}

	public static NDRI18NCatalog getInstance()
	{
		return INSTANCE;
	}

	public String getString(String key)
	{
		// Checking containsKey first avoids the MissingResourceException that getString throws for
		// an absent key.
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
