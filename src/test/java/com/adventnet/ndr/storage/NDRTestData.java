/*
 * Fills the database and the host's in-memory maps with one fixed data set, timed from the hour h
 * that the caller passes. load makes and empties the tables, then writes events, their raw rows
 * split over two raw-event tables, offenders, victims and flow rows, and last sets the maps. exec
 * runs each statement and stops the setup on a failed one.
 */
package com.adventnet.ndr.storage;

import com.adventnet.ndr.assets.AssetsDiscoveryUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Writes the events, raw rows, resources and assets that the API tests read, and the host's
 * maps, with the hour h as the base of every time. Events (id: rule map, reported, status, score):
 * 1: 5000001, h+10m, Open, 80; 2: 6000002, h+80m, Closed, 60; 3: 9000003, h+150m, Open, 30,
 * offender the destination; 4: 5000001, h+3h, Open, 10. Resource 5 is asset db1 (critical) as
 * SRCASSET, 6 router 1, 9 asset web1 as DSTASSET.
 */
public class NDRTestData
{
	/**
	 * One minute in milliseconds, so h + 10 * M is ten minutes past h.
	 */
	static final long M = 60000L;

	public static void exec(String sql, Object... values)
	{
		// The values become the statement's positional parameters, in order. A negative update
		// count is taken as a failure and thrown with the SQL as its message.
		if(DBQueryUtil.getInstance().executeUpdate(sql, new LinkedList<Object>(Arrays.asList(values))) < 0)
		{
			throw new IllegalStateException(sql);
		}
	}

