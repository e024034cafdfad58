/*
 * Converts one NetFlow v5 record into an NDRFlow whose fields are set by name, or rejects it and
 * returns null. translate first drops records with non-positive octets, packets, source or
 * destination address, then takes a recycled record from NDRProcessor when one is available. It
 * copies the counters and ports, looks up IP categories for both ends, and derives the cast code,
 * zones, land flag, names and asset fields from them. The two public counters are updated on each
 * call and read back through the getters.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.catalog.IpCtgyCatalog;
import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.ndr.util.NDRUtil;
import com.adventnet.netflow.cloud.UserIPHandler;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.IPRange;

import java.math.BigInteger;

public class NFv5Translatelet implements Translatelet
{
	/**
	 * Counts records rejected by the guard at the top of translate; the record is not counted as
	 * translated.
	 */
	public long flowsDropped = 0;
	public long flowsTranslated = 0;
	/* (non-Javadoc)
	 * @see com.adventnet.ndr.translator.Translatelet#getFlowsDropped()
	 */
	@Override
	public long getFlowsDropped()
	{
		return flowsDropped;
	}
	/* (non-Javadoc)
	 * @see com.adventnet.ndr.translator.Translatelet#getFlowsTranslated()
	 */
	@Override
	public long getFlowsTranslated()
	{
		return flowsTranslated;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.ndr.translator.Translatelet#translate(Object)
	 */
	@Override
	public NDRFlow translate(Object rawdata)
	{
		// Any argument that is not a V5_Flow makes this cast throw ClassCastException.
		V5_Flow v5flow = (V5_Flow)rawdata;
		if(v5flow.getDOctets() <= 0 || v5flow.getDPkts() <= 0
				|| v5flow.getSrcAddrlong() <= 0 || v5flow.getDstAddrlong() <= 0)
		{
			flowsDropped++;
			return null;
		}
		// A recycled record from the processor is filled when one is available, so it gets no new
		// NDRFlow.
		NDRFlow flow = NDRProcessor.getInstance().getProcessedRecord();
		if(flow == null)
			flow = new NDRFlow();
		flow.add("OCTETS",v5flow.getDOctets());
		flow.add("PACKETS",v5flow.getDPkts());
		if(v5flow.getDPkts() > 0)
			flow.add("BYTEPERPACKET", (v5flow.getDOctets()/v5flow.getDPkts()));
		Long proto = v5flow.getProto();
		flow.add("PROTOCOL",proto.shortValue());
		flow.add("TCPFLAGS",v5flow.getTCPFlags().byteValue());
		flow.add("APP", NDRLongUtil.getInstance().getCachedLong(v5flow.getFlowAppID()));
		flow.add("SPORT",NDRLongUtil.getInstance().getCachedLong(v5flow.getSrcPort()));
		flow.add("DPORT",NDRLongUtil.getInstance().getCachedLong(v5flow.getDstPort()));
		// The router IP is mapped to its id through NetFlowUtil.ipVsId; if that lookup yields
		// null, longValue throws NullPointerException.
		flow.add("ROUTER_ID",NDRLongUtil.getInstance().getCachedLong(((Long)(NetFlowUtil.ipVsId).get(v5flow.getRouterIP())).longValue()));
		Long[] sipctgys = IpCtgyCatalog.getInstance().lookup(IpCtgyCatalog.RESERVED,v5flow.getSrcAddrlong());
		Long[] dipctgys = IpCtgyCatalog.getInstance().lookup(IpCtgyCatalog.RESERVED,v5flow.getDstAddrlong());
		// index 0 keeps category -2, index 1 keeps category -1, index 2 the highest other category
		Long[] resSipCtgys = new Long[3];
		// Example fold: categories {3, -1, 7, 5} leave the slots as [null, -1, 7].
		Long[] resDipCtgys = new Long[3];
		// A null or empty lookup leaves all three slots null, so the cast code falls to the mask
		// checks and no zone is set.
		if(sipctgys != null && sipctgys.length > 0)
		{
			for(int i=0;i < sipctgys.length ; i++)
			{
				if(sipctgys[i].longValue() == -2L)
					resSipCtgys[0] = sipctgys[i];
				else if (sipctgys[i].longValue() == -1L)
					resSipCtgys[1] = sipctgys[i];
				else if(resSipCtgys[2] == null || resSipCtgys[2] < (sipctgys[i]))
					resSipCtgys[2] = sipctgys[i];
			}
		}
		if(dipctgys != null && dipctgys.length > 0)
		{
			for(int i=0;i < dipctgys.length ; i++)
			{
				if(dipctgys[i].longValue() == -2L)
					resDipCtgys[0] = dipctgys[i];
				else if (dipctgys[i].longValue() == -1L)
					resDipCtgys[1] = dipctgys[i];
				else if(resDipCtgys[2] == null || resDipCtgys[2] < (dipctgys[i]))
					resDipCtgys[2] = dipctgys[i];
			}
		}
		byte smask = (byte)(v5flow.getSrcMask() &0xff);
		boolean isbroadcast = false;
		// The MAX address always counts as broadcast; for masks of 31 or more the helper is
		// skipped and the answer is false.
		isbroadcast = (v5flow.getSrcAddrlong() == NDRUtil.MAX.longValue())?true:((smask >= 31) ? false : NDRUtil.isBroadcast(v5flow.getSrcAddrlong(), smask));
		boolean isnetwork = false;
		isnetwork = (v5flow.getSrcAddrlong() == NDRUtil.MIN.longValue())?true:((smask >= 31) ? false : NDRUtil.isNet(v5flow.getSrcAddrlong(), smask));

		// Cast codes are 2 when the highest category is 5, then 3 broadcast, 4 network, 1
		// otherwise; category 5 wins even over a broadcast address.
		if(resSipCtgys[2] != null && resSipCtgys[2].longValue() == 5L)
			flow.add("SRCCAST", (byte)2);
		else if(isbroadcast)
			flow.add("SRCCAST",(byte)3);
		else if(isnetwork)
			flow.add("SRCCAST",(byte)4);
		else
			flow.add("SRCCAST",(byte)1);
		
		// The same mask, broadcast and network tests are rerun for the destination, reusing the
		// source's variables.
		smask = (byte)(v5flow.getDstMask() &0xff);
		isbroadcast = (v5flow.getDstAddrlong() == NDRUtil.MAX.longValue())?true:((smask >= 31) ? false : NDRUtil.isBroadcast(v5flow.getDstAddrlong(), smask));
		isnetwork = (v5flow.getDstAddrlong() == NDRUtil.MIN.longValue())?true:((smask >= 31) ? false : NDRUtil.isNet(v5flow.getDstAddrlong(), smask));
		
		if(resDipCtgys[2] != null && resDipCtgys[2].longValue() == 5L)
			flow.add("DSTCAST", (byte)2);
		else if(isbroadcast)
			flow.add("DSTCAST", (byte)3);
		else if(isnetwork)
			flow.add("DSTCAST", (byte)4);
		else
			flow.add("DSTCAST", (byte)1);

		// Source zone goes in the high byte and destination zone in the low byte; a side with no
		// category stays 0.
		byte[] flowzone = new byte[2];
		if(resSipCtgys[2] != null)
		{
			flow.add("SRCZONE",resSipCtgys[2].byteValue());
			flowzone[0] = resSipCtgys[2].byteValue();
		}
		if(resDipCtgys[2] != null)
		{
			flow.add("DSTZONE",resDipCtgys[2].byteValue());
			flowzone[1] = resDipCtgys[2].byteValue();
		}
		// The two bytes are read as a big-endian two's complement number, so zones 3 and 7 give
		// 0x0307, which is 775.
		BigInteger b = new BigInteger(flowzone);
		flow.add("FLOWZONE", b.shortValue());

		// LAND is 1 when source and destination addresses are equal.
		if(v5flow.getSrcAddrlong() == v5flow.getDstAddrlong())
			flow.add("LAND",1L);
		else 
			flow.add("LAND",0L);
		flow.add("UID",v5flow.getUID());
		flow.add("COLLECTION_TIME",v5flow.getFlowTime());
		// When the source was resolved by the cloud constant the name is the dotted address text,
		// otherwise the stored cloud name.
		String sName = ((v5flow.getsrcResolvedBy()) == (Long.parseLong(UserIPHandler.resolvedByCloud)))? IPRange.convertAddr(v5flow.getSrcAddrlong()):v5flow.getSrcCloud();
		flow.add("SNAME",sName);
		// STYPE is 2 when a cloud category is set and 1 when it is null; SRCASSET below uses the
		// same test.
		byte sType = (v5flow.getSrcCloudCategory() == null)? (byte)0x1: (byte)0x2;
		flow.add("STYPE",sType);
		String dName = ((v5flow.getDstResolvedBy()) == (Long.parseLong(UserIPHandler.resolvedByCloud)))? IPRange.convertAddr(v5flow.getDstAddrlong()):v5flow.getDstCloud();
		flow.add("DNAME",dName);
		byte dType = (v5flow.getDstCloudCategory() == null)? (byte)0x1: (byte)0x2;
		flow.add("DTYPE",dType);
		// Cloud-categorised endpoints get asset id -1 instead of their own asset id.
		flow.add("SRCASSET",(v5flow.getSrcCloudCategory() != null)?-1L:v5flow.getSrcAssetID());
		flow.add("DSTASSET",(v5flow.getDstCloudCategory() != null)?-1L:v5flow.getDstAssetID());
		flow.add("CRITICAL_SRC_ASSET",v5flow.getSrcCriticalAsset()?(byte)0x1: (byte)0x0);
		flow.add("CRITICAL_DST_ASSET",v5flow.getDstCriticalAsset()?(byte)0x1: (byte)0x0);
		// Counted only after every field has been added.
		flowsTranslated++;
		return flow;
	}

}
