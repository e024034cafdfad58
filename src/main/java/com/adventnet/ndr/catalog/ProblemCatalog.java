/*
 * Holds the PROBLEM section of the catalog as Problem objects, read once when the class
 * initialises and looked up by ID; an unknown ID gives null.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Problem;

import java.util.LinkedHashMap;

public class ProblemCatalog
{
	private static final ProblemCatalog INSTANCE = new ProblemCatalog();
	private final LinkedHashMap<Long, Problem> problems = NDRCatalogData.load("PROBLEM", Problem::new); //No I18N

	private ProblemCatalog() {}

	public static ProblemCatalog getInstance()
	{
		return INSTANCE;
	}

	public Problem get(Long problemID)
	{
		return problems.get(problemID);
	}
}
