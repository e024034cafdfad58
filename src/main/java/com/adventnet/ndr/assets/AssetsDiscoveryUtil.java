/*
 * Caches the NDR_Assets table in three static maps: display name to asset id, asset id to display
 * name, and asset id to the critical flag. loadAssets rebuilds all three in one pass, and it can
 * only run once the table exists.
 */
package com.adventnet.ndr.assets;

import com.adventnet.ndr.api.NDRAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The discovered assets by name and by id, and which are critical, as NDR_Assets holds them.
 */
public class AssetsDiscoveryUtil
{
	public static final HashMap<String, Long> assetsVSID = new HashMap<String, Long>();
	public static final HashMap<Long, String> idVSAsset = new HashMap<Long, String>();
	public static final HashMap<Long, Boolean> criticalAssetMap = new HashMap<Long, Boolean>();

	/**
	 * Fills the maps anew from NDR_Assets; the host calls it at start.
	 */
	public static synchronized void loadAssets()
	{
		// Each row arrives as strings in the order ASSET_ID, DISPLAY_NAME, IS_CRITICAL_ASSET. A
		// null result returns early and leaves the previous maps as they were.
		ArrayList<ArrayList<String>> rows = NDRAPIUtil.getResult("select ASSET_ID, DISPLAY_NAME, IS_CRITICAL_ASSET from NDR_Assets", 3, new LinkedList<Object>()); //No I18N
		if(rows == null)
		{
			return;
		}
		assetsVSID.clear();
		idVSAsset.clear();
		criticalAssetMap.clear();
		for(ArrayList<String> row : rows)
		{
			Long assetID = Long.valueOf(row.get(0));
			// If two assets share a display name, assetsVSID keeps the later row's id, while
			// idVSAsset keeps both.
			assetsVSID.put(row.get(1), assetID);
			idVSAsset.put(assetID, row.get(1));
			// Only "t" or "true" counts as critical; any other text, null included, gives false.
			criticalAssetMap.put(assetID, "t".equals(row.get(2)) || "true".equals(row.get(2)));
		}
	}
}