	public static void load(long h)
	{
		NDRStorageUtil.createNDRCstoreTables();
		exec("truncate NDR_Assets, NDR_Resource, NDR_Event, NDR_Event_Offenders, NDR_Event_Victims, NDR_RawMetatable, RawMetaTable");
		for(String table : new String[] {"NDR_RawEvent_1", "NDR_RawEvent_2", "NFA_RAW_1", "NFA_RAW_2"})
		{
			exec("drop table if exists " + table);
		}
		exec(NDRStorageUtil.getCreateQueryForNDRRawEvent("NDR_RawEvent_1"));
		exec(NDRStorageUtil.getCreateQueryForNDRRawEvent("NDR_RawEvent_2"));
		// The two rows cut time at h+120m: NDR_RawEvent_1 runs from h-60m to one millisecond
		// before that point, and NDR_RawEvent_2 starts there with -1 in its second slot. The raw
		// rows below follow this cut: h+1m, h+5m and h+65m go in the first table, h+125m and
		// h+181m in the second.
		exec("insert into NDR_RawMetatable values (?, ?, 'NDR_RawEvent_1'), (?, -1, 'NDR_RawEvent_2')", h - 60 * M, h + 120 * M - 1, h + 120 * M);
		exec("insert into NDR_Assets(ASSET_ID, HOST_NAME, DISPLAY_NAME, IS_CRITICAL_ASSET, ADDED_TIME) values (7, 'db1.local', 'db1', true, 0), (8, 'web1.local', 'web1', false, 0)");
		exec("insert into NDR_Resource values (5, 7, 1, 0), (6, 1, 3, 0), (9, 8, 2, 0)");
		// Each event takes three times, reported, MIN_TIME and MAX_TIME, and the last two bracket
		// its raw rows. The scores in the class comment are RULE_ASSET_SCORE plus
		// OFFENDER_THRESHOLD_SCORE, e.g. 50 + 30 = 80 for event 1.
		exec("insert into NDR_Event(EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, RULE_ASSET_SCORE, OFFENDER_THRESHOLD_SCORE, MIN_TIME, MAX_TIME, OFFENDER_VICTIM_TYPE, AGGREGATION, TOTAL_VALUE) values "
				+ "(1, ?, 100, 5000001, 'Open', 50, 30, ?, ?, 1, 'FLOW', 999), (2, ?, 20, 6000002, 'Closed', 40, 20, ?, ?, 1, 'PACKET', 30), "
				+ "(3, ?, 1024, 9000003, 'Open', 20, 10, ?, ?, 2, 'VOLUME', 2048), (4, ?, 100, 5000001, 'Open', 5, 5, ?, ?, 1, 'FLOW', 7)",
				h + 10 * M, h, h + 10 * M, h + 80 * M, h + 65 * M, h + 80 * M, h + 150 * M, h + 125 * M, h + 150 * M, h + 180 * M, h + 181 * M, h + 181 * M);
		// UIDs 101, 102 and 201 reappear in the NFA_RAW tables below with the same times and
		// addresses, while 301 and 401 have no flow rows.
		exec("insert into NDR_RawEvent_1 values (101, 1, ?, '10.0.0.5', '10.0.0.9', 100, 5000001), (102, 1, ?, '10.0.0.5', '10.0.0.10', 150, 5000001), (201, 2, ?, '10.0.0.7', '10.0.0.9', 30, 6000002)",
				h + M, h + 5 * M, h + 65 * M);
		exec("insert into NDR_RawEvent_2 values (301, 1, ?, '10.0.0.9', '10.0.0.5', 2048, 9000003), (401, 3, ?, '10.0.0.6', '10.0.0.9', 7, 5000001)", h + 125 * M, h + 181 * M);
		exec("insert into NDR_Event_Offenders values (1, '10.0.0.5'), (2, '10.0.0.7'), (3, '10.0.0.5'), (4, '10.0.0.6')");
		exec("insert into NDR_Event_Victims values (1, 'a'), (1, 'b'), (1, 'c'), (1, 'd'), (1, 'e'), (2, '10.0.0.9')");

		// LIKE ... INCLUDING DEFAULTS copies the template's columns and defaults, so any column
		// the inserts leave out takes the template's default.
		exec("create table NFA_RAW_1 (like NFA_RAW_TEMPLATE including defaults)");
		exec("create table NFA_RAW_2 (like NFA_RAW_TEMPLATE including defaults)");
		exec("insert into RawMetaTable values ('NFA_RAW_1', ?, -1, 1), ('NFA_RAW_2', ?, -1, 2)", h - 60 * M, h - 60 * M);
		String columns = "insert into %s (UID, SRC_ADDR_ID, DST_ADDR_ID, PROT_ID, PORT, DST_PORT, FLOW_START_TIME, FLOW_END_TIME, COLLECTION_TIME, OCTETS, PACKETS, SRC_AS, DST_AS, TOS, TCP_FLAGS, APP_ID) values ";
		// Flow 999 matches no raw event. Flow 101 carries AS 100 and 200 and application 80, the
		// keys that are given names at the end of load.
		exec(String.format(columns, "NFA_RAW_1") + "(101, '10.0.0.5', '10.0.0.9', 6, 5353, 80, ?, ?, ?, 2048, 3, 100, 200, 184, 18, 80), (102, '10.0.0.5', '10.0.0.10', 17, 5353, 53, ?, ?, ?, 10, 1, -1, -1, 0, 0, 0), (999, '10.0.0.1', '10.0.0.2', 6, 1, 2, ?, ?, ?, 1, 1, -1, -1, 0, 0, 0)",
				h + M, h + M, h + M, h + 5 * M, h + 5 * M, h + 5 * M, h + M, h + M, h + M);
		exec(String.format(columns, "NFA_RAW_2") + "(201, '10.0.0.7', '10.0.0.9', 6, 1, 2, ?, ?, ?, 30, 1, -1, -1, 0, 0, 0)", h + 65 * M, h + 65 * M, h + 65 * M);

		AssetsDiscoveryUtil.loadAssets();
		// These maps are static or held by singletons, so their entries stay for every later test
		// in the same JVM. Router id 1 is the one that resource 6 refers to.
		NetFlowUtil.ipVsId.put("10.1.1.1", 1L);
		NetFlowUtil.dscpMapHash.put("46", "EF");
		NetFlowUtil.asFlag = true;
		NetFlowCacheMgr.getSingletonInstance().asInfo.put(100L, new ArrayList<Object>(Arrays.asList("AS-ONE")));
		NetFlowCacheMgr.getSingletonInstance().asInfo.put(200L, new ArrayList<Object>(Arrays.asList("AS-TWO")));
		NetFlowCacheMgr.getSingletonInstance().appNames.put(80L, "http");
	}
}
