/*
 * Converts one sFlow sample into an NDRFlow record of named fields. A sample is dropped, and null
 * returned, when its byte count, packet count or either address is not positive. translate fills
 * the traffic and port fields, then looks up reserved IP categories for both ends to pick a zone
 * and a cast type. It packs the two zones into one FLOWZONE value, then copies land, time,
 * cloud-name and asset fields. The two public counters change on every call, so the one instance
 * that Translator holds keeps totals over all samples.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.catalog.IpCtgyCatalog;
import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.ndr.util.NDRUtil;
import com.adventnet.netflow.cloud.UserIPHandler;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.sflow.SFlowSample;
import com.adventnet.netflow.utils.IPRange;

import java.math.BigInteger;

public class SFlowTranslatelet implements Translatelet
{
	public long flowsDropped = 0;
	public long flowsTranslated = 0;
	
	@Override
	public long getFlowsDropped()
	{
		return flowsDropped;
	}
	
	@Override
	public long getFlowsTranslated()
	{
		return flowsTranslated;
	}
	
	@Override
	public NDRFlow translate(Object rawdata)
	{
		// The cast relies on the caller passing only SFlowSample objects, as Translator does after
		// its instanceof check.
		SFlowSample sflow = (SFlowSample) rawdata;
		// A rejected sample adds no fields to any record, so the caller must skip a null result.
		if(sflow.getFlowVolume() <= 0 || sflow.getPackets() <= 0 ||
		   sflow.getSrcAddrlong() <= 0 || sflow.getDstAddrlong() <= 0)
		{
			flowsDropped++;
			return null;
		}
		
		// Reuses a record from the processor when it hands one back, and builds a fresh NDRFlow
		// when it returns null.
		NDRFlow flow = NDRProcessor.getInstance().getProcessedRecord();
		if(flow == null)
		{
			flow = new NDRFlow();
		}
		
		
		flow.add("OCTETS", sflow.getFlowVolume());
		flow.add("PACKETS", Long.valueOf(sflow.getPackets()));
		if(sflow.getPackets() > 0)
		{
			// Integer division truncates: 1500 octets over 4 packets gives 375, and 1000 over 3
			// gives 333.
			flow.add("BYTEPERPACKET", Long.valueOf(sflow.getFlowVolume().longValue()/sflow.getPackets()));
		}
		Long proto = sflow.getProto();
		flow.add("PROTOCOL", Short.valueOf(proto.shortValue()));
		flow.add("TCPFLAGS", Byte.valueOf(sflow.getTCPFlags().byteValue()));
		flow.add("APP",NDRLongUtil.getInstance().
		    getCachedLong(sflow.getFlowAppID()));
		flow.add("SPORT", NDRLongUtil.getInstance().
		    getCachedLong(sflow.getSrcPort()));
		flow.add("DPORT", NDRLongUtil.getInstance().
		    getCachedLong(sflow.getDstPort()));
		    
		// The router ID is looked up in NetFlowUtil.ipVsId by the router IP, then cast to Long and
		// unboxed.
		flow.add("ROUTER_ID", NDRLongUtil.getInstance(). getCachedLong(((Long)NetFlowUtil.ipVsId.get(sflow.getRouterIP())).longValue()));
		
		// A null lookup result leaves all three slots empty, so no zone is set and the cast falls
		// back to the address tests.
		Long[] sipctgys = IpCtgyCatalog.getInstance().lookup(
		    IpCtgyCatalog.RESERVED, sflow.getSrcAddrlong());
		Long[] dipctgys = IpCtgyCatalog.getInstance().lookup(
		    IpCtgyCatalog.RESERVED, sflow.getDstAddrlong());
		
		Long[] resSipCtgys = new Long[3];
		Long[] resDipCtgys = new Long[3];
		
		// Categories -2 and -1 are kept apart; of the others the highest is kept as the zone
		if(sipctgys != null)
		{
			// For categories {-1, 3, 7} the loop puts -1 in slot 1 and ends with 7 in slot 2; a
			// repeated -2 or -1 overwrites its own slot.
			for(int i =0; i < sipctgys.length; i++)
			{
				if(sipctgys[i].longValue() == -2L)
				{
					resSipCtgys[0] = sipctgys[i];
				}
				else if(sipctgys[i].longValue() == -1L)
				{
					resSipCtgys[1] = sipctgys[i];
				}
				else if(resSipCtgys[2] == null ||
				        resSipCtgys[2] < sipctgys[i])
				{
					resSipCtgys[2] = sipctgys[i];
				}
			}
		}
		
		if(dipctgys != null)
		{
			for(int i =0; i < dipctgys.length; i++)
			{
				if(dipctgys[i].longValue() == -2L)
				{
					resDipCtgys[0] = dipctgys[i];
				}
				else if(dipctgys[i].longValue() == -1L)
				{
					resDipCtgys[1] = dipctgys[i];
				}
				else if(resDipCtgys[2] == null ||
				        resDipCtgys[2] < dipctgys[i])
				{
					resDipCtgys[2] = dipctgys[i];
				}
			}
		}
		boolean isbroadcast = false;
		// An address equal to NDRUtil.MAX is broadcast and one equal to NDRUtil.MIN is a network
		// address, whatever the mask; masks of 31 or more skip both subnet tests.
		byte smask = (byte)sflow.getSrcMask();
		isbroadcast = sflow.getSrcAddrlong() == NDRUtil.MAX?true:
		    (smask >= 31 ? false:NDRUtil.isBroadcast(sflow.getSrcAddrlong(),
			smask));
			
		boolean isnetwork = false;
		isnetwork = sflow.getSrcAddrlong() == NDRUtil.MIN?true:
		    (smask >= 31 ? false:NDRUtil.isNet(sflow.getSrcAddrlong(),
			smask));
			
		// Cast type: 1 unicast, 2 multicast, 3 broadcast, 4 network address
		if(resSipCtgys[2] != null && 
		    resSipCtgys[2].longValue() == 5L)
		{
			flow.add("SRCCAST", Byte.valueOf((byte) 2));
		}
		else if (isbroadcast)
		{
			flow.add("SRCCAST", Byte.valueOf((byte) 3));
		}
		else if (isnetwork)
		{
			flow.add("SRCCAST", Byte.valueOf((byte) 4));
		}
		else
		{
			flow.add("SRCCAST", Byte.valueOf((byte) 1));
		}
		
		// The two flags set for the source are reused and overwritten here for the destination.
		byte dmask = (byte)sflow.getDstMask();
		isbroadcast = sflow.getDstAddrlong() == NDRUtil.MAX?true:
		    (dmask >= 31 ? false:NDRUtil.isBroadcast(sflow.getDstAddrlong(),
			dmask));
			
		isnetwork = sflow.getDstAddrlong() == NDRUtil.MIN?true:
		    (dmask >= 31 ? false:NDRUtil.isNet(sflow.getDstAddrlong(),
			dmask));
			
		if(resDipCtgys[2] != null && 
		    resDipCtgys[2].longValue() == 5L)
		{
			flow.add("DSTCAST", Byte.valueOf((byte) 2));
		}
		else if (isbroadcast)
		{
			flow.add("DSTCAST", Byte.valueOf((byte) 3));
		}
		else if (isnetwork)
		{
			flow.add("DSTCAST", Byte.valueOf((byte) 4));
		}
		else
		{
			flow.add("DSTCAST", Byte.valueOf((byte) 1));
		}
		
		// FLOWZONE is a signed big-endian value with the source zone in the high byte and the
		// destination zone in the low byte: zones 3 and 7 give 3*256+7 = 775, and a missing zone
		// leaves its byte 0.
		byte[] flowzone = new byte[2];
		if(resSipCtgys[2] != null)
		{
			flow.add("SRCZONE", 
			    Byte.valueOf(resSipCtgys[2].byteValue()));
			flowzone[0] = resSipCtgys[2].byteValue();
		}
		if(resDipCtgys[2] != null)
		{
			flow.add("DSTZONE", 
			    Byte.valueOf(resDipCtgys[2].byteValue()));
			flowzone[1] = resDipCtgys[2].byteValue();
		}
		BigInteger b = new BigInteger(flowzone);
		flow.add("FLOWZONE", Short.valueOf(b.shortValue()));
		
		// LAND is 1 when compAddrBigInt reports the source and destination addresses as matching.
		if(sflow.getSrcAddr().compAddrBigInt(sflow.getDstAddr()))
		{
			flow.add("LAND", Long.valueOf(1l));
		}
		else
		{
			flow.add("LAND", Long.valueOf(0l));
		}
		
		flow.add("UID", sflow.getUID()); 
		flow.add("COLLECTION_TIME", Long.valueOf(sflow.getFlowTime())); 	 
		// When the source was resolved by UserIPHandler.resolvedByCloud, the name is the address
		// converted by IPRange.convertAddr; otherwise it is the sample's cloud name.
		String sName = sflow.getsrcResolvedBy() == Long.parseLong(UserIPHandler.resolvedByCloud)?IPRange.convertAddr(sflow.getSrcAddrlong()):sflow.getSrcCloud();
		flow.add("SNAME", sName);
		// A cloud category makes the end type 2 and its asset ID -1; without one the type is 1 and
		// the sample's asset ID is kept.
		byte sType = sflow.getSrcCloudCategory() == null ? (byte)1:(byte)2;
		flow.add("STYPE", Byte.valueOf(sType));
		String dName = sflow.getDstResolvedBy() == Long.parseLong(UserIPHandler.resolvedByCloud)?IPRange.convertAddr(sflow.getDstAddrlong()):sflow.getDstCloud();
		flow.add("DNAME", dName);
		byte dType = sflow.getDstCloudCategory() == null ? (byte)1:(byte)2;
		flow.add("DTYPE", Byte.valueOf(dType)); 	 
		flow.add("SRCASSET", Long.valueOf(sflow.getSrcCloudCategory() !=null?-1l:sflow.getSrcAssetID()));
		flow.add("DSTASSET", Long.valueOf(sflow.getDstCloudCategory() !=null?-1l:sflow.getDstAssetID()));
		flow.add("CRITICAL_SRC_ASSET", Byte.valueOf(sflow.getSrcCriticalAsset() ? (byte)1: (byte)0));
		flow.add("CRITICAL_DST_ASSET", Byte.valueOf(sflow.getDstCriticalAsset() ? (byte)1: (byte)0));
		
		flowsTranslated++;
		return flow;
	}
}
