/*
 * Runs the pipeline end to end. It sets up the tables and asset maps, then sends five flow records
 * that share one set of addresses and ports through Translator. Last, it uses one whereCrit list,
 * shared by each query builder and getResult, to list events and then attach offender and victim
 * names.
 */
package com.adventnet.ndr.example;

import com.adventnet.ndr.api.NDRAPIUtil;
import com.adventnet.ndr.assets.AssetsDiscoveryUtil;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.ndr.translator.Translator;
import com.adventnet.netflow.flow.packets.FlowRecord;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.WlcFlow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.sflow.SFlowSample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the host's part: creates the NDR tables, registers a router, translates one record of
 * each format, then lists the events of a time range with their offenders and victims.
 * Arguments: [start millis] [end millis] [filter JSON]; the last day by default.
 */
public class NDRExample
{
	public static void main(String[] args)
	{
		// The tables come first because loadAssets reads NDR_Assets.
		NDRStorageUtil.createNDRCstoreTables();
		AssetsDiscoveryUtil.loadAssets();
		NetFlowUtil.ipVsId.put("10.0.0.1", 1L); //No I18N

		V5_Flow v5 = new V5_Flow();
		V9_Flow v9 = new V9_Flow();
		IPFIX_Flow ipfix = new IPFIX_Flow();
		SFlowSample sflow = new SFlowSample();
		WlcFlow wlc = new WlcFlow();
		// sFlow gets its volume through flowVolume, set below, and only the WLC record gets a
		// routerID.
		v5.dOctets = v9.dOctets = ipfix.dOctets = wlc.octect = 1500;
		v5.dPkts = v9.dPkts = ipfix.dPkts = sflow.packets = wlc.packet = 4;
		sflow.flowVolume = 1500L;
		wlc.routerID = 1L;
		// With mask 24, neither address is a broadcast or network address, since their host parts
		// are 5 and 1. So for the WLC record both cast types come out as 1, unless a RESERVED
		// range gives category 5.
		for(FlowRecord record : new FlowRecord[] {v5, v9, ipfix, sflow, wlc})
		{
			record.srcAddr = 0xC0A80105L; // 192.168.1.5
			record.dstAddr = 0xE0000001L; // 224.0.0.1
			record.srcMask = record.dstMask = 24;
			record.proto = 17L;
			record.srcPort = 5353;
			record.dstPort = 5353;
			record.flowTime = System.currentTimeMillis();
			record.routerIP = "10.0.0.1"; //No I18N
			System.out.println(record.getClass().getSimpleName() + " -> " + Translator.getInstance().translate(record));
		}
		StringBuilder sb = new StringBuilder();
		Translator.getInstance().getLoggingValues(sb);
		System.out.print(sb);

		// The end is parsed first because the default start is 86400000 ms, one day, before it.
		long eTime = args.length > 1 ? Long.parseLong(args[1]) : System.currentTimeMillis();
		long sTime = args.length > 0 ? Long.parseLong(args[0]) : eTime - 86400000L;
		JSONObject filters = NDRAPIUtil.getFilterForEvents(args.length > 2 ? args[2] : null);
		LinkedList<Object> whereCrit = new LinkedList<Object>();
		// Events are ordered by reported time, newest first. The nulls set no single event, page,
		// minimum score or resource restriction.
		String query = NDRAPIUtil.getListEventsQueryForNDRTechnique(null, sTime, eTime, NDRAPIUtil.REPORTED_TIME, NDRAPIUtil.DESCENDING_ORDER, filters, whereCrit, null, null, null, null, null);
		JSONArray eventIDs = new JSONArray();
		ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
		// Each row has nine columns with the event ID first. These IDs are collected so the name
		// queries cover only the listed events.
		for(ArrayList<String> row : NDRAPIUtil.getResult(query, 9, whereCrit))
		{
			// false asks for the list form of the event map, without the detailed problem texts.
			events.add(NDRAPIUtil.getEventDetailsMapFromResultVector(row, false, null, TimeZone.getDefault().getID(), null));
			eventIDs.put(Long.parseLong(row.get(0)));
		}
		System.out.println(events.size() + " events from " + sTime + " to " + eTime); //No I18N
		if(events.isEmpty())
		{
			return;
		}
		for(boolean offender : new boolean[] {true, false})
		{
			// whereCrit is cleared so that the bind values of the previous query do not carry into
			// this one.
			whereCrit.clear();
			// Rows come back as (event ID, name). offender true asks for offenders and false for
			// victims.
			query = NDRAPIUtil.getNameListQueryForNDRTechniqueAgg(null, sTime, eTime, null, whereCrit, offender, eventIDs);
			for(ArrayList<String> row : NDRAPIUtil.getResult(query, 2, whereCrit))
			{
				for(HashMap<String, Object> event : events)
				{
					// Each name row is checked against every event by the text of its ID, so the
					// cost grows with events times names.
					if(event.get("EVENT_ID").toString().equals(row.get(0)))
					{
						((ArrayList<String>)event.computeIfAbsent(offender ? "OFFENDERS" : "VICTIMS", key -> new ArrayList<String>())).add(row.get(1)); //No I18N
					}
				}
			}
		}
		events.forEach(System.out::println);
	}
}
