/*
 * Resolves resource ids against NDR_Resource with parameterised queries and no caching, so each
 * call sees the table as it stands then. get returns the asset and context of the first matching
 * row; getResourceIdList collects the resource ids for a set of assets.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.api.NDRAPIUtil;
import com.adventnet.ndr.meta.NDRResource;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Resources, read from the NDR_Resource table on each call.
 */
public class ResourceCatalog
{
	private static final ResourceCatalog INSTANCE = new ResourceCatalog();

	private ResourceCatalog() {}

	public static ResourceCatalog getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The resource, or null when the table has no such row.
	 */
	public NDRResource get(Long resourceID)
	{
		LinkedList<Object> whereCrit = new LinkedList<Object>();
		whereCrit.add(resourceID);
		ArrayList<ArrayList<String>> rows = NDRAPIUtil.getResult("select ASSET_ID, RESOURCE_CONTEXT_ID from NDR_Resource where RESOURCE_ID = ?", 2, whereCrit); //No I18N
		if(rows == null || rows.isEmpty())
		{
			return null;
		}
		// Columns arrive as strings, and a non-numeric value throws NumberFormatException.
		return new NDRResource(Long.valueOf(rows.get(0).get(0)), Long.valueOf(rows.get(0).get(1)));
	}

	/**
	 * The ids of the resources of the assets, in any context.
	 */
	public Long[] getResourceIdList(ArrayList<Long> assetIDs)
	{
		// Returning early avoids building an IN clause with no values in it.
		if(assetIDs.isEmpty())
		{
			return new Long[0];
		}
		LinkedList<Object> whereCrit = new LinkedList<Object>();
		// The helper's returned text and the values it leaves in whereCrit together make up the IN
		// list.
		String query = "select RESOURCE_ID from NDR_Resource where ASSET_ID in (" + NDRAPIUtil.getQueryListForINCriteria(assetIDs.toArray(), whereCrit) + ")"; //No I18N
		return DBQueryUtil.getInstance().getResult(query, whereCrit).toArray(new Long[0]);
	}
}
