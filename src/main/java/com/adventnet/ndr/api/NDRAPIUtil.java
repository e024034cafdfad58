/*
 * Builds parameterised SQL for listing detection events, their offenders and victims, and the raw
 * flow records behind them, and turns result rows into display maps. Each query builder appends
 * SQL text and pushes every bind value onto a caller-supplied LinkedList in the same order as its
 * '?' markers, so the returned string and that list must be executed together.
 * getWhereQueryForEvents is the shared event filter, and getOverAllQueryFromFramework joins each
 * event to one hourly raw table; getRawEventTablesListForTime supplies the table names that the
 * builders union. The row mappers read string columns by position, resolve rule, resource, stream,
 * problem and tactic details from the catalogs, and grade the decayed score into a severity.
 * getResult, getLastEventReportedTime and getNFARawTableListNDREvent run their queries immediately
 * rather than returning SQL.
 */
package com.adventnet.ndr.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.assets.AssetsDiscoveryUtil;
import com.adventnet.ndr.catalog.NDRI18NCatalog;
import com.adventnet.ndr.catalog.ProblemCatalog;
import com.adventnet.ndr.catalog.ResourceCatalog;
import com.adventnet.ndr.catalog.ResourceContextCatalog;
import com.adventnet.ndr.catalog.StreamCatalog;
import com.adventnet.ndr.catalog.TacticCatalog;
import com.adventnet.ndr.catalog.TechniqueCatalog;
import com.adventnet.ndr.meta.NDRResource;
import com.adventnet.ndr.meta.Problem;
import com.adventnet.ndr.meta.Stream;
import com.adventnet.ndr.meta.Tactic;
import com.adventnet.ndr.meta.Technique;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and the only state is the constant fields and the logger, so methods can
 * be called in any order from any thread that owns its own whereCrit list.
 */
public class NDRAPIUtil
{
	/**
	 * The list builders and the sorter compare the caller's order text with these
	 * case-insensitively; anything other than DESC is treated as ascending.
	 */
	public static final String ASCENDING_ORDER = "ASC"; //No I18N
	public static final String DESCENDING_ORDER = "DESC"; //No I18N

	public static final String TIME = "TIME"; //No I18N
	public static final String MIN_TIME = "MIN_TIME"; //No I18N
	public static final String COUNT = "COUNT"; //No I18N
	public static final String NAME = "NAME"; //No I18N
	public static final String SCORE = "SCORE"; //No I18N

	/**
	 * These hold the SQL aliases START_TIME and END_TIME that the list queries produce, so they
	 * can go straight into an ORDER BY; together with REPORTED_TIME and SCORE they are the only
	 * sort keys the list builders accept.
	 */
	public static final String FIRST_SEEN = "START_TIME"; //No I18N
	public static final String LAST_SEEN = "END_TIME"; //No I18N
	public static final String REPORTED_TIME = "REPORTED_TIME"; //No I18N
	public static final String OFFENDER_COUNT = "OFFENDER_COUNT"; //No I18N
	public static final String VICTIM_COUNT = "VICTIM_COUNT"; //No I18N

	public static final String STATUS_OPEN = "Open"; //No I18N
	public static final String STATUS_IN_PROGRESS = "In Progress"; //No I18N
	public static final String STATUS_CLOSED = "Closed"; //No I18N
	public static final String STATUS_FALSE_POSITIVE = "False Positive"; //No I18N

	/**
	 * Compared case-insensitively with entries of the SEVERITY filter and stored as the SEVERITY
	 * value of each event map.
	 */
	public static final String SEVERITY_CRITICAL = "CRITICAL"; //No I18N
	public static final String SEVERITY_HIGH = "HIGH"; //No I18N
	public static final String SEVERITY_MEDIUM = "MEDIUM"; //No I18N
	public static final String SEVERITY_LOW = "LOW"; //No I18N

	public static final String ASSET_TYPE_OFFENDER = "OFFENDER"; //No I18N
	public static final String ASSET_TYPE_VICTIM = "VICTIM"; //No I18N

	public static final String EVENT_TYPE_SIGNATURE_DETECTION = "Signature Detection"; //No I18N

	/**
	 * Each NFA table select divides TOS by 4, while the overall list reads the already divided TOS
	 * back out of the NFARAW union and qualifies the two name columns with that alias; both lists
	 * keep the same 25-column order, which getNFARawConvMapFromResultVector reads by index 0 to
	 * 24.
	 */
	public static final String NFA_RAW_SELECT_COLUMNS = "UID, SRC_ADDR_ID, SRC_NAME, DST_ADDR_ID, DST_NAME, SRC_CATEGORY, DST_CATEGORY, SRC_MAC_ADDR, DST_MAC_ADDR, PROT_ID, PORT, DST_PORT, FLOW_START_TIME, FLOW_END_TIME, COLLECTION_TIME, OCTETS, PACKETS, SRC_AS, DST_AS, TOS/4 as TOS, TCP_FLAGS, NEXTHOP, APP_ID, SRC_IF, DST_IF"; //No I18N
	public static final String NFA_RAW_OVERALL_SELECT_COLUMNS = "UID, SRC_ADDR_ID, NFARAW.SRC_NAME, DST_ADDR_ID, NFARAW.DST_NAME, SRC_CATEGORY, DST_CATEGORY, SRC_MAC_ADDR, DST_MAC_ADDR, PROT_ID, PORT, DST_PORT, FLOW_START_TIME, FLOW_END_TIME, COLLECTION_TIME, OCTETS, PACKETS, SRC_AS, DST_AS, TOS, TCP_FLAGS, NEXTHOP, APP_ID, SRC_IF, DST_IF"; //No I18N

	/**
	 * Upper bound on the names kept per event by the ROW_NUMBER filter in both name-list queries.
	 */
	public static final int OFFENDER_VICTIM_PER_EVENT = 4;
	public static final int CRITICAL_EVENT_TIMELINE_BAR_COUNT = 6;

	/**
	 * Score bands: 75 or more is critical, 50 to 74 high, 25 to 49 medium and anything lower is
	 * low; the SEVERITY filter and both row mappers use the same cut points, so a score of 60 is
	 * HIGH in each.
	 */
	public static final int CRITICAL_SCORE_LIMIT = 75;
	public static final int HIGH_SCORE_LIMIT = 50;
	public static final int MEDIUM_SCORE_LIMIT = 25;
	public static final int LOW_SCORE_LIMIT = 0;

	/**
	 * RULEMAP_ID packs two identifiers: the remainder after dividing by 1000000 is the rule ID and
	 * the quotient is the resource ID, so 42000017 gives rule 17 and resource 42; these
	 * expressions are spliced into SQL IN filters.
	 */
	public static final String RULEID_FROM_RULEMAPID = "MOD(NDR_Event.RULEMAP_ID, 1000000)";
	public static final String RESOURCEID_FROM_RULEMAPID = "DIV(NDR_Event.RULEMAP_ID, 1000000)";

	private static final Logger NDRLOGGER = Logger.getLogger(NDRAPIUtil.class.getName());

	/**
	 * A null or blank pattern falls back to the default pattern; the formatter from TimeZoneUtil
	 * renders the timestamp in the given zone.
	 */
	public static String getDateStringWithoutTZ(Timestamp ts, String timeZone, String timeFormat)
	{
		if(timeFormat == null || "".equals(timeFormat.trim()))
		{
			timeFormat = "d MMM yyyy hh:mm:ss a z"; //No I18N
		}
		SimpleDateFormat display = TimeZoneUtil.getSimpleDateFormat(timeFormat, timeZone);
		return display.format(ts);
	}

	/**
	 * Truncates to the start of the hour in the JVM default zone by subtracting the minute, second
	 * and millisecond fields, so 10:37:12.500 becomes 10:00:00.000; the query builders use it to
	 * align range bounds to the hourly grid of the raw tables.
	 */
	public static Long getStartHourTime(Long eventTime)
	{
		Calendar cs = Calendar.getInstance();
		cs.setTimeZone(TimeZone.getDefault());
		cs.setTimeInMillis(eventTime);
		cs.setTimeInMillis(cs.getTimeInMillis() - ((cs.get(Calendar.MINUTE) * 60 * 1000) + (cs.get(Calendar.SECOND) * 1000) + (cs.get(Calendar.MILLISECOND))));
		return cs.getTimeInMillis();
	}

