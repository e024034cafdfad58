/*
 * Runs Translator over one hand-made record of each flow format (V5, V9, IPFIX, sFlow and WLC) and
 * checks four things: the NDRFlow fields it derives, the records it drops, the reuse of flows
 * handed back through NDRProcessor, and the per-format counts it logs. records builds the five
 * records with the same addresses, ports, ids and volume, and each test changes only the fields it
 * is about. The tests share Translator's singleton and the static host maps, so the count test
 * compares before and after values rather than absolute numbers.
 */
package com.adventnet.ndr.translator;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.netflow.cloud.UserIPHandler;
import com.adventnet.netflow.flow.packets.FlowRecord;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.WlcFlow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.sflow.SFlowSample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TranslatorTest
{
	static final long SRC = 0x0A010203L; // 10.1.2.3, private: zone 2
	static final long DST = 0x08080808L; // 8.8.8.8, no zone

	/** One record of each format, V5, V9, IPFIX, sFlow, WLC, with the given volume. */
	static List<FlowRecord> records(long octets, long packets)
	{
		NetFlowUtil.ipVsId.put("10.9.9.9", 9L);
		V5_Flow v5 = new V5_Flow();
		V9_Flow v9 = new V9_Flow();
		IPFIX_Flow ipfix = new IPFIX_Flow();
		SFlowSample sflow = new SFlowSample();
		WlcFlow wlc = new WlcFlow();
		// Each format keeps its volume in differently named fields, so these are set per class
		// before the shared fields.
		v5.dOctets = v9.dOctets = ipfix.dOctets = wlc.octect = octets;
		sflow.flowVolume = octets;
		v5.dPkts = v9.dPkts = ipfix.dPkts = sflow.packets = wlc.packet = packets;
		wlc.routerID = 9L;
		List<FlowRecord> records = List.of(v5, v9, ipfix, sflow, wlc);
		for(FlowRecord record : records)
		{
			record.srcAddr = SRC;
			record.dstAddr = DST;
			record.srcMask = record.dstMask = 8;
			record.proto = 6L;
			record.tcpFlags = 0x12;
			record.flowAppID = 80;
			record.srcPort = 40000;
			record.dstPort = 443;
			record.flowTime = 1797359623632L;
			record.uid = 77L;
			record.routerIP = "10.9.9.9";
			record.srcAssetID = 11;
			record.dstAssetID = 12;
			record.dstCloud = "cloud";
			record.srcCriticalAsset = true;
		}
		return records;
	}

	@Test
	void translatesEachFormat()
	{
		for(FlowRecord record : records(1500, 4))
		{
			NDRFlow flow = Translator.getInstance().translate(record);
			String name = record.getClass().getSimpleName();
			assertEquals(1500L, flow.get("OCTETS"), name);
			assertEquals(4L, flow.get("PACKETS"), name);
			// 1500 octets over 4 packets gives 375.
			assertEquals(375L, flow.get("BYTEPERPACKET"), name);
			assertEquals((short)6, flow.get("PROTOCOL"), name);
			assertEquals((byte)0x12, flow.get("TCPFLAGS"), name);
			assertEquals(80L, flow.get("APP"), name);
			assertEquals(40000L, flow.get("SPORT"), name);
			assertEquals(443L, flow.get("DPORT"), name);
			assertEquals(9L, flow.get("ROUTER_ID"), name);
			assertEquals((byte)1, flow.get("SRCCAST"), name);
			assertEquals((byte)1, flow.get("DSTCAST"), name);
			assertEquals((byte)2, flow.get("SRCZONE"), name);
			assertNull(flow.get("DSTZONE"), name);
			// Source zone 2 fills the high byte and the absent destination zone counts as 0 in the
			// low byte: 2 << 8 | 0 = 0x0200.
			assertEquals((short)0x0200, flow.get("FLOWZONE"), name);
			// LAND is 0 here because source and destination differ; the cast test, which uses
			// equal addresses, expects 1.
			assertEquals(0L, flow.get("LAND"), name);
			assertEquals(77L, flow.get("UID"), name);
			assertEquals(1797359623632L, flow.get("COLLECTION_TIME"), name);
			assertNull(flow.get("SNAME"), name);
			assertEquals("cloud", flow.get("DNAME"), name);
			assertEquals((byte)1, flow.get("STYPE"), name);
			assertEquals((byte)1, flow.get("DTYPE"), name);
			assertEquals(11L, flow.get("SRCASSET"), name);
			assertEquals(12L, flow.get("DSTASSET"), name);
			assertEquals((byte)1, flow.get("CRITICAL_SRC_ASSET"), name);
			assertEquals((byte)0, flow.get("CRITICAL_DST_ASSET"), name);
			// Pins the number of entries, so a field added or lost fails the test even when every
			// check above passes.
			assertEquals(24, flow.size(), name);
		}
	}

	@Test
	void dropsEmptyFlowsAndUnknownInput()
	{
		assertNull(Translator.getInstance().translate(null));
		assertNull(Translator.getInstance().translate("not a flow"));
		// Zero octets, zero packets, a zero source address and a negative destination address each
		// make every format drop the record. The last two lists start from a normal volume, so
		// only the address causes the drop.
		List<List<FlowRecord>> dropped = List.of(records(0, 4), records(1500, 0), records(1500, 4), records(1500, 4));
		dropped.get(2).forEach(record -> record.srcAddr = 0);
		dropped.get(3).forEach(record -> record.dstAddr = -5);
		for(List<FlowRecord> records : dropped)
		{
			for(FlowRecord record : records)
			{
				assertNull(Translator.getInstance().translate(record), record.getClass().getSimpleName());
			}
		}
	}

	@Test
	void castZonesLandAndNamesFollowTheAddresses()
	{
		// Matches the srcResolvedBy of 3 set below, which makes SNAME the source address in dotted
		// form.
		UserIPHandler.resolvedByCloud = "3";
		// address, mask, cast, zone
		long[][] cases = {
			{0xEFFFFFFFL, 8, 2, 5}, // 239.255.255.255: multicast over broadcast
			{0x0A0102FFL, 24, 3, 2}, // 10.1.2.255/24: broadcast
			{0x0A010200L, 24, 4, 2}, // 10.1.2.0/24: network
			{0x0A0102FFL, 31, 1, 2}, // /31 and /32 have no broadcast or network address
			{0x0A010200L, 32, 1, 2},
			{0xFFFFFFFFL, 32, 3, 7}, // 255.255.255.255 is broadcast whatever the mask
			{0x7F000001L, 8, 1, 3}, // loopback
		};
		for(long[] c : cases)
		{
			for(FlowRecord record : records(1500, 4))
			{
				String name = record.getClass().getSimpleName() + " " + Long.toHexString(c[0]) + "/" + c[1];
				record.srcAddr = record.dstAddr = c[0];
				record.srcMask = record.dstMask = (int)c[1];
				record.srcResolvedBy = 3;
				record.dstCloudCategory = "SaaS";
				NDRFlow flow = Translator.getInstance().translate(record);
				assertEquals((byte)c[2], flow.get("SRCCAST"), name);
				assertEquals((byte)c[2], flow.get("DSTCAST"), name);
				assertEquals((byte)c[3], flow.get("SRCZONE"), name);
				// The same zone on both sides fills both bytes, e.g. zone 2 gives 2 << 8 | 2 =
				// 0x0202.
				assertEquals((short)(c[3] << 8 | c[3]), flow.get("FLOWZONE"), name);
				assertEquals(1L, flow.get("LAND"), name);
				// The address is positive as a long, so its top byte needs no mask: 0x0A010200 >>
				// 24 gives 10.
				assertEquals(String.format("%d.%d.%d.%d", c[0] >> 24, c[0] >> 16 & 255, c[0] >> 8 & 255, c[0] & 255), flow.get("SNAME"), name);
				// With dstCloudCategory set and the two addresses equal, the test expects DTYPE 2
				// and DSTASSET -1, while SRCASSET keeps 11.
				assertEquals((byte)2, flow.get("DTYPE"), name);
				assertEquals(-1L, flow.get("DSTASSET"), name);
				assertEquals(11L, flow.get("SRCASSET"), name);
			}
		}
	}

	@Test
	void reusesAHandedBackFlowEmptied()
	{
		NDRFlow flow = Translator.getInstance().translate(records(1500, 4).get(0));
		flow.add("STALE", 1);
		// Handing the flow back to NDRProcessor puts it where Translator's next call takes it,
		// here for an sFlow record, with its old entries removed.
		NDRProcessor.getInstance().addProcessedRecord(flow);
		assertSame(flow, Translator.getInstance().translate(records(1500, 4).get(3)));
		assertNull(flow.get("STALE"));
	}

	@Test
	void logsTheCountsOfEachFormat()
	{
		long[] before = counts();
		for(FlowRecord record : records(1500, 4))
		{
			Translator.getInstance().translate(record);
		}
		for(List<FlowRecord> records : List.of(records(0, 4), records(0, 4)))
		{
			records.forEach(Translator.getInstance()::translate);
		}
		long[] after = counts();
		for(int i=0; i<10; i++)
		{
			// The array alternates dropped and translated counts per format, so even positions
			// gain 2 from the two empty rounds and odd positions gain 1 from the full round.
			assertEquals(before[i] + (i % 2 == 0 ? 2 : 1), after[i], "count " + i);
		}
	}

	/** Dropped, translated, per line: IPFIX, v9, v5, sFlow, WLC. */
	static long[] counts()
	{
		StringBuilder sb = new StringBuilder();
		Translator.getInstance().getLoggingValues(sb);
		// Each format writes one line of this form, and the names are kept to check their order.
		Matcher m = Pattern.compile("(\\w+) flowsDropped = (\\d+), flowsTranslated=(\\d+)\n").matcher(sb);
		ArrayList<Long> counts = new ArrayList<Long>();
		List<String> names = new ArrayList<String>();
		while(m.find())
		{
			names.add(m.group(1));
			counts.add(Long.parseLong(m.group(2)));
			counts.add(Long.parseLong(m.group(3)));
		}
		assertEquals(List.of("IpFixTranslatelet", "NFv9Translatelet", "NFv5Translatelet", "SFlowTranslatelet", "WlcFlowTranslatelet"), names);
		return counts.stream().mapToLong(Long::longValue).toArray();
	}
}
