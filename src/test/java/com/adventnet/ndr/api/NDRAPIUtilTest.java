/*
 * Runs NDRAPIUtil against data loaded once by NDRTestData. It checks event listing, paging and
 * filters, single-event detail, offender and victim names, top offenders, the raw flows behind an
 * event, the last reported time and time formatting. All data times are offsets from h. Every
 * query is built with a fresh or cleared bind list before getResult runs it. The helpers fix the
 * range to s..e and pass the column count each query returns.
 */
package com.adventnet.ndr.api;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ndr.storage.NDRTestData;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NDRAPIUtilTest
{
	/**
	 * One minute in milliseconds.
	 */
	static final long M = 60000L;
	static final String FMT = "yyyy-MM-dd HH:mm";
	static long h, s, e;

	@BeforeAll
	static void load()
	{
		// h is five hours before the start of the current hour, so all the data lies in the past.
		// s and e span minutes 5 to 240 after h.
		h = NDRAPIUtil.getStartHourTime(System.currentTimeMillis()) - 300 * M;
		s = h + 5 * M;
		e = h + 240 * M;
		// Rows are written relative to h, which is why the expected times below are h plus whole
		// minutes.
		NDRTestData.load(h);
	}

	static ArrayList<ArrayList<String>> listRows(String sortBy, String order, String filters, Long eventID, Long page, Long rows, Long minScore, Long[] resources)
	{
		LinkedList<Object> crit = new LinkedList<Object>();
		// The arguments after crit are event ID, page, rows per page, minimum score and resources,
		// and null leaves each one unrestricted.
		String query = NDRAPIUtil.getListEventsQueryForNDRTechnique(null, s, e, sortBy, order, NDRAPIUtil.getFilterForEvents(filters), crit, eventID, page, rows, minScore, resources);
		return NDRAPIUtil.getResult(query, 9, crit);
	}

	static List<String> ids(String filters, Long minScore, Long[] resources)
	{
		// Sorts by REPORTED_TIME ascending and keeps only the event ID column, so filter results
		// are compared in a stable order.
		return listRows("REPORTED_TIME", "ASC", filters, null, null, null, minScore, resources).stream().map(row -> row.get(0)).toList();
	}

	static TreeMap<String, TreeSet<String>> names(String query, LinkedList<Object> crit)
	{
		TreeMap<String, TreeSet<String>> names = new TreeMap<String, TreeSet<String>>();
		for(ArrayList<String> row : NDRAPIUtil.getResult(query, 2, crit))
		{
			// Sorted sets make the comparison independent of row order and of repeated names.
			names.computeIfAbsent(row.get(0), k -> new TreeSet<String>()).add(row.get(1));
		}
		return names;
	}

	@Test
	void listsEventsOfARangeAsDetailMaps()
	{
		// The map is passed in as a counter: each call adds one to the severity of its event.
		HashMap<String, Long> severities = new HashMap<String, Long>(Map.of("CRITICAL", 0L, "HIGH", 0L, "MEDIUM", 0L, "LOW", 0L));
		LinkedHashMap<Long, HashMap<String, Object>> events = new LinkedHashMap<Long, HashMap<String, Object>>();
		for(ArrayList<String> row : listRows("REPORTED_TIME", "DESC", null, null, null, null, null, null))
		{
			HashMap<String, Object> event = NDRAPIUtil.getEventDetailsMapFromResultVector(row, false, severities, "UTC", FMT);
			// The LinkedHashMap keeps the DESC order, so the keys read 4, 3, 2, 1.
			events.put((Long)event.get("EVENT_ID"), event);
		}
		assertEquals(List.of(4L, 3L, 2L, 1L), new ArrayList<Long>(events.keySet()));
		assertEquals(Map.of("CRITICAL", 1L, "HIGH", 1L, "MEDIUM", 1L, "LOW", 1L), severities);

		HashMap<String, Object> first = events.get(1L);
		assertEquals("Port Scan", first.get("EVENT_NAME"));
		assertEquals("Discovery", first.get("MITRE_TACTIC"));
		assertEquals("CRITICAL", first.get("SEVERITY"));
		assertEquals(80L, first.get("SCORE"));
		assertEquals("SRCASSET", first.get("RESOURCE_CONTEXT"));
		assertEquals("db1", first.get("ASSET_NAME"));
		// Event 1's asset db1 is critical, unlike web1 in the row-summary test.
		assertEquals(true, first.get("CRITICAL_ASSET"));
		assertEquals("999", first.get("ACTUAL_VALUE"));
		assertEquals("FLOW", first.get("AGGREGATION_TYPE"));
		// In list form START_TIME_INMILLIS is h. When the same event is fetched alone from its raw
		// tables, it starts at h plus one minute.
		assertEquals(h, first.get("START_TIME_INMILLIS"));
		assertEquals(NDRAPIUtil.getDateStringWithoutTZ(new Timestamp(h + 10 * M), "UTC", FMT), first.get("REPORTED_TIME"));

		HashMap<String, Object> router = events.get(2L);
		assertEquals("10.1.1.1", router.get("ROUTER_IP"));
		// An event in the router context carries ROUTER_IP instead of an asset.
		assertFalse(router.containsKey("ASSET_ID"));
		assertEquals("PACKET", router.get("AGGREGATION_TYPE"));

		HashMap<String, Object> volume = events.get(3L);
		// Volumes are shown in 1024-byte units, so 2048 becomes 2.00 KB.
		assertEquals("2.00 KB", volume.get("ACTUAL_VALUE"));
		assertEquals("1.00 KB", volume.get("EXPECTED_VALUE"));
		// When a problem's techniques belong to two tactics, their names are joined with ", " in
		// no fixed order, so the test compares them as sets.
		assertEquals(new TreeSet<String>(List.of("Exfiltration", "Command and Control")), new TreeSet<String>(Arrays.asList(((String)volume.get("MITRE_TACTIC")).split(", "))));

		List<Object> byScore = NDRAPIUtil.sortEventListMapBasedOnValue(events, "SCORE", "ASC").stream().map(m -> m.get("EVENT_ID")).toList();
		// Ascending score gives 4, 3, 2, 1, so event 1 scores highest. The order word is matched
		// regardless of case, as the "desc" call shows.
		assertEquals(List.of(4L, 3L, 2L, 1L), byScore);
		assertEquals(List.of(1L, 2L, 3L, 4L), NDRAPIUtil.sortEventListMapBasedOnValue(events, "SCORE", "desc").stream().map(m -> m.get("EVENT_ID")).toList());
	}

	@Test
	void eventListIsPagedAndFiltered()
	{
		assertEquals(List.of("4", "3", "2"), listRows("SCORE", "ASC", null, null, 1L, 2L, null, null).stream().map(r -> r.get(0)).toList());
		assertEquals(List.of("2", "1"), listRows("SCORE", "ASC", null, null, 2L, 2L, null, null).stream().map(r -> r.get(0)).toList());
		assertEquals(List.of("1", "2", "3", "4"), ids(null, null, null));
		assertEquals(List.of("2"), ids("{\"STATUS\":[\"Closed\"]}", null, null));
		// EVENT_SOURCE matches asset display names, and an unknown name yields no rows rather than
		// all rows.
		assertEquals(List.of("1", "4"), ids("{\"EVENT_SOURCE\":[\"db1\"]}", null, null));
		assertEquals(List.of(), ids("{\"EVENT_SOURCE\":[\"nobody\"]}", null, null));
		assertEquals(List.of("2", "3"), ids("{\"MITRE_TACTIC\":[2]}", null, null));
		assertEquals(List.of("1", "4"), ids("{\"PROBLEM\":[1]}", null, null));
		// Severity names match regardless of case, so "low" works too.
		assertEquals(List.of("2", "4"), ids("{\"SEVERITY\":[\"HIGH\",\"low\"]}", null, null));
		assertEquals(List.of("1", "3"), ids("{\"SEVERITY\":[\"CRITICAL\",\"MEDIUM\"]}", null, null));
		// A minimum score of 50 keeps events 1 and 2 only.
		assertEquals(List.of("1", "2"), ids(null, 50L, null));
		// Filters and the resource list combine: resource 9 with status Open leaves only event 3.
		assertEquals(List.of("3"), ids("{\"STATUS\":[\"Open\"]}", null, new Long[] {9L}));
		// Malformed JSON and the empty string both yield a null filter.
		assertNull(NDRAPIUtil.getFilterForEvents("{not json"));
		assertNull(NDRAPIUtil.getFilterForEvents(""));
	}

	@Test
	void showsOneEventInFullFromItsRawTables()
	{
		// Within the range only NDR_RawEvent_2 holds event 3; with no event ID, both tables are
		// listed.
		assertEquals(List.of("NDR_RawEvent_2"), NDRAPIUtil.getRawEventTablesListForTime(s, e, 3L));
		assertEquals(set("NDR_RawEvent_1", "NDR_RawEvent_2"), new TreeSet<String>(NDRAPIUtil.getRawEventTablesListForTime(s, e, null)));
		ArrayList<ArrayList<String>> rows = listRows(null, null, null, 1L, null, null, null, null);
		assertEquals(1, rows.size());
		// false gives the list form. With true, as below, the map also gets the description,
		// reasons, suggestions, help link and tactic-technique details.
		HashMap<String, Object> event = NDRAPIUtil.getEventDetailsMapFromResultVector(rows.get(0), false, null, "UTC", FMT);
		assertEquals(h + M, event.get("START_TIME_INMILLIS"));
		assertEquals(h + 5 * M, event.get("END_TIME_INMILLIS"));
		assertEquals(250L, event.get("ACTUAL_VALUE_NUMERIC"));

		event = NDRAPIUtil.getEventDetailsMapFromResultVector(listRows(null, null, null, 3L, null, null, null, null).get(0), true, null, "UTC", FMT);
		assertEquals("A host sends far more data out than it usually does.", event.get("EVENT_DESCRIPTION"));
		// The problem's comma-separated cause and mitigation keys come back as lists of resolved
		// texts, one per key.
		assertEquals(List.of("Malware talks to its controller.", "An insider copies data out of the network."), event.get("POSSIBLE_REASONS"));
		assertEquals(List.of("Inspect the offender's processes and accounts."), event.get("SUGGESTIONS"));
		assertEquals("https://attack.mitre.org/techniques/T1048/", event.get("HELP_LINK"));
		TreeMap<String, Object> tactics = new TreeMap<String, Object>();
		for(Object tactic : (List<?>)event.get("MITRE_TACTIC_TECHNIQUES"))
		{
			Map<?, ?> map = (Map<?, ?>)tactic;
			Map<?, ?> technique = (Map<?, ?>)((List<?>)map.get("TECHNIQUE")).get(0);
			// Each tactic entry holds TACTIC_ID, NAME and a TECHNIQUE list, and the first
			// technique is flattened to NAME/LINK for the comparison.
			tactics.put((String)map.get("TACTIC_ID"), map.get("NAME") + "/" + technique.get("NAME") + "/" + technique.get("LINK"));
		}
		assertEquals(Map.of("TA0010", "Exfiltration/Exfiltration Over Alternative Protocol/https://attack.mitre.org/techniques/T1048/",
				"TA0011", "Command and Control/Non-Standard Port/https://attack.mitre.org/techniques/T1571/"), tactics);
		assertEquals(2048L, event.get("ACTUAL_VALUE_NUMERIC"));
	}

	@Test
	void summarisesAnEventFromARow()
	{
		// This overload takes a four-column row: event ID, reported time in milliseconds, a
		// numeric value and the score. It looks up name, tactic, context and asset or router
		// details itself.
		HashMap<String, Object> event = NDRAPIUtil.getEventDetailsMapFromResultVector(new ArrayList<String>(List.of("2", String.valueOf(h + 80 * M), "6000002", "74.9")), "UTC", FMT);
		assertEquals("Traffic on a Non-Standard Port", event.get("EVENT_NAME"));
		assertEquals("Command and Control", event.get("MITRE_TACTIC"));
		// Score 74.9 maps to HIGH and score 10 to LOW.
		assertEquals("HIGH", event.get("SEVERITY"));
		assertEquals(1L, event.get("ROUTER_ID"));
		assertEquals("10.1.1.1", event.get("ROUTER_IP"));
		event = NDRAPIUtil.getEventDetailsMapFromResultVector(new ArrayList<String>(List.of("3", String.valueOf(h), "9000003", "10")), "UTC", FMT);
		assertEquals("web1", event.get("ASSET_NAME"));
		assertEquals(false, event.get("CRITICAL_ASSET"));
		assertEquals("LOW", event.get("SEVERITY"));
	}

	@Test
	void namesOffendersAndVictimsPerEvent()
	{
		LinkedList<Object> crit = new LinkedList<Object>();
		// true asks for offenders and false for victims. A null event list covers every event in
		// the range.
		String query = NDRAPIUtil.getNameListQueryForNDRTechnique(null, s, e, null, crit, true, null);
		assertEquals(Map.of("1", set("10.0.0.5"), "2", set("10.0.0.7"), "3", set("10.0.0.5"), "4", set("10.0.0.6")), names(query, crit));
		crit.clear();
		query = NDRAPIUtil.getNameListQueryForNDRTechnique(null, s, e, null, crit, false, null);
		assertEquals(Map.of("1", set("10.0.0.9", "10.0.0.10"), "2", set("10.0.0.9"), "3", set("10.0.0.9"), "4", set("10.0.0.9")), names(query, crit));
		crit.clear();
		// The aggregated form finds four victims for event 1, where the plain form finds two.
		query = NDRAPIUtil.getNameListQueryForNDRTechniqueAgg(null, s, e, null, crit, false, null);
		TreeMap<String, TreeSet<String>> victims = names(query, crit);
		assertEquals(4, victims.get("1").size());
		assertEquals(set("10.0.0.9"), victims.get("2"));
		crit.clear();
		// Status Open drops event 2, the closed one.
		query = NDRAPIUtil.getNameListQueryForNDRTechniqueAgg(null, s, e, new JSONObject("{\"STATUS\":[\"Open\"]}"), crit, true, null);
		assertEquals(Map.of("1", set("10.0.0.5"), "3", set("10.0.0.5"), "4", set("10.0.0.6")), names(query, crit));
		crit.clear();
		query = NDRAPIUtil.getNameListQueryForNDRTechnique(null, s, e, new JSONObject("{\"SEVERITY\":[\"HIGH\"]}"), crit, true, null);
		assertEquals(Map.of("2", set("10.0.0.7")), names(query, crit));
		crit.clear();
		query = NDRAPIUtil.getNameListQueryForNDRTechniqueAgg(null, s, e, new JSONObject("{\"SEVERITY\":[\"CRITICAL\",\"LOW\"]}"), crit, true, null);
		assertEquals(Map.of("1", set("10.0.0.5"), "4", set("10.0.0.6")), names(query, crit));
	}

	static TreeSet<String> set(String... names)
	{
		return new TreeSet<String>(List.of(names));
	}

	@Test
	void ranksTopOffendersByEventCount()
	{
		LinkedList<Object> crit = new LinkedList<Object>();
		String query = NDRAPIUtil.getAllOffenderVictimQueryForNDRTechnique(null, s, e, null, crit, true, null, null, null);
		ArrayList<ArrayList<String>> rows = NDRAPIUtil.getResult(query, 2, crit);
		assertEquals(List.of("10.0.0.5", "2"), rows.get(0));
		assertEquals(3, rows.size());
		crit.clear();
		query = NDRAPIUtil.getAllOffenderVictimQueryForNDRTechniqueAgg(null, s, e, null, crit, true, null, 1L, null);
		assertEquals(List.of("10.0.0.5", "2"), NDRAPIUtil.getResult(query, 2, crit).get(0));
		assertEquals(2, NDRAPIUtil.getResult(query, 2, crit).size());
		crit.clear();
		query = NDRAPIUtil.getAllOffenderVictimQueryForNDRTechniqueAgg(null, s, e, new JSONObject("{\"SEVERITY\":[\"HIGH\"]}"), crit, true, null, 0L, null);
		assertEquals(List.of(List.of("10.0.0.7", "1")), NDRAPIUtil.getResult(query, 2, crit));
	}

	@Test
	void readsTheRawFlowsBehindAnEvent()
	{
		LinkedList<Object> crit = new LinkedList<Object>();
		String query = NDRAPIUtil.getRawDataQueryFromNFAForNDREvent(null, s, e, null, crit, 1L, 1, 10);
		TreeMap<String, HashMap<String, String>> flows = new TreeMap<String, HashMap<String, String>>();
		// Raw flow rows have 25 columns and are keyed here by the flow ID in column 0.
		for(ArrayList<String> row : NDRAPIUtil.getResult(query, 25, crit))
		{
			flows.put(row.get(0), NDRAPIUtil.getNFARawConvMapFromResultVector(row));
		}
		assertEquals(set("101", "102"), new TreeSet<String>(flows.keySet()));
		HashMap<String, String> flow = flows.get("101");
		assertEquals("TCP", flow.get("PROTOCOL"));
		assertEquals("2.00 KB", flow.get("VOLUME"));
		assertEquals("EF", flow.get("DSCP"));
		// TCP flags are shown as a fixed-width string with a blank for each flag that is not set.
		assertEquals(" A   S ", flow.get("TCP_FLAGS"));
		assertEquals("http", flow.get("APPLICATION"));
		assertEquals("AS-ONE", flow.get("SOURCE_AS_NAME"));
		assertEquals("AS-TWO", flow.get("DESTINATION_AS_NAME"));
		// A missing AS name is shown as "-".
		assertEquals("-", flows.get("102").get("SOURCE_AS_NAME"));
		// For event 4 no query is built, and null comes back.
		assertNull(NDRAPIUtil.getRawDataQueryFromNFAForNDREvent(null, s, e, null, new LinkedList<Object>(), 4L, 1, 10));
		crit.clear();
		query = NDRAPIUtil.getRawDataQueryFromNFAForNDREvent(null, s, e, new JSONObject("{\"SEVERITY\":[\"CRITICAL\"]}"), crit, 1L, 1, 10);
		assertEquals(2, NDRAPIUtil.getResult(query, 25, crit).size());
	}

	@Test
	void findsTheLastReportedTime()
	{
		// Returns the latest REPORTED_TIME among events of the given resources within the range;
		// with several resources it is the latest across all of them.
		assertEquals(h + 180 * M, NDRAPIUtil.getLastEventReportedTime(new Long[] {5L}, new long[] {s, e}));
		assertEquals(h + 150 * M, NDRAPIUtil.getLastEventReportedTime(new Long[] {6L, 9L}, new long[] {s, e}));
		// A range with no events gives 0.
		assertEquals(0, NDRAPIUtil.getLastEventReportedTime(new Long[] {5L}, new long[] {0, h}));
	}

	@Test
	void formatsTimesAndBoundsHours()
	{
		// Epoch zero in Asia/Kolkata, UTC+5:30, reads 05:30.
		assertEquals("1970-01-01 05:30", NDRAPIUtil.getDateStringWithoutTZ(new Timestamp(0), "Asia/Kolkata", FMT));
		// A pattern of a single space yields a default layout, which shows midnight UTC as
		// 12:00:00.
		assertTrue(NDRAPIUtil.getDateStringWithoutTZ(new Timestamp(0), "UTC", " ").startsWith("1 Jan 1970 12:00:00"));
		long t = 1797359623632L;
		// Hours are cut in the system default zone, so the expected start is computed the same
		// way.
		long start = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
		assertEquals(start, NDRAPIUtil.getStartHourTime(t));
		// The end is the hour's last millisecond, 3600000 minus one after the start.
		assertEquals(start + 3599999, NDRAPIUtil.getEndHourTime(t));
	}
}