	/**
	 * Applies the same truncation and then adds 3599999 ms to reach the last millisecond of the
	 * hour, so 10:37:12.500 becomes 10:59:59.999, an inclusive upper bound for the hour.
	 */
	public static Long getEndHourTime(Long eventTime)
	{
		Calendar cs = Calendar.getInstance();
		cs.setTimeZone(TimeZone.getDefault());
		cs.setTimeInMillis(eventTime);
		cs.setTimeInMillis(cs.getTimeInMillis() - ((cs.get(Calendar.MINUTE) * 60 * 1000) + (cs.get(Calendar.SECOND) * 1000) + (cs.get(Calendar.MILLISECOND))) + 3599999);
		return cs.getTimeInMillis();
	}

	/**
	 * Returns the names of raw-event tables whose START_INDEX to END_INDEX span overlaps the
	 * wanted window, treating an END_INDEX of -1 as open-ended. Without an event ID the window is
	 * the hour-aligned stTime to edTime; with one or more event IDs it comes from the events
	 * themselves: a table must start no later than the end of the earliest event's hour bucket and
	 * end no earlier than the start of the latest event's bucket, with buckets measured on the
	 * grid anchored at the start hour of stTime.
	 */
	public static ArrayList<String> getRawEventTablesListForTime(long stTime, long edTime, Object ndrEventID)
	{
		LinkedList<Object> whereCrit = new LinkedList<>();
		String query = null;
		if(ndrEventID != null)
		{
			query = "select LOOKUP_TABLENAME from NDR_RawMetatable "; //No I18N
			// Each start-hour value is pushed just before the subquery text holding its MOD
			// marker, and getWhereQueryForEvents then appends the event ID values, so the list
			// order matches marker order across both subqueries.
			whereCrit.add(getStartHourTime(stTime));
			query += "where START_INDEX <= (select min(NDR_Event.REPORTED_TIME + 3600000 - MOD((NDR_Event.REPORTED_TIME-?),3600000)) from ndr_event " + getWhereQueryForEvents( null, null, null, null, whereCrit, ndrEventID, null, null) + ") "; //No I18N
			whereCrit.add(getStartHourTime(stTime));
			query += "and (END_INDEX >= (select max(NDR_Event.REPORTED_TIME - MOD((NDR_Event.REPORTED_TIME-?),3600000)) from ndr_event " + getWhereQueryForEvents(null, null, null, null, whereCrit, ndrEventID, null, null) + ") or END_INDEX = -1)"; //No I18N
		}
		else
		{
			// Overlap test: the table begins no later than the window end and ends no earlier than
			// the window start, which is why the end-hour value is bound first.
			query = "select LOOKUP_TABLENAME from NDR_RawMetatable where START_INDEX <= ? and (END_INDEX >= ? or END_INDEX = -1)"; // No I18N
			whereCrit.add(getEndHourTime(edTime));
			whereCrit.add(getStartHourTime(stTime));
		}
		return DBQueryUtil.getInstance().executeQueryForSingleColumn(query, whereCrit);
	}

	/**
	 * Converts every element with getLong, so a non-numeric element raises a JSONException from
	 * org.json; an empty array gives an empty result.
	 */
	public static Long[] getLongArrayFromJSONArray(JSONArray jsonArray)
	{
		Long[] longArray =  new Long[jsonArray.length()];
		for(int i=0; i<jsonArray.length(); i++)
		{
			longArray[i] = jsonArray.getLong(i);
		}
		return longArray;
	}

	public static String[] getStringArrayFromJSONArray(JSONArray jsonArray)
	{
		String[] stringArray =  new String[jsonArray.length()];
		for(int i=0; i<jsonArray.length(); i++)
		{
			stringArray[i] = jsonArray.getString(i);
		}
		return stringArray;
	}

	/**
	 * Emits one '?' per element, comma-separated with a trailing space (three elements give "?, ?,
	 * ? "), and appends each element to whereCrit in the same order. The type argument only
	 * selects how elements are read: a Long instance reads them as longs and anything else as
	 * strings, which is why callers pass 0l or "". An empty list yields empty text.
	 */
	private static String getQueryListForINCriteria(JSONArray list, LinkedList<Object> whereCrit, Object type)
	{
		StringBuilder query = new StringBuilder();
		for(int i=0; i<list.length(); i++)
		{
			query.append("?").append(i < list.length() - 1 ? ", " : " "); //No I18N
			if(type instanceof Long)
			{
				whereCrit.add(list.getLong(i));
			}
			else
			{
				whereCrit.add(list.getString(i));
			}
		}
		return query.toString();
	}

	/**
	 * Produces the same placeholder text for an object array, binding the elements as they are.
	 */
	public static String getQueryListForINCriteria(Object[] list, LinkedList<Object> whereCrit)
	{
		StringBuilder query = new StringBuilder();
		for(int i=0; i<list.length; i++)
		{
			query.append("?").append(i < list.length - 1 ? ", " : " "); //No I18N
			whereCrit.add(list[i]);
		}
		return query.toString();
	}

	public static String getOverAllQueryFromFramework(long startTime, long endTime, LinkedList<Object> whereCrit, String selectColumn, String rawTable, String rawColumn, String groupByColumn, Object eventID, Long[] ruleIds, JSONObject filters, String scoreColumnQuery, Long minScore)
	{
		return getOverAllQueryFromFramework(startTime, endTime, whereCrit, selectColumn, rawTable, rawColumn, groupByColumn, eventID, ruleIds, filters, scoreColumnQuery, minScore, null);
	}

	/**
	 * Builds a SELECT that joins NDR_Event to one raw table limited to the hour-aligned window,
	 * matching raw rows with the same RULEMAP_ID whose EVENT_TIME lies in the hour bucket of the
	 * event's REPORTED_TIME. rawColumn names extra raw columns exposed through the alias M for
	 * selectColumn and groupByColumn. Bind values go in as window start, window end, the start
	 * hour twice for the ON clause, then the WHERE values, matching marker order.
	 */
	public static String getOverAllQueryFromFramework(long startTime, long endTime, LinkedList<Object> whereCrit, String selectColumn, String rawTable, String rawColumn, String groupByColumn, Object eventID, Long[] ruleIds, JSONObject filters, String scoreColumnQuery, Long minScore, Long[] resourceIDArr)
	{
		StringBuilder fromQuery = new StringBuilder("select ").append(selectColumn).append(" from NDR_Event "); //No I18N

		fromQuery.append("inner join (select RULEMAP_ID,EVENT_TIME"); //No I18N
		if(rawColumn != null)
		{
			fromQuery.append(",").append(rawColumn); //No I18N
		}
		fromQuery.append(" from ").append(rawTable).append(" where EVENT_TIME>=? AND EVENT_TIME<=?) M "); //No I18N
		whereCrit.add(getStartHourTime(startTime));
		whereCrit.add(getEndHourTime(endTime));

		// The bucket start is REPORTED_TIME minus its offset into the hour grid anchored at the
		// start hour: with a start hour of 10:00 and an event at 12:15, MOD gives 15 minutes, so
		// raw rows from 12:00 inclusive to 13:00 exclusive are joined.
		fromQuery.append("on NDR_Event.RULEMAP_ID=M.RULEMAP_ID AND M.EVENT_TIME>=(NDR_Event.REPORTED_TIME - MOD((NDR_Event.REPORTED_TIME-?),3600000)) AND M.EVENT_TIME<(NDR_Event.REPORTED_TIME + 3600000 - MOD((NDR_Event.REPORTED_TIME-?),3600000)) "); //No I18N
		whereCrit.add(getStartHourTime(startTime));
		whereCrit.add(getStartHourTime(startTime));

		// The event filter is appended after the join so its bind values follow the four added
		// above.
		fromQuery.append(getWhereQueryForEvents(ruleIds, startTime, endTime, filters, whereCrit, eventID, scoreColumnQuery, minScore, resourceIDArr));
		if(groupByColumn != null)
		{
			fromQuery.append(" group by ").append(groupByColumn).append(" "); //No I18N
		}
		return fromQuery.toString();
	}

