/*
 * Maps resource-context IDs to names from the catalog's RESOURCE_CONTEXT section, which is loaded
 * once at class initialisation.
 */
package com.adventnet.ndr.catalog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resource contexts: what a resource's asset id names. SRCASSET and DSTASSET are the flow's
 * source and destination assets, ROUTER_ID its router.
 */
public class ResourceContextCatalog
{
	private static final ResourceContextCatalog INSTANCE = new ResourceContextCatalog();
	private final LinkedHashMap<Long, String> contexts = NDRCatalogData.load("RESOURCE_CONTEXT", json -> json.getString("NAME")); //No I18N

	private ResourceContextCatalog() {}

	public static ResourceContextCatalog getInstance()
	{
		return INSTANCE;
	}

	public String getName(Long contextID)
	{
		return contexts.get(contextID);
	}

	/**
	 * The id of the named context, or null when there is none.
	 */
	public Long getId(String name)
	{
		// The reverse lookup scans the map in file order, so if two contexts share a name the ID
		// of the first one wins.
		for(Map.Entry<Long, String> entry : contexts.entrySet())
		{
			if(entry.getValue().equals(name))
			{
				return entry.getKey();
			}
		}
		return null;
	}
}
