/*
 * Holds the catalog's TECHNIQUE entries keyed by ID, read once at class initialisation.
 * StreamCatalog reads each technique's tactic from here.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Technique;

import java.util.LinkedHashMap;

public class TechniqueCatalog
{
	private static final TechniqueCatalog INSTANCE = new TechniqueCatalog();
	private final LinkedHashMap<Long, Technique> techniques = NDRCatalogData.load("TECHNIQUE", Technique::new); //No I18N

	private TechniqueCatalog() {}

	public static TechniqueCatalog getInstance()
	{
		return INSTANCE;
	}

	public Technique get(Long techniqueID)
	{
		return techniques.get(techniqueID);
	}
}
