/*
 * Converts one WLC flow record into a pooled NDRFlow of named fields. These are the traffic
 * counters, protocol and ports, the router, each address's cast type and zone from the RESERVED IP
 * categories, cloud names and types, asset IDs and critical flags. Records with empty counters or
 * addresses are rejected before any flow is taken from NDRProcessor. A caller that is done with
 * the returned flow hands it back to that pool.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.catalog.IpCtgyCatalog;
import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.ndr.util.NDRUtil;
import com.adventnet.netflow.cloud.UserIPHandler;
import com.adventnet.netflow.flow.packets.WlcFlow;
import com.adventnet.netflow.utils.IPRange;

import java.math.BigInteger;

/**
 * Turns a WlcFlow into an NDRFlow, counting flows dropped and translated.
 */
public class WlcFlowTranslatelet implements Translatelet {

	/**
	 * The counters are public and never reset, so they count from construction; the getters read
	 * them back.
	 */
	public long flowsDropped = 0;
	public long flowsTranslated = 0;

	@Override
	public long getFlowsDropped() {
		return flowsDropped;
	}

	@Override
	public long getFlowsTranslated() {
		return flowsTranslated;
	}

	@Override
	public NDRFlow translate(Object rawdata) {
		// Throws ClassCastException for any other type; Translator routes only WlcFlow here.
		WlcFlow wlcFlow = (WlcFlow) rawdata;
		// A flow with zero or negative octets, packets, source address or destination address is
		// counted as dropped and yields null.
		if (wlcFlow.getOctect() <= 0 || wlcFlow.getPacket() <= 0
				|| wlcFlow.getSrcAddrlong() <= 0
				|| wlcFlow.getDstAddrlong() <= 0) {
			flowsDropped++;
			return null;
		}

		// Reuses a record handed back by NDRProcessor when one is available, otherwise allocates a
		// new one.
		NDRFlow flow = NDRProcessor.getInstance().getProcessedRecord();
		if (flow == null) {
			flow = new NDRFlow();
		}

		flow.add("OCTETS", Long.valueOf(wlcFlow.getOctect()));
		flow.add("PACKETS", Long.valueOf(wlcFlow.getPacket()));
		if (wlcFlow.getPacket() > 0) {
			// Integer division: 1500 octets over 4 packets gives 375.
			flow.add("BYTEPERPACKET", Long.valueOf(wlcFlow.getOctect()
					/ wlcFlow.getPacket()));
		}
		Long proto = wlcFlow.getProto();
		// Protocol is narrowed to short and TCP flags to byte, so only the low bits are kept.
		flow.add("PROTOCOL", Short.valueOf(proto.shortValue()));
		flow.add("TCPFLAGS", Byte.valueOf(wlcFlow.getTCPFlags().byteValue()));
		// APP and the ports go through NDRLongUtil, so equal values share one Long instance across
		// flows.
		flow.add("APP",NDRLongUtil.getInstance().
		    getCachedLong(wlcFlow.getFlowAppID()));
		flow.add("SPORT", NDRLongUtil.getInstance().
		    getCachedLong(wlcFlow.getSrcPort()));
		flow.add("DPORT", NDRLongUtil.getInstance().
		    getCachedLong(wlcFlow.getDstPort()));

		// The field name matches the ROUTER_ID resource context.
		flow.add("ROUTER_ID", NDRLongUtil.getInstance().getCachedLong(wlcFlow.getRouterID().longValue()));
		// lookup returns null when no RESERVED range holds the address, and the loops below allow
		// for that.
		Long[] sipctgys = IpCtgyCatalog.getInstance().lookup(
				IpCtgyCatalog.RESERVED, wlcFlow.getSrcAddrlong());
		Long[] dipctgys = IpCtgyCatalog.getInstance().lookup(
				IpCtgyCatalog.RESERVED, wlcFlow.getDstAddrlong());

		// Slot 0 holds -2, slot 1 holds -1, slot 2 the highest other category; a null or empty
		// lookup leaves all three null.
		Long[] resSipCtgys = new Long[3];
		Long[] resDipCtgys = new Long[3];

		// Categories -2 and -1 are kept apart; of the others the highest is kept as the zone
		if (sipctgys != null) {
			// For example, categories {-1, 3, 7} give {null, -1, 7}. A later -2 or -1 overwrites
			// an earlier one, and of the other values only the largest survives.
			for (int i = 0; i < sipctgys.length; i++) {
				if (sipctgys[i].longValue() == -2L) {
					resSipCtgys[0] = sipctgys[i];
				} else if (sipctgys[i].longValue() == -1L) {
					resSipCtgys[1] = sipctgys[i];
				} else if (resSipCtgys[2] == null || resSipCtgys[2] < sipctgys[i]) {
					resSipCtgys[2] = sipctgys[i];
				}
			}
		}

		if (dipctgys != null) {
			// Destination categories are sorted into slots by the same rules as the source ones.
			for (int i = 0; i < dipctgys.length; i++) {
				if (dipctgys[i].longValue() == -2L) {
					resDipCtgys[0] = dipctgys[i];
				} else if (dipctgys[i].longValue() == -1L) {
					resDipCtgys[1] = dipctgys[i];
				} else if (resDipCtgys[2] == null || resDipCtgys[2] < dipctgys[i]) {
					resDipCtgys[2] = dipctgys[i];
				}
			}
		}
		boolean isbroadcast = false;
		byte smask = (byte) wlcFlow.getSrcMask();
		// An address equal to NDRUtil.MAX is broadcast whatever the mask; masks of 31 and above
		// skip the check.
		isbroadcast = wlcFlow.getSrcAddrlong() == NDRUtil.MAX ? true
				: (smask >= 31 ? false : NDRUtil.isBroadcast(
						wlcFlow.getSrcAddrlong(), smask));

		boolean isnetwork = false;
		// An address equal to NDRUtil.MIN is a network address whatever the mask; masks of 31 and
		// above skip the check.
		isnetwork = wlcFlow.getSrcAddrlong() == NDRUtil.MIN ? true
				: (smask >= 31 ? false : NDRUtil.isNet(wlcFlow.getSrcAddrlong(),
						smask));

		// Cast type: 1 unicast, 2 multicast, 3 broadcast, 4 network address
		if (resSipCtgys[2] != null
				&& resSipCtgys[2].longValue() == 5L) {
			// The zone check comes first, so a zone of 5 gives 2 even for a broadcast or network
			// address.
			flow.add("SRCCAST", Byte.valueOf((byte) 2));
		} else if (isbroadcast) {
			flow.add("SRCCAST", Byte.valueOf((byte) 3));
		} else if (isnetwork) {
			flow.add("SRCCAST", Byte.valueOf((byte) 4));
		} else {
			flow.add("SRCCAST", Byte.valueOf((byte) 1));
		}

		byte dmask = (byte) wlcFlow.getDstMask();
		// The flags are reused for the destination, so they must be recomputed before DSTCAST is
		// set.
		isbroadcast = wlcFlow.getDstAddrlong() == NDRUtil.MAX ? true
				: (dmask >= 31 ? false : NDRUtil.isBroadcast(
						wlcFlow.getDstAddrlong(), dmask));

		isnetwork = wlcFlow.getDstAddrlong() == NDRUtil.MIN ? true
				: (dmask >= 31 ? false : NDRUtil.isNet(wlcFlow.getDstAddrlong(),
						dmask));

		if (resDipCtgys[2] != null
				&& resDipCtgys[2].longValue() == 5L) {
			flow.add("DSTCAST", Byte.valueOf((byte) 2));
		} else if (isbroadcast) {
			flow.add("DSTCAST", Byte.valueOf((byte) 3));
		} else if (isnetwork) {
			flow.add("DSTCAST", Byte.valueOf((byte) 4));
		} else {
			flow.add("DSTCAST", Byte.valueOf((byte) 1));
		}

		// Source zone is the high byte and destination zone the low byte; a missing zone leaves
		// its byte 0. For example, zones 3 and 7 give 0x0307 = 775.
		byte[] flowzone = new byte[2];
		if (resSipCtgys[2] != null) {
			// byteValue keeps only the low eight bits of the category.
			flow.add("SRCZONE", Byte.valueOf(resSipCtgys[2].byteValue()));
			flowzone[0] = resSipCtgys[2].byteValue();
		}
		if (resDipCtgys[2] != null) {
			flow.add("DSTZONE", Byte.valueOf(resDipCtgys[2].byteValue()));
			flowzone[1] = resDipCtgys[2].byteValue();
		}
		// BigInteger reads the two bytes as big-endian two's complement, so a source zone of 128
		// or more gives a negative FLOWZONE.
		BigInteger b = new BigInteger(flowzone);
		flow.add("FLOWZONE", Short.valueOf(b.shortValue()));

		// LAND is 1 when source and destination addresses compare equal.
		if (wlcFlow.getSrcAddr().compAddrBigInt(wlcFlow.getDstAddr())) {
			flow.add("LAND", Long.valueOf(1l));
		} else {
			flow.add("LAND", Long.valueOf(0l));
		}
		flow.add("UID", wlcFlow.getUID());
		flow.add("COLLECTION_TIME", Long.valueOf(wlcFlow.getFlowTime()));
		// When resolved by cloud the name is the converted source address, otherwise the source
		// cloud value.
		String sName = wlcFlow.getsrcResolvedBy() == Long.parseLong(UserIPHandler.resolvedByCloud)?IPRange.convertAddr(wlcFlow.getSrcAddrlong()):wlcFlow.getSrcCloud();
		flow.add("SNAME", sName);
		// Type 2 marks a side with a cloud category, 1 one without.
		byte sType = wlcFlow.getSrcCloudCategory() == null ? (byte) 1 : (byte) 2;
		flow.add("STYPE", Byte.valueOf(sType));
		// The destination name follows the same cloud rule as the source name.
		String dName = wlcFlow.getDstResolvedBy() == Long.parseLong(UserIPHandler.resolvedByCloud)?IPRange.convertAddr(wlcFlow.getDstAddrlong()):wlcFlow.getDstCloud();
		flow.add("DNAME", dName);
		byte dType = wlcFlow.getDstCloudCategory() == null ? (byte) 1 : (byte) 2;
		flow.add("DTYPE", Byte.valueOf(dType));
		// A side with a cloud category gets asset -1 instead of its asset ID.
		flow.add("SRCASSET", Long.valueOf(wlcFlow.getSrcCloudCategory() != null ? -1l : wlcFlow.getSrcAssetID()));
		flow.add("DSTASSET", Long.valueOf(wlcFlow.getDstCloudCategory() != null ? -1l : wlcFlow.getDstAssetID()));
		// The critical flags are stored as bytes, 1 for true and 0 for false.
		flow.add("CRITICAL_SRC_ASSET", Byte.valueOf(wlcFlow.getSrcCriticalAsset() ? (byte) 1 : (byte) 0));
        flow.add("CRITICAL_DST_ASSET", Byte.valueOf(wlcFlow.getDstCriticalAsset() ? (byte) 1 : (byte) 0));
		// The flow is counted only after every field is set. A call that throws before this line
		// counts as neither dropped nor translated.
		flowsTranslated++;
		return flow;
	}
}
