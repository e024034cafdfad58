/*
 * Holds the catalog's TACTIC entries keyed by ID, read once when the class initialises.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Tactic;

import java.util.LinkedHashMap;

public class TacticCatalog
{
	private static final TacticCatalog INSTANCE = new TacticCatalog();
	private final LinkedHashMap<Long, Tactic> tactics = NDRCatalogData.load("TACTIC", Tactic::new); //No I18N

	private TacticCatalog() {}

	public static TacticCatalog getInstance()
	{
		return INSTANCE;
	}

	public Tactic get(Long tacticID)
	{
		return tactics.get(tacticID);
	}

	/**
	 * The tactic's name key.
	 */
	public String getName(Long tacticID)
	{
		// Unlike get, this throws NullPointerException for an unknown ID instead of returning
		// null.
		return tactics.get(tacticID).getName();
	}
}