	public static String getWhereQueryForEvents(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, Object eventID, String scoreColumnQuery, Long minScore)
	{
		return getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, scoreColumnQuery, minScore, null);
	}

	/**
	 * Builds the WHERE clause shared by every event query. Without eventID it limits REPORTED_TIME
	 * to sTime through eTime inclusive; a Long other than -1 matches one event and a JSONArray
	 * matches a list of events; every later condition starts with AND. Each bind value is appended
	 * to whereCrit in text order, so the caller's list must already hold the values of any earlier
	 * markers in the same statement.
	 */
	public static String getWhereQueryForEvents(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, Object eventID, String scoreColumnQuery, Long minScore, Long[] resourceIDArr)
	{
		StringBuilder query = new StringBuilder();
		query.append("where ");
		if(eventID == null)
		{
			query.append("NDR_Event.REPORTED_TIME>=? AND NDR_Event.REPORTED_TIME<=? "); //No I18N
			whereCrit.add(sTime);
			whereCrit.add(eTime);
		}
		else
		{
			if(eventID instanceof Long && (Long)eventID != -1)
			{
				query.append("NDR_Event.EVENT_ID = ? "); //No I18N
				whereCrit.add(eventID);
			}
			if(eventID instanceof JSONArray)
			{
				query.append("NDR_Event.EVENT_ID in (").append(getQueryListForINCriteria((JSONArray)eventID, whereCrit, 0l)).append(") "); //No I18N
			}
		}
		if(ruleIds != null)
		{
			query.append("AND ").append(RULEID_FROM_RULEMAPID).append(" IN (").append(getQueryListForINCriteria(ruleIds, whereCrit)).append(") "); //No I18N
		}
		// A minimum score applies only when both the score expression and the minimum are given;
		// the expression is spliced in as text and only minScore is bound.
		if(scoreColumnQuery != null && minScore != null)
		{
			query.append("AND ").append(scoreColumnQuery).append(" >= ? "); //No I18N
			whereCrit.add(minScore);
		}
		if(resourceIDArr != null && resourceIDArr.length > 0)
		{
			query.append("AND ").append(RESOURCEID_FROM_RULEMAPID).append(" IN (").append(getQueryListForINCriteria(resourceIDArr, whereCrit)).append(") "); //No I18N
		}
		// Recognised keys are STATUS, EVENT_SOURCE, MITRE_TACTIC, PROBLEM and SEVERITY; each is
		// used only when present and non-empty, and all of them must match together.
		if(filters != null && !filters.isEmpty())
		{
			if(filters.has("STATUS") && !filters.getJSONArray("STATUS").isEmpty()) //No I18N
			{
				query.append("AND STATUS in ( "); //No I18N
				query.append(getQueryListForINCriteria(filters.getJSONArray("STATUS"), whereCrit, ""));
				query.append(") ");
			}
			if(filters.has("EVENT_SOURCE") && !filters.getJSONArray("EVENT_SOURCE").isEmpty()) //No I18N
			{
				// Event source names are mapped to asset IDs through assetsVSID, names without an
				// entry are dropped, and the remaining asset IDs are turned into resource IDs.
				String[] assetNames = getStringArrayFromJSONArray(filters.getJSONArray("EVENT_SOURCE")); //No I18N
				ArrayList<Long> assetIDs = new ArrayList<Long>();
				for(String assetName : assetNames)
				{
					Long assetID = AssetsDiscoveryUtil.assetsVSID.get(assetName);
					if(assetID != null)
					{
						assetIDs.add(assetID);
					}
				}
				Long[] resourceIDs = ResourceCatalog.getInstance().getResourceIdList(assetIDs);
				if(resourceIDs != null && resourceIDs.length != 0)
				{
					query.append("AND ").append(RESOURCEID_FROM_RULEMAPID).append(" IN (").append(getQueryListForINCriteria(resourceIDs, whereCrit)).append(") "); //No I18N
				}
				else
				{
					// When no resource matches, an always-false condition is added so the filter
					// yields no events instead of being ignored.
					query.append("AND 1=0 ");
				}
			}
			if(filters.has("MITRE_TACTIC") && !filters.getJSONArray("MITRE_TACTIC").isEmpty()) //No I18N
			{
				// Tactic IDs become rule IDs through the stream catalog; a null result adds no
				// condition, so the tactic filter then has no effect.
				Long[] ruleIDs =  StreamCatalog.getInstance().getRuleIDsForTactics(getLongArrayFromJSONArray(filters.getJSONArray("MITRE_TACTIC"))); //No I18N
				if(ruleIDs != null)
				{
					query.append("AND ").append(RULEID_FROM_RULEMAPID).append(" IN (").append(getQueryListForINCriteria(ruleIDs, whereCrit)).append(") ");
				}
			}
			if(filters.has("PROBLEM") && !filters.getJSONArray("PROBLEM").isEmpty()) //No I18N
			{
				Long[] ruleIDs =  StreamCatalog.getInstance().getRuleIdsForProblems(getLongArrayFromJSONArray(filters.getJSONArray("PROBLEM"))); //No I18N
				if(ruleIDs != null)
				{
					query.append("AND ").append(RULEID_FROM_RULEMAPID).append(" IN (").append(getQueryListForINCriteria(ruleIDs, whereCrit)).append(") ");
				}
			}
			// Each severity name becomes a score band over scoreColumnQuery and the bands are
			// joined with OR: ["HIGH", "LOW"] gives (score >= ? AND score < ?) OR (score < ?)
			// bound to 50, 75 and 25. This part depends on scoreColumnQuery being supplied.
			if(filters.has("SEVERITY") && !filters.getJSONArray("SEVERITY").isEmpty()) //No I18N
			{
				JSONArray severityArr = filters.getJSONArray("SEVERITY"); //No I18N
				query.append("AND ( ");
				for(int i=0; i<severityArr.length(); i++)
				{
					String severity = severityArr.getString(i);
					if(i != 0)
					{
						query.append("OR ");
					}
					if(SEVERITY_CRITICAL.equalsIgnoreCase(severity))
					{
						query.append("(").append(scoreColumnQuery).append(" >= ? ) "); //No I18N
						whereCrit.add(CRITICAL_SCORE_LIMIT);
					}
					else if(SEVERITY_HIGH.equalsIgnoreCase(severity))
					{
						query.append("(").append(scoreColumnQuery).append(" >= ? AND ").append(scoreColumnQuery).append(" < ? ) "); //No I18N
						whereCrit.add(HIGH_SCORE_LIMIT);
						whereCrit.add(CRITICAL_SCORE_LIMIT);
					}
					else if(SEVERITY_MEDIUM.equalsIgnoreCase(severity))
					{
						query.append("(").append(scoreColumnQuery).append(" >= ? AND ").append(scoreColumnQuery).append(" < ? ) "); //No I18N
						whereCrit.add(MEDIUM_SCORE_LIMIT);
						whereCrit.add(HIGH_SCORE_LIMIT);
					}
					else if(SEVERITY_LOW.equalsIgnoreCase(severity))
					{
						query.append("(").append(scoreColumnQuery).append(" < ? ) "); //No I18N
						whereCrit.add(MEDIUM_SCORE_LIMIT);
					}
				}
				query.append(") ");
			}
		}
		return query.toString();
	}

	/**
	 * Computes event rows from the raw tables: for each raw table overlapping the window, the join
	 * grouped per event yields the first and last EVENT_TIME and the summed ACTUAL_VALUE, and the
	 * outer query regroups the union so an event spread across several tables ends up with one row
	 * holding the overall first, last and total. The column order is what the full row mapper
	 * reads.
	 */
	public static String getListEventsQueryForNDRTechniqueOld(Long[] ruleIds, Long sTime, Long eTime, String sortBy, String order, JSONObject filters, LinkedList<Object> whereCrit, Long eventID, Long pageCount, Long rows, Long minScore, Long[] resourceIdArr)
	{
		long currentTime = System.currentTimeMillis();
		// Score is the sum of the two score columns times e raised to the integer quotient of
		// (REPORTED_TIME minus now) by 864000000. Past events give a non-positive quotient, so the
		// factor stays 1 until the age reaches the divisor and then drops by a factor of e per
		// step; an age of 1,728,000,000 ms gives a quotient of -2 and a factor of about 0.135. The
		// current time is written into the SQL text, so scores are relative to when the query was
		// built.
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-" + currentTime + "),864000000)) "; //No I18N
		String selectColumn = "EVENT_ID, REPORTED_TIME, THRESHOLD, NDR_Event.RULEMAP_ID as RULEMAP_ID, STATUS, min(M.EVENT_TIME) as START_TIME, max(M.EVENT_TIME) as END_TIME, SUM(ACTUAL_VALUE) as ACTUAL_VALUE, "+ scoreColumnQuery + "as SCORE"; //No I18N
		String groupByColumn = "EVENT_ID, REPORTED_TIME, THRESHOLD, NDR_Event.RULEMAP_ID, STATUS, RULE_ASSET_SCORE, OFFENDER_THRESHOLD_SCORE"; //No I18N
		ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
		StringBuilder query = new StringBuilder();
		query.append("select EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, min(START_TIME) as START_TIME, max(END_TIME) as END_TIME, SUM(ACTUAL_VALUE) as ACTUAL_VALUE, SCORE from ("); //No I18N
		for(int j=0; j<tableList.size(); j++)
		{
			if(j != 0)
			{
				query.append(" union all ");
			}
			// Each table's subquery collects its values into its own list, which is then appended
			// whole so the value order follows the order of the union.
			LinkedList<Object> tempCrit = new LinkedList<Object>();
			query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn, tableList.get(j), "RAW_UID, ACTUAL_VALUE", groupByColumn, eventID, ruleIds, filters, scoreColumnQuery, minScore, resourceIdArr)); //No I18N
			whereCrit.addAll(tempCrit);
		}
		query.append(") as subQuery group by EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, SCORE ");
		// Only whitelisted sort keys reach the SQL and any other sortBy leaves the result
		// unordered; the direction is DESC only when asked for, else ASC, and EVENT_ID breaks
		// ties.
		if(FIRST_SEEN.equalsIgnoreCase(sortBy) || LAST_SEEN.equalsIgnoreCase(sortBy) || REPORTED_TIME.equalsIgnoreCase(sortBy) || SCORE.equalsIgnoreCase(sortBy))
		{
			query.append("order by ").append(sortBy).append(" ").append(DESCENDING_ORDER.equalsIgnoreCase(order) ? DESCENDING_ORDER : ASCENDING_ORDER).append(", EVENT_ID desc"); //No I18N
		}
		// The limit is one more than rows and the offset skips earlier pages: page 3 with 25 rows
		// gives limit 26 offset 50, while page 1 or a null page adds no offset.
		if(rows != null)
		{
			query.append(" limit ").append(rows + 1); //No I18N
		}
		if(pageCount != null && pageCount > 1 && rows != null)
		{
			query.append(" offset ").append((pageCount - 1)*rows); //No I18N
		}
		return query.toString();
	}
	
	/**
	 * Reads the stored MIN_TIME, MAX_TIME and TOTAL_VALUE straight from NDR_EVENT instead of
	 * joining raw tables; a request for a specific event ID goes through the raw-table version
	 * instead. Both produce the same column order and feed the same row mapper, but ties are
	 * broken by EVENT_ID ascending here and descending in the raw version.
	 */
	public static String getListEventsQueryForNDRTechnique(Long[] ruleIds, Long sTime, Long eTime, String sortBy, String order, JSONObject filters, LinkedList<Object> whereCrit, Long eventID, Long pageCount, Long rows, Long minScore, Long[] resourceIdArr)
	{
		if(eventID != null)
		{
			return getListEventsQueryForNDRTechniqueOld(ruleIds, sTime, eTime, sortBy, order, filters, whereCrit, eventID, pageCount, rows, minScore, resourceIdArr);
		}
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-" + currentTime + "),864000000)) "; //No I18N
		StringBuilder query = new StringBuilder();
		query.append("select EVENT_ID, REPORTED_TIME, THRESHOLD, NDR_Event.RULEMAP_ID, STATUS, MIN_TIME as START_TIME, MAX_TIME as END_TIME, ").append("TOTAL_VALUE, ").append(scoreColumnQuery).append("as SCORE ").append("from NDR_EVENT ").append(getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, scoreColumnQuery, minScore, resourceIdArr));
		if(FIRST_SEEN.equalsIgnoreCase(sortBy) || LAST_SEEN.equalsIgnoreCase(sortBy) || REPORTED_TIME.equalsIgnoreCase(sortBy) || SCORE.equalsIgnoreCase(sortBy))
		{
			query.append("order by ").append(sortBy).append(" ").append(DESCENDING_ORDER.equalsIgnoreCase(order) ? DESCENDING_ORDER : ASCENDING_ORDER).append(", EVENT_ID asc"); //No I18N
		}
		if(rows != null)
		{
			query.append(" limit ").append(rows + 1); //No I18N
		}
		if(pageCount != null && pageCount > 1 && rows != null)
		{
			query.append(" offset ").append((pageCount - 1)*rows); //No I18N
		}
		return query.toString();
	}

	/**
	 * Returns up to OFFENDER_VICTIM_PER_EVENT distinct names per event taken from the raw rows,
	 * ordered by EVENT_ID. Names are grouped within each table and again across the union, then
	 * ROW_NUMBER numbers them within each event so only the first few are kept.
	 */
	public static String getNameListQueryForNDRTechnique(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Object eventID)
	{
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-" + currentTime + "),864000000)) "; //No I18N
		// The CASE chooses the column by OFFENDER_VICTIM_TYPE: for type 1 an offender is SRC_NAME
		// and a victim DST_NAME, and any other type swaps them; the GROUP BY repeats the same
		// expression rather than the alias.
		String selectColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + (offender ? "SRC_NAME" : "DST_NAME") + " ELSE " + (offender ? "DST_NAME" : "SRC_NAME") + " END as NAME"; //No I18N
		String groupByColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + (offender ? "SRC_NAME" : "DST_NAME") + " ELSE " + (offender ? "DST_NAME" : "SRC_NAME") + " END"; //No I18N
		ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
		StringBuilder query = new StringBuilder();
		query.append("WITH RankedNames AS ( SELECT EVENT_ID, NAME, ROW_NUMBER() OVER ") //No I18N
				.append("(PARTITION BY EVENT_ID) AS rn FROM ") //No I18N
				.append("(select EVENT_ID, NAME from (");
		
		for(int j=0; j<tableList.size(); j++)
		{
			if(j != 0)
			{
				query.append(" union all ");
			}
			LinkedList<Object> tempCrit = new LinkedList<Object>();
			// No minimum score is passed, so no score filter is added; the score expression still
			// goes through for a SEVERITY filter.
			query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn, tableList.get(j), "RAW_UID, SRC_NAME, DST_NAME", groupByColumn, eventID, ruleIds, filters, scoreColumnQuery, null)); //No I18N
			whereCrit.addAll(tempCrit);
		}
		
		query.append(") as subQuery1 group by EVENT_ID, NAME) as subQuery2")
				.append(") SELECT EVENT_ID, NAME FROM RankedNames WHERE rn <= ")  //No I18N
				.append(OFFENDER_VICTIM_PER_EVENT)
				.append(" ORDER BY EVENT_ID");
		return query.toString();
	}

	/**
	 * Counts, for each offender or victim name, the number of distinct matching events across all
	 * overlapping raw tables, busiest names first, returning limit plus one rows when a limit is
	 * given.
	 */
	public static String getAllOffenderVictimQueryForNDRTechnique(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Long eventID, Long limit, Long[] resourceIDArr)
	{
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-" + currentTime + "),864000000)) "; //No I18N
		String selectColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + (offender ? "SRC_NAME" : "DST_NAME") + " ELSE " + (offender ? "DST_NAME" : "SRC_NAME") + " END as NAME"; //No I18N
		String groupByColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + (offender ? "SRC_NAME" : "DST_NAME") + " ELSE " + (offender ? "DST_NAME" : "SRC_NAME") + " END"; //No I18N
		ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
		StringBuilder query = new StringBuilder();
		query.append("select NAME, count(distinct(EVENT_ID)) as NAME_COUNT from ("); //No I18N
		for(int j=0; j<tableList.size(); j++)
		{
			if(j != 0)
			{
				query.append(" union all ");
			}
			LinkedList<Object> tempCrit = new LinkedList<Object>();
			query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn, tableList.get(j), "RAW_UID, SRC_NAME, DST_NAME", groupByColumn, eventID, ruleIds, filters, scoreColumnQuery, null, resourceIDArr)); //No I18N
			whereCrit.addAll(tempCrit);
		}
		query.append(") as subQuery group by NAME order by NAME_COUNT desc");
		if(limit != null)
		{
			query.append(" limit ").append(limit + 1); //No I18N
		}
		return query.toString();
	}

	/**
	 * Produces the same per-event name list from NDR_Event_Offenders or NDR_Event_Victims joined
	 * on EVENT_ID instead of the raw tables, so no table lookup runs and all bind values come from
	 * the WHERE clause.
	 */
	public static String getNameListQueryForNDRTechniqueAgg(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Object eventID)
	{
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-" + currentTime + "),864000000)) "; //No I18N
		StringBuilder query = new StringBuilder();
		query.append("WITH RankedNames AS ( SELECT EVENT_ID, NAME, ROW_NUMBER() OVER (PARTITION BY EVENT_ID) AS rn FROM ") //No I18N
				.append("(select NDR_Event.EVENT_ID as EVENT_ID, NAME from NDR_Event ") //No I18N
				.append("inner join ").append(offender ? "NDR_Event_Offenders" : "NDR_Event_Victims").append(" O ") //No I18N
				.append("on NDR_Event.EVENT_ID=O.EVENT_ID ") //No I18N
				.append(getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, scoreColumnQuery, null)) //No I18N
				.append("group by NDR_Event.EVENT_ID, NAME) as subQuery") //No I18N
				.append(") SELECT EVENT_ID, NAME FROM RankedNames WHERE rn <= ")  //No I18N
				.append(OFFENDER_VICTIM_PER_EVENT) //No I18N
				.append(" ORDER BY EVENT_ID"); //No I18N
		return query.toString();
	}
	
	/**
	 * Counts events per name from the offender or victim table; a specific event ID goes through
	 * the raw-table version. The limit is applied here only when positive, while the raw version
	 * applies any non-null limit.
	 */
	public static String getAllOffenderVictimQueryForNDRTechniqueAgg(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Long eventID, Long limit, Long[] resourceIDArr)
	{
		if(eventID != null)
		{
			return getAllOffenderVictimQueryForNDRTechnique(ruleIds, sTime, eTime, filters, whereCrit, offender, eventID, limit, resourceIDArr);
		}
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-" + currentTime + "),864000000)) "; //No I18N
		StringBuilder query = new StringBuilder("select NAME, count(distinct(NDR_Event.EVENT_ID)) as NAME_COUNT from NDR_Event "); //No I18N
		query.append("inner join ").append(offender ? "NDR_Event_Offenders" : "NDR_Event_Victims").append(" O "); //No I18N
		query.append("on NDR_Event.EVENT_ID=O.EVENT_ID "); //No I18N
		query.append(getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, scoreColumnQuery, null, resourceIDArr)); //No I18N
		query.append("group by NAME order by NAME_COUNT desc "); //No I18N
		if(limit != null && limit > 0)
		{
			query.append(" limit ").append(limit + 1); //No I18N
		}
		return query.toString();
	}

	/**
	 * Builds one page of the flow records behind the matching events, newest COLLECTION_TIME
	 * first. It first looks up the NFA raw tables of the routers involved and returns null without
	 * touching whereCrit when there are none. Otherwise the RAWUIDS clause gathers the raw UIDs
	 * from the event joins, which is the only part carrying bind values, and each NFA table is
	 * unioned with its rows limited to those UIDs. Paging uses a limit of rows plus one and an
	 * offset of (pageCount - 1) * rows.
	 */
	public static String getRawDataQueryFromNFAForNDREvent(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, Long eventID, int pageCount, int rows)
	{
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-" + currentTime + "),864000000)) "; //No I18N
		// This lookup runs its queries right away, unlike the builders around it.
		ArrayList<String> nfaRawTablesList = getNFARawTableListNDREvent(ruleIds, sTime, eTime, filters, eventID, scoreColumnQuery);
		if(nfaRawTablesList != null && !nfaRawTablesList.isEmpty())
		{
			String selectColumn = "RAW_UID, EVENT_TIME"; //No I18N
			ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
			StringBuilder query = new StringBuilder();
			query.append("WITH RAWUIDS as (select RAW_UID from (");
			for(int j=0; j<tableList.size(); j++)
			{
				if(j != 0)
				{
					query.append(" union all ");
				}
				LinkedList<Object> tempCrit = new LinkedList<Object>();
				query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn, tableList.get(j), "RAW_UID", null, eventID, ruleIds, filters, scoreColumnQuery, null)); //No I18N
				whereCrit.addAll(tempCrit);
			}
			query.append(") as subQuery"); // No I18N
			query.append(") select ").append(NFA_RAW_OVERALL_SELECT_COLUMNS).append(" from ("); //No I18N
			for(int i=0; i<nfaRawTablesList.size(); i++)
			{
				if(i != 0)
				{
					query.append(" union all ");
				}
				query.append("select ").append(NFA_RAW_SELECT_COLUMNS).append(" from ").append(nfaRawTablesList.get(i)).append(" where UID in (select RAW_UID from RAWUIDS)"); // No I18N
			}
			query.append(") as NFARAW order by COLLECTION_TIME desc limit ").append(rows + 1); //No I18N
			if(pageCount > 1)
			{
				query.append(" offset ").append((pageCount -1) * rows); //No I18N
			}
			return query.toString();
		}
		return null;

	}

	/**
	 * Works in two steps: it queries the distinct ROUTER_IDs of raw rows joined to the matching
	 * events, then looks up the RawMetaTable names that overlap the window, or the events' hour
	 * buckets when an event ID is given, for those device IDs. One whereCrit list serves both
	 * steps and is cleared in between so the second query's values start fresh.
	 */
	private static ArrayList<String> getNFARawTableListNDREvent(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, Long eventID, String scoreColumnQuery)
	{
		String selectColumn = "distinct(ROUTER_ID)"; //No I18N
		ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
		StringBuilder query = new StringBuilder();
		query.append("select distinct(ROUTER_ID) from (");
		LinkedList<Object> whereCrit = new LinkedList<Object>();
		for(int j=0; j<tableList.size(); j++)
		{
			if(j != 0)
			{
				query.append(" union all ");
			}
			LinkedList<Object> tempCrit = new LinkedList<Object>();
			query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn, tableList.get(j), "RAW_UID, ROUTER_ID", null, eventID, ruleIds, filters, scoreColumnQuery, null)); //No I18N
			whereCrit.addAll(tempCrit);
		}
		query.append(") as subQuery");
		List<Long> routerIDs = DBQueryUtil.getInstance().getResult(query.toString(), whereCrit);
		query = new StringBuilder();
		whereCrit.clear();
		if(eventID == null)
		{
			// Same overlap test as for the raw event tables, so the end-hour value is bound before
			// the start-hour value.
			query.append("select LOOKUP_TABLENAME from RawMetaTable where START_INDEX<=? AND (END_INDEX=-1 or END_INDEX>=?)"); //No I18N
			whereCrit.add(getEndHourTime(eTime));
			whereCrit.add(getStartHourTime(sTime));
		}
		else
		{
			query.append("select LOOKUP_TABLENAME from RawMetaTable ");
			whereCrit.add(getStartHourTime(sTime));
			query.append("where START_INDEX <= (select min(NDR_Event.REPORTED_TIME + 3600000 - MOD((NDR_Event.REPORTED_TIME-?),3600000)) from ndr_event ").append(getWhereQueryForEvents(null, null, null, null, whereCrit, eventID, null, null)).append(") ");
			whereCrit.add(getStartHourTime(sTime));
			query.append("and (END_INDEX >= (select max(NDR_Event.REPORTED_TIME - MOD((NDR_Event.REPORTED_TIME-?),3600000)) from ndr_event ").append(getWhereQueryForEvents(null, null, null, null, whereCrit, eventID, null, null)).append(") or END_INDEX = -1)");
		}
		// The device condition is appended after either branch so its router-ID values follow the
		// time values.
		query.append(" AND DEVICE_ID in ( ");
		query.append(getQueryListForINCriteria(routerIDs.toArray(new Long[0]), whereCrit));
		query.append(")");
		NDRLOGGER.info("getNFARawTableListNDREvent query = "+query.toString()+", criteria = "+whereCrit);
		return DBQueryUtil.getInstance().executeQueryForSingleColumn(query.toString(), whereCrit);
	}

	/**
	 * A null or empty string gives null, and malformed JSON prints its stack trace and also gives
	 * null; getWhereQueryForEvents treats a null filter object as no filters.
	 */
	public static JSONObject getFilterForEvents(String filters)
	{
		if(filters == null || filters.isEmpty())
		{
			return null;
		}
		JSONObject obj = null;
		try
		{
			obj = new JSONObject(filters);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return obj;
	}

	/**
	 * Sorts the entries by the Long held under subKey in each inner map, ascending for ASC and
	 * descending for anything else. Arrays.sort on objects is stable, so equal values keep the
	 * insertion order of the LinkedHashMap. The inner maps come back in a new list and the map
	 * itself is not reordered.
	 */
	public static ArrayList<HashMap<String, Object>> sortEventListMapBasedOnValue(LinkedHashMap<Long, HashMap<String, Object>> map, String subKey, String order)
	{
		Set set = map.entrySet();
		Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
		Arrays.sort(entries, new Comparator(){
			@SuppressWarnings("unchecked")
			public int compare(Object lhs, Object rhs)
			{
				Map.Entry le = (Map.Entry) lhs;
				Map.Entry re = (Map.Entry) rhs;
				Long lhsValue = (Long)((HashMap<String, Object>)le.getValue()).get(subKey);
				Long rhsValue = (Long)((HashMap<String, Object>)re.getValue()).get(subKey);
				if(order.equalsIgnoreCase(ASCENDING_ORDER))
				{
					return lhsValue.compareTo(rhsValue);
				}
				else
				{
					return rhsValue.compareTo(lhsValue);
				}
			}
		});
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		for (Map.Entry entry : entries)
		{
			resultList.add((HashMap<String, Object>)entry.getValue());
		}
		return resultList;
	}

	/**
	 * Short mapper for rows holding event ID, reported time, RULEMAP_ID and score as strings. It
	 * resolves rule and resource from RULEMAP_ID, takes the stream for that rule and the resource
	 * context, and from the stream's problem derives the event name and tactic list. A null or
	 * empty row gives null.
	 */
	public static HashMap<String, Object> getEventDetailsMapFromResultVector(ArrayList<String> indVector, String tZone, String timeFormat)
	{
		if(indVector != null && !indVector.isEmpty())
		{
			HashMap<String, Object> indMap = new HashMap<String, Object>();
			Long eventID = Long.parseLong(indVector.get(0));
			long reportedTime = Long.parseLong(indVector.get(1));
			Long ruleMapID = Long.parseLong(indVector.get(2));
			Long ruleID = NDRStorageUtil.getRuleIDForRuleMapID(ruleMapID);
			Long resourceID = NDRStorageUtil.getResourceIDForRuleMapID(ruleMapID);
			NDRResource resource = ResourceCatalog.getInstance().get(resourceID);
			Long assetID = resource.getAssetId();
			// Only the first stream returned for the rule and context is used for the
			// offender/victim type and the problem.
			Long[] streams = StreamCatalog.getInstance().getStreamForRule(ruleID, resource.getContext());
			Stream stream = StreamCatalog.getInstance().get(streams[0]);
			Long offenderVictimType = stream.getOffenderVictimType();
			Problem problem = ProblemCatalog.getInstance().get(stream.getProblemID());
			String eventName = NDRI18NCatalog.getInstance().getString(problem.getName());
			Long[] techniqueIDs = problem.getTechniqueIDs();
			// Several techniques can share a tactic, so the HashSet lists each tactic once; the
			// trailing separator is then cut, so tactics A and B give "A, B".
			HashSet<Long> tacticIDs = new HashSet<Long>();
			if(techniqueIDs != null)
			{
				for(Long tech : techniqueIDs)
				{
					tacticIDs.add(TechniqueCatalog.getInstance().get(tech).getTactic());
				}
			}
			StringBuilder tactics = new StringBuilder();
			for(Long tactic : tacticIDs)
			{
				tactics.append(NDRI18NCatalog.getInstance().getString(TacticCatalog.getInstance().getName(tactic))).append(", ");
			}
			if(tactics.length() > 0)
			{
				tactics.setLength(tactics.length() - 2);
			}
			indMap.put("EVENT_ID", eventID);
			indMap.put("EVENT_NAME", eventName);
			indMap.put("REPORTED_TIME_INMILLIS", reportedTime);
			indMap.put("REPORTED_TIME", getDateStringWithoutTZ(new Timestamp(reportedTime), tZone, timeFormat));
			indMap.put("RULEMAP_ID", ruleMapID);
			indMap.put("RULE_ID", ruleID);
			indMap.put("RESOURCE_ID", resourceID);
			indMap.put("RESOURCE_CONTEXT", ResourceContextCatalog.getInstance().getName(resource.getContext()));
			// For router-context resources the asset ID is a router ID and is mapped to an IP;
			// other resources get the asset name and a critical flag that defaults to false.
			if(!resource.getContext().equals(ResourceContextCatalog.getInstance().getId("ROUTER_ID")))
			{
				indMap.put("ASSET_ID", assetID);
				indMap.put("ASSET_NAME", AssetsDiscoveryUtil.idVSAsset.get(assetID));
				indMap.put("CRITICAL_ASSET", AssetsDiscoveryUtil.criticalAssetMap.getOrDefault(assetID, false));
			}
			else
			{
				indMap.put("ROUTER_ID", assetID);
				indMap.put("ROUTER_IP", NetFlowUtil.getIDVSIP().get(assetID));
			}
			indMap.put("EVENT_SOURCE", AssetsDiscoveryUtil.idVSAsset.get(assetID)); //No I18N
			indMap.put("MITRE_TACTIC", tactics.toString()); //No I18N
			indMap.put("EVENT_TYPE", EVENT_TYPE_SIGNATURE_DETECTION);
			indMap.put("OFFENDER_VICTIM_TYPE", offenderVictimType);
			// The score arrives as decimal text from SQL and is truncated toward zero, so "74.9"
			// becomes 74 and is graded HIGH rather than CRITICAL.
			long score = (long)(Double.parseDouble(indVector.get(3)));
			indMap.put("SCORE", score);

			if(score >= CRITICAL_SCORE_LIMIT)
			{
				indMap.put("SEVERITY", SEVERITY_CRITICAL);
			}
			else if(score >= HIGH_SCORE_LIMIT)
			{
				indMap.put("SEVERITY", SEVERITY_HIGH);
			}
			else if(score >= MEDIUM_SCORE_LIMIT)
			{
				indMap.put("SEVERITY", SEVERITY_MEDIUM);
			}
			else
			{
				indMap.put("SEVERITY", SEVERITY_LOW);
			}
			return indMap;
		}
		return null;
	}

	/**
	 * Full mapper for rows of the list-events queries, whose columns 0 to 8 are event ID, reported
	 * time, threshold, RULEMAP_ID, status, start, end, actual value and score. It fills the same
	 * fields as the short mapper plus threshold, status, times, aggregation type and formatted
	 * values. With fetchTacticTechniques it also adds the tactic and technique tree, description,
	 * causes, suggestions and help link, and when allSeverityMap is given it tallies this event's
	 * severity there.
	 */
	public static HashMap<String, Object> getEventDetailsMapFromResultVector(ArrayList<String> indVector, boolean fetchTacticTechniques, HashMap<String, Long> allSeverityMap, String tZone, String timeFormat)
	{
		if(indVector != null && !indVector.isEmpty())
		{
			HashMap<String, Object> indMap = new HashMap<String, Object>();
			Long eventID = Long.parseLong(indVector.get(0));
			long reportedTime = Long.parseLong(indVector.get(1));
			long threshold = Long.parseLong(indVector.get(2));
			Long ruleMapID = Long.parseLong(indVector.get(3));
			Long ruleID = NDRStorageUtil.getRuleIDForRuleMapID(ruleMapID);
			Long resourceID = NDRStorageUtil.getResourceIDForRuleMapID(ruleMapID);
			NDRResource resource = ResourceCatalog.getInstance().get(resourceID);
			Long assetID = resource.getAssetId();
			Long[] streams = StreamCatalog.getInstance().getStreamForRule(ruleID, resource.getContext());
			Stream stream = StreamCatalog.getInstance().get(streams[0]);
			Long offenderVictimType = stream.getOffenderVictimType();
			Problem problem = ProblemCatalog.getInstance().get(stream.getProblemID());
			String eventName = NDRI18NCatalog.getInstance().getString(problem.getName());
			Long[] techniqueIDs = problem.getTechniqueIDs();
			HashSet<Long> tacticIDs = new HashSet<Long>();
			if(techniqueIDs != null)
			{
				for(Long tech : techniqueIDs)
				{
					tacticIDs.add(TechniqueCatalog.getInstance().get(tech).getTactic());
				}
			}
			StringBuilder tactics = new StringBuilder();
			for(Long tactic : tacticIDs)
			{
				tactics.append(NDRI18NCatalog.getInstance().getString(TacticCatalog.getInstance().getName(tactic))).append(", ");
			}
			if(tactics.length() > 0)
			{
				tactics.setLength(tactics.length() - 2);
			}
			if(fetchTacticTechniques)
			{
				// Tactics are keyed by their localised name and each technique goes into its
				// tactic's TECHNIQUE list, so two techniques of one tactic give one tactic entry
				// holding both.
				HashMap<String, HashMap<String, Object>> allTacticMap = new HashMap<String, HashMap<String, Object>>();
				if(techniqueIDs != null)
				{
					for(Long tech : techniqueIDs)
					{
						Technique technique = TechniqueCatalog.getInstance().get(tech);
						Tactic tactic = TacticCatalog.getInstance().get(technique.getTactic());
						HashMap<String, Object> tacticMap = null;
						if(!allTacticMap.containsKey(NDRI18NCatalog.getInstance().getString(tactic.getName())))
						{
							tacticMap = new HashMap<String, Object>();
							tacticMap.put("ID", tactic.getId());
							tacticMap.put("NAME", NDRI18NCatalog.getInstance().getString(tactic.getName()));
							tacticMap.put("LINK", NDRI18NCatalog.getInstance().getString(tactic.getLink()));
							tacticMap.put("TACTIC_ID", tactic.getTacticID());
							allTacticMap.put(NDRI18NCatalog.getInstance().getString(tactic.getName()), tacticMap);
						}
						else
						{
							tacticMap = allTacticMap.get(NDRI18NCatalog.getInstance().getString(tactic.getName()));
						}
						ArrayList<HashMap<String, Object>> techniqueList = null;
						if(tacticMap.containsKey("TECHNIQUE"))
						{
							techniqueList = (ArrayList<HashMap<String, Object>>) tacticMap.get("TECHNIQUE");
						}
						else
						{
							techniqueList = new ArrayList<HashMap<String, Object>>();
							tacticMap.put("TECHNIQUE", techniqueList);
						}
						HashMap<String, Object> mitreTechniqueMap = new HashMap<String, Object>();
						mitreTechniqueMap.put("ID", technique.getId());
						mitreTechniqueMap.put("NAME", NDRI18NCatalog.getInstance().getString(technique.getName()));
						mitreTechniqueMap.put("LINK", NDRI18NCatalog.getInstance().getString(technique.getLink()));
						techniqueList.add(mitreTechniqueMap);
					}
				}
				indMap.put("MITRE_TACTIC_TECHNIQUES", Arrays.asList(allTacticMap.values().toArray()));
				indMap.put("EVENT_DESCRIPTION", NDRI18NCatalog.getInstance().getString(problem.getDesc()));
				// Cause and mitigation fields hold comma-separated keys; each is localised on its
				// own and the order is kept.
				String[] causes = problem.getCause().split(",");
				ArrayList<String> causeList = new ArrayList<String>();
				for(String cause : causes)
				{
					causeList.add(NDRI18NCatalog.getInstance().getString(cause));
				}
				indMap.put("POSSIBLE_REASONS", causeList);
				String[] suggestions = problem.getMitigations().split(",");
				ArrayList<String> suggestionList = new ArrayList<String>();
				for(String suggestion : suggestions)
				{
					suggestionList.add(NDRI18NCatalog.getInstance().getString(suggestion));
				}
				indMap.put("SUGGESTIONS", suggestionList);
				indMap.put("HELP_LINK", NDRI18NCatalog.getInstance().getString(problem.getHelpLink()));
				//if fetchTacticTechniques ends here
			}
			indMap.put("EVENT_ID", eventID);
			indMap.put("EVENT_NAME", eventName);
			indMap.put("REPORTED_TIME_INMILLIS", reportedTime);
			indMap.put("REPORTED_TIME", getDateStringWithoutTZ(new Timestamp(reportedTime), tZone, timeFormat));
			indMap.put("EXPECTED_VALUE_NUMERIC", threshold);
			indMap.put("RULEMAP_ID", ruleMapID);
			indMap.put("RULE_ID", ruleID);
			indMap.put("RESOURCE_ID", resourceID);
			indMap.put("RESOURCE_CONTEXT", ResourceContextCatalog.getInstance().getName(resource.getContext()));
			if(!resource.getContext().equals(ResourceContextCatalog.getInstance().getId("ROUTER_ID")))
			{
				indMap.put("ASSET_ID", assetID);
				indMap.put("ASSET_NAME", AssetsDiscoveryUtil.idVSAsset.get(assetID));
				indMap.put("CRITICAL_ASSET", AssetsDiscoveryUtil.criticalAssetMap.getOrDefault(assetID, false));
			}
			else
			{
				indMap.put("ROUTER_ID", assetID);
				indMap.put("ROUTER_IP", NetFlowUtil.getIDVSIP().get(assetID));
			}
			indMap.put("STATUS", indVector.get(4));
			indMap.put("START_TIME_INMILLIS", Long.parseLong(indVector.get(5)));
			indMap.put("END_TIME_INMILLIS", Long.parseLong(indVector.get(6)));
			// Stream aggregation codes map 2 to PACKET, 1 to VOLUME and any other value to FLOW;
			// VOLUME decides further down whether the values are shown as byte sizes.
			indMap.put("AGGREGATION_TYPE", stream.getAggregationType().equals(2L) ? "PACKET" : (stream.getAggregationType().equals(1L) ? "VOLUME" : "FLOW")); //No I18N
			indMap.put("ACTUAL_VALUE_NUMERIC", Long.parseLong(indVector.get(7)));
			indMap.put("EVENT_SOURCE", AssetsDiscoveryUtil.idVSAsset.get(assetID)); //No I18N
			indMap.put("MITRE_TACTIC", tactics.toString()); //No I18N
			indMap.put("EVENT_TYPE", EVENT_TYPE_SIGNATURE_DETECTION);
			indMap.put("OFFENDER_VICTIM_TYPE", offenderVictimType);
			long score = (long)(Double.parseDouble(indVector.get(8)));
			indMap.put("SCORE", score);

			if(score >= CRITICAL_SCORE_LIMIT)
			{
				// allSeverityMap must already hold a count for each of the four severity names,
				// because a missing key returns null and unboxing it for the increment throws a
				// NullPointerException.
				if(allSeverityMap != null)
				{
					allSeverityMap.put(SEVERITY_CRITICAL, allSeverityMap.get(SEVERITY_CRITICAL) + 1);
				}
				indMap.put("SEVERITY", SEVERITY_CRITICAL);
			}
			else if(score >= HIGH_SCORE_LIMIT)
			{
				if(allSeverityMap != null)
				{
					allSeverityMap.put(SEVERITY_HIGH, allSeverityMap.get(SEVERITY_HIGH) + 1);
				}
				indMap.put("SEVERITY", SEVERITY_HIGH);
			}
			else if(score >= MEDIUM_SCORE_LIMIT)
			{
				if(allSeverityMap != null)
				{
					allSeverityMap.put(SEVERITY_MEDIUM, allSeverityMap.get(SEVERITY_MEDIUM) + 1);
				}
				indMap.put("SEVERITY", SEVERITY_MEDIUM);
			}
			else
			{
				if(allSeverityMap != null)
				{
					allSeverityMap.put(SEVERITY_LOW, allSeverityMap.get(SEVERITY_LOW) + 1);
				}
				indMap.put("SEVERITY", SEVERITY_LOW);
			}
			// Volume values are formatted through getKiloMegaBytes; other values are printed as
			// plain numbers.
			if("VOLUME".equalsIgnoreCase((String)indMap.get("AGGREGATION_TYPE"))) //No I18N
			{
				indMap.put("ACTUAL_VALUE", ReportDetailsUtil.getInstance().getKiloMegaBytes((Long)indMap.get("ACTUAL_VALUE_NUMERIC")));
				indMap.put("EXPECTED_VALUE", ReportDetailsUtil.getInstance().getKiloMegaBytes((Long)indMap.get("EXPECTED_VALUE_NUMERIC")));
			}
			else
			{
				indMap.put("ACTUAL_VALUE", String.valueOf((Long)indMap.get("ACTUAL_VALUE_NUMERIC")));
				indMap.put("EXPECTED_VALUE", String.valueOf((Long)indMap.get("EXPECTED_VALUE_NUMERIC")));
			}
			indMap.put("START_TIME", getDateStringWithoutTZ(new Timestamp((Long)indMap.get("START_TIME_INMILLIS")), tZone, timeFormat));
			indMap.put("END_TIME", getDateStringWithoutTZ(new Timestamp((Long)indMap.get("END_TIME_INMILLIS")), tZone, timeFormat));
			return indMap;
		}
		return null;
	}

	public static HashMap<String, String> getNFARawConvMapFromResultVector(ArrayList<String> indVector)
	{
		// Values are expected in the column order of NFA_RAW_OVERALL_SELECT_COLUMNS
		if(indVector != null && !indVector.isEmpty())
		{
			// Protocol, volume, AS, DSCP, TCP flags and application are resolved through lookups,
			// and the remaining columns pass through as strings.
			HashMap<String, String> indMap = new HashMap<>();
			indMap.put("UID", indVector.get(0));
			indMap.put("SOURCE_IP", indVector.get(1)); //No I18N
			indMap.put("SOURCE", indVector.get(2)); //No I18N
			indMap.put("DESTINATION_IP", indVector.get(3)); //No I18N
			indMap.put("DESTINATION", indVector.get(4)); //No I18N
			indMap.put("SOURCE_CATEGORY", indVector.get(5)); //No I18N
			indMap.put("DESTINATION_CATEGORY", indVector.get(6)); //No I18N
			indMap.put("SOURCE_MAC", indVector.get(7)); //No I18N
			indMap.put("DESTINATION_MAC", indVector.get(8)); //No I18N
			indMap.put("PROTOCOL", ReportDetailsUtil.getInstance().getProtNameFromProtID(Long.parseLong(indVector.get(9)))); //No I18N
			indMap.put("SOURCE_PORT", indVector.get(10)); //No I18N
			indMap.put("DESTINATION_PORT", indVector.get(11)); //No I18N
			indMap.put("FLOW_START_TIME", indVector.get(12)); //No I18N
			indMap.put("FLOW_END_TIME", indVector.get(13)); //No I18N
			indMap.put("COLLECTION_TIME", indVector.get(14)); //No I18N
			indMap.put("VOLUME", ReportDetailsUtil.getInstance().getKiloMegaBytes(Long.parseLong(indVector.get(15)))); //No I18N
			indMap.put("PACKETS", indVector.get(16)); //No I18N

			// AS numbers come from the row when the AS flag is set, are looked up from the source
			// and destination IPs when the IP flag is set, and are "-1" otherwise; a missing or -1
			// number shows "-" as its name, else the first element of the AS info.
			if(NetFlowUtil.getASFlag())
			{
				indMap.put("SOURCE_AS", indVector.get(17)); //No I18N
				indMap.put("DESTINATION_AS", indVector.get(18)); //No I18N
			}
			else if(NetFlowUtil.getAS_IP_Flag())
			{
				indMap.put("SOURCE_AS", NetFlowCacheMgr.getSingletonInstance().getAsNumberForIP(indVector.get(1))); //No I18N
				indMap.put("DESTINATION_AS", NetFlowCacheMgr.getSingletonInstance().getAsNumberForIP(indVector.get(3))); //No I18N
			}
			else
			{
				indMap.put("SOURCE_AS", "-1"); //No I18N
				indMap.put("DESTINATION_AS", "-1"); //No I18N
			}			
			indMap.put("SOURCE_AS_NAME", indMap.get("SOURCE_AS") == null || "-1".equals(indMap.get("SOURCE_AS")) ? "-" : (String)NetFlowCacheMgr.getSingletonInstance().getASInfo(Long.parseLong(indMap.get("SOURCE_AS"))).get(0)); //No I18N
			indMap.put("DESTINATION_AS_NAME", indMap.get("DESTINATION_AS") == null || "-1".equals(indMap.get("DESTINATION_AS")) ? "-" : (String)NetFlowCacheMgr.getSingletonInstance().getASInfo(Long.parseLong(indMap.get("DESTINATION_AS"))).get(0)); //No I18N
			
			// DSCP is looked up by the text of the TOS column and is empty when the map has no
			// entry.
			indMap.put("DSCP", NetFlowUtil.dscpMapHash.containsKey(indVector.get(19)) ? (String)NetFlowUtil.dscpMapHash.get(indVector.get(19)) : ""); //No I18N
			
			// TCP flag bits map to letters: URG 0x20, ACK 0x10, PSH 0x08, RST 0x04, SYN 0x02 and
			// FIN 0x01, joined by spaces with empty slots kept so positions stay fixed; a value of
			// 0x12 gives " A   S ".
			long tcp = Long.parseLong(indVector.get(20)); //No I18N
			indMap.put("TCP_FLAGS", (((tcp & 0x20L) == (0x20L)) ? "U" : "") + " " + //No I18N
					(((tcp & 0x10L) == (0x10L)) ? "A" : "") + " " + //No I18N
					(((tcp & 0x08L) == (0x08L)) ? "P" : "") + " " + //No I18N
					(((tcp & 0x04L) == (0x04L)) ? "R" : "") + " " + //No I18N
					(((tcp & 0x02L) == (0x02L)) ? "S" : "") + " " + //No I18N
					(((tcp & 0x01L) == (0x01L)) ? "F" : "")); //No I18N
			
			indMap.put("NEXTHOP", indVector.get(21)); //No I18N
			indMap.put("APPLICATION", NetFlowCacheMgr.getSingletonInstance().getAppName(Long.parseLong(indVector.get(22)))); //No I18N
			indMap.put("SOURCE_INTERFACE", indVector.get(23)); //No I18N
			indMap.put("DESTINATION_INTERFACE", indVector.get(24)); //No I18N
			
			return indMap;
		}
		return null;
	}
	
	/**
	 * Runs the prepared query with the given values and reads the first colNo columns of each row
	 * as strings; no rows gives an empty list. Any exception prints its trace and returns null
	 * rather than a partial list, and the finally block still calls showCodeGenStatus and closes
	 * the result set, statement and connection in that order, each only if it was opened.
	 */
	public static ArrayList<ArrayList<String>> getResult(String query,long colNo,LinkedList whereCri)
	{
		ResultSet rs= null;
		Connection conn= null;
		PreparedStatement stmt= null;
		ArrayList<ArrayList<String>> resultList= new ArrayList<ArrayList<String>>();
		try
		{
			conn= RelationalAPI.getInstance().getConnection();
			stmt= conn.prepareStatement(query);
			DBQueryUtil.setStmtValues(conn, stmt,whereCri);
			rs= stmt.executeQuery();
			while(rs.next())
			{
				ArrayList<String> innerList= new ArrayList<String>();
				for(int i=1; i<=colNo; i++)
				{
					innerList.add(rs.getString(i));
				}
				resultList.add(innerList);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			try{
				DBQueryUtil.getInstance().showCodeGenStatus(query, stmt, conn);
				if(rs != null)
				{
					rs.close();
				}
				if(stmt != null)
				{
					stmt.close();
				}
				if(conn != null)
				{
					conn.close();
				}
			}
			catch(Exception ee)
			{ee.printStackTrace();}
		}
		return resultList;
	}
	
	/**
	 * Returns the latest REPORTED_TIME within timeRange[0] to timeRange[1] inclusive among events
	 * whose RULEMAP_ID divided by 1000000 equals one of the given resource IDs; one or two IDs are
	 * handled. When no event matches the result is 0.
	 */
	public static long getLastEventReportedTime(Long[] resourceIDs, long[] timeRange)
	{
		LinkedList<Object> whereCrit = new LinkedList<>();
		String query = null;
		if (resourceIDs.length == 1)
		{
			query = "select REPORTED_TIME from NDR_Event where RULEMAP_ID/1000000 = ? and (REPORTED_TIME>=? AND REPORTED_TIME<=?) order by REPORTED_TIME desc limit 1";
			whereCrit.add(resourceIDs[0]);
		}
		else if (resourceIDs.length == 2)
		{
			query = "select REPORTED_TIME from NDR_Event where (RULEMAP_ID/1000000 = ? or RULEMAP_ID/1000000 = ?) and (REPORTED_TIME>=? AND REPORTED_TIME<=?) order by REPORTED_TIME desc limit 1";
			whereCrit.add(resourceIDs[0]);
			whereCrit.add(resourceIDs[1]);
		}
		// The time bounds are bound after the resource IDs because their markers come later in the
		// query text.
		whereCrit.add(timeRange[0]);
		whereCrit.add(timeRange[1]);		
		String res = DBQueryUtil.getInstance().executeQueryForSingleValue(query, whereCrit);
		if (res == null)
		{
			return 0;
		}
		return Long.parseLong(res);
	}
}
