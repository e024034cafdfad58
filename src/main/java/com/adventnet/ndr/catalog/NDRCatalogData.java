/*
 * Parses the bundled catalog JSON on the first call and keeps it in a static field. Each call then
 * turns one named array into a fresh map from each object's ID to whatever maker builds. The
 * catalog singletons call it from their field initialisers.
 */
package com.adventnet.ndr.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads ndr-catalog.json, the one data file of resource contexts, tactics, techniques, problems
 * and streams.
 */
class NDRCatalogData
{
	private static JSONObject data = null;

	/**
	 * The entries of one section, made by maker and keyed by their ID.
	 */
	static synchronized <T> LinkedHashMap<Long, T> load(String section, Function<JSONObject, T> maker)
	{
		// The method is synchronized, so concurrent first calls parse the file only once.
		if(data == null)
		{
			try(InputStream in = NDRCatalogData.class.getResourceAsStream("/ndr-catalog.json")) //No I18N
			{
				data = new JSONObject(new JSONTokener(in));
			}
			catch(IOException ex)
			{
				throw new UncheckedIOException(ex);
			}
		}
		LinkedHashMap<Long, T> entries = new LinkedHashMap<Long, T>();
		JSONArray array = data.getJSONArray(section);
		for(int i=0; i<array.length(); i++)
		{
			// The map keeps file order. A duplicate ID replaces the earlier value but keeps the
			// first position.
			entries.put(array.getJSONObject(i).getLong("ID"), maker.apply(array.getJSONObject(i))); //No I18N
		}
		return entries;
	}
}
