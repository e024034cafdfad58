/*
 * Checks NDRStorageUtil in two ways: creating its tables twice leaves each table able to take a
 * row and keep it, and a rule-map id splits back into the resource and rule ids it was built from.
 */
package com.adventnet.ndr.storage;

import static com.adventnet.ndr.storage.NDRTestData.exec;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

class NDRStorageUtilTest
{
	@Test
	void createsEveryTableOnceAndEachTakesRows()
	{
		NDRStorageUtil.createNDRCstoreTables();
		exec("drop table if exists NDR_RawEvent_S, NDR_AssetHistory_S");
		exec(NDRStorageUtil.getCreateQueryForNDRRawEvent("NDR_RawEvent_S"));
		exec(NDRStorageUtil.getCreateQueryForNDRAssetHisRawTbl("NDR_AssetHistory_S"));
		String[] inserts = {
			"NDR_Resource values (-1, 1, 1, 0)",
			"NDR_RuleMap (RULEMAP_ID, RESOURCE_ID, RULE_ID) values (-1, 1, 1)",
			"NDR_Event (EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, MIN_TIME, MAX_TIME, OFFENDER_VICTIM_TYPE, AGGREGATION, TOTAL_VALUE) values (-1, 0, 0, 0, 'Open', 0, 0, 1, 'FLOW', 0)",
			"NDR_RawMetatable values (0, -1, 'NDR_RawEvent_S')",
			"NDR_Assets (ASSET_ID, HOST_NAME, DISPLAY_NAME, ADDED_TIME) values (-1, 'h', 'd', 0)",
			"NDR_Asset_Metatable values (0, -1, 'NDR_AssetHistory_S')",
			"NDR_TEMP_OFFENDERCOUNT_TABLE values (-1, 1)",
			"NDR_TEMP_TOTALVALUE_TABLE values (-1, 1)",
			"NDR_TEMP_TIME_TABLE values (-1, 0, 1)",
			"NDR_Event_Offenders values (-1, 'o')",
			"NDR_Event_Victims values (-1, 'v')",
			"NDR_RawEvent_S values (1, 1, 0, 's', 'd', 1, 1)",
			"NDR_AssetHistory_S (RAW_UID, ASSET_ID, IP_ID, MAC_ID, FIRST_SEEN, LAST_SEEN) values (1, 1, 1, 1, 0, 0)"};
		for(String insert : inserts)
		{
			// The first word of each entry is its table name, e.g. "NDR_RuleMap (RULEMAP_ID..."
			// gives "NDR_RuleMap". Truncating the table first makes 1 the only right count.
			exec("truncate " + insert.split(" ")[0]);
			assertEquals(1, DBQueryUtil.getInstance().executeUpdate("insert into " + insert, null), insert);
		}
		NDRStorageUtil.createNDRCstoreTables();
		// exec throws on a negative result, so this create query must run again on an existing
		// table without failing. The counts below then show that neither round of creation emptied
		// a table.
		exec(NDRStorageUtil.getCreateQueryForNDRRawEvent("NDR_RawEvent_S"));
		for(String insert : inserts)
		{
			String table = insert.split(" ")[0];
			assertEquals("1", DBQueryUtil.getInstance().executeQueryForSingleValue("select count(*) from " + table, new LinkedList<Object>()), table);
		}
	}

	@Test
	void ruleMapIDsRoundTrip()
	{
		Long ruleMapID = NDRStorageUtil.getRuleMapIDForResourceAndRule(12L, 34L);
		assertEquals(12000034L, ruleMapID);
		assertEquals(34L, NDRStorageUtil.getRuleIDForRuleMapID(ruleMapID));
		assertEquals(12L, NDRStorageUtil.getResourceIDForRuleMapID(ruleMapID));
		// Boxing 12000034 twice normally gives two Long objects, since Long caches only -128 to
		// 127. So this check needs the very same object back for the same pair.
		assertSame(ruleMapID, NDRStorageUtil.getRuleMapIDForResourceAndRule(12L, 34L));
	}
}
