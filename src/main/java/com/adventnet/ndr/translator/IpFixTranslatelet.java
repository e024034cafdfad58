/*
 * Converts one IPFIX_Flow record into an NDRFlow of named fields. translate rejects records whose
 * octet count, packet count, source or destination address is zero or negative; it counts them in
 * flowsDropped and returns null. Otherwise it fills a record taken from
 * NDRProcessor.getProcessedRecord, or a new NDRFlow when that returns null. The fields cover
 * counts, ports, router id, cast types, zones, land flag, resolved names and asset fields, and the
 * record is counted in flowsTranslated. The two counters are public fields that the Translatelet
 * getters return.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.catalog.IpCtgyCatalog;
import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.ndr.util.NDRUtil;
import com.adventnet.netflow.cloud.UserIPHandler;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.IPRange;

import java.math.BigInteger;

public class IpFixTranslatelet implements Translatelet
{

    /**
     * Both counters only ever increase; nothing in this class resets them.
     */
    public long flowsDropped = 0, flowsTranslated = 0;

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
        IPFIX_Flow ipfixFlow = (IPFIX_Flow) rawdata;

        if (ipfixFlow.getDOctets() <= 0L || ipfixFlow.getDPkts() <= 0L || ipfixFlow.getSrcAddrlong() <= 0L || ipfixFlow.getDstAddrlong() <= 0L)
        {
            this.flowsDropped++;
            return null;
        }

        NDRFlow flow = NDRProcessor.getInstance().getProcessedRecord();
        if (flow == null)
        {
            flow = new NDRFlow();
        }

        flow.add("OCTETS", ipfixFlow.getDOctets());
        flow.add("PACKETS", ipfixFlow.getDPkts());

        if(ipfixFlow.getDPkts() > 0L)
        {
            // Integer division: 1500 octets over 4 packets gives 375; the drop check above keeps
            // the divisor positive.
            flow.add("BYTEPERPACKET", ipfixFlow.getDOctets()/ipfixFlow.getDPkts());
        }

        Long proto = ipfixFlow.getProto();
        flow.add("PROTOCOL", proto.shortValue());
        flow.add("TCPFLAGS", ipfixFlow.getTCPFlags().byteValue());

        flow.add("APP", NDRLongUtil.getInstance().getCachedLong(ipfixFlow.getFlowAppID()));

        flow.add("SPORT", NDRLongUtil.getInstance().getCachedLong(ipfixFlow.getSrcPort()));
        flow.add("DPORT", NDRLongUtil.getInstance().getCachedLong(ipfixFlow.getDstPort()));
        // The router IP must be present in NetFlowUtil.ipVsId; a missing entry makes the unboxing
        // throw NullPointerException, and the flow is then neither dropped nor counted.
        flow.add("ROUTER_ID", NDRLongUtil.getInstance().getCachedLong(((Long) NetFlowUtil.ipVsId.get(ipfixFlow.getRouterIP())).longValue()));

        Long[] sipctgys = IpCtgyCatalog.getInstance().lookup(IpCtgyCatalog.RESERVED, ipfixFlow.getSrcAddrlong());
        Long[] dipctgys = IpCtgyCatalog.getInstance().lookup(IpCtgyCatalog.RESERVED, ipfixFlow.getDstAddrlong());
        // Each lookup result is reduced to three slots: slot 0 keeps a -2 category, slot 1 keeps a
        // -1 category, and slot 2 keeps the largest other category. Example: {-1, 3, 5} becomes
        // [null, -1, 5]. A null lookup leaves all three slots null.
        Long[] resSipCtgys = new Long[3];
        Long[] resDipCtgys = new Long[3];
        if (sipctgys != null)
        {
            for (int i = 0; i < sipctgys.length; i++)
            {
                if (sipctgys[i].longValue() == -2L)
                {
                    resSipCtgys[0] = sipctgys[i];
                }
                else if (sipctgys[i].longValue() == -1L)
                {
                    resSipCtgys[1] = sipctgys[i];
                }
                else if(resSipCtgys[2] == null || resSipCtgys[2] < sipctgys[i])
                {
                    resSipCtgys[2] = sipctgys[i];
                }
            }
        }

        if (dipctgys != null)
        {
            for (int i = 0; i < dipctgys.length; i++)
            {
                if (dipctgys[i].longValue() == -2L)
                {
                    resDipCtgys[0] = dipctgys[i];
                }
                else if (dipctgys[i].longValue() == -1L)
                {
                    resDipCtgys[1] = dipctgys[i];
                }
                else if(resDipCtgys[2] == null || resDipCtgys[2] < dipctgys[i])
                {
                    resDipCtgys[2] = dipctgys[i];
                }
            }
        }
        byte smask = (byte) ipfixFlow.getSrcMask();

        boolean isbroadcast = false;
        // The source counts as broadcast when it equals NDRUtil.MAX. Otherwise masks of 31 or more
        // never count, and shorter masks defer to NDRUtil.isBroadcast. The network test below
        // mirrors this with NDRUtil.MIN and NDRUtil.isNet.
        isbroadcast = (ipfixFlow.getSrcAddrlong() == NDRUtil.MAX.longValue()) ? true
                    : (smask >= 31) ? false : NDRUtil.isBroadcast(ipfixFlow.getSrcAddrlong(), smask);

        boolean isnetwork = false;
        isnetwork = (ipfixFlow.getSrcAddrlong() == NDRUtil.MIN.longValue()) ? true
                    : (smask >= 31) ? false : NDRUtil.isNet(ipfixFlow.getSrcAddrlong(), smask);

        // Precedence is multicast (largest category 5), then broadcast, then network, so an
        // address matching several gets only the first; everything else is unicast.
        if (resSipCtgys[2] != null && resSipCtgys[2].longValue() == 5L)
        {
            flow.add("SRCCAST", (byte)2); // multicast
        }
        else if (isbroadcast)
        {
            flow.add("SRCCAST", (byte)3); // broadcast
        }
        else if (isnetwork)
        {
            flow.add("SRCCAST", (byte)4); // network
        }
        else
        {
            flow.add("SRCCAST", (byte)1); // unicast
        }

        byte dmask = (byte) ipfixFlow.getDstMask();

        // The destination repeats the same tests and precedence, reusing both flags.
        isbroadcast = (ipfixFlow.getDstAddrlong() == NDRUtil.MAX.longValue()) ? true
                    : (dmask >= 31) ? false : NDRUtil.isBroadcast(ipfixFlow.getDstAddrlong(), dmask);

        isnetwork = (ipfixFlow.getDstAddrlong() == NDRUtil.MIN.longValue()) ? true
                    : (dmask >= 31) ? false : NDRUtil.isNet(ipfixFlow.getDstAddrlong(), dmask);

        if (resDipCtgys[2] != null && resDipCtgys[2].longValue() == 5L)
        {
            flow.add("DSTCAST", (byte)2); // multicast
        }
        else if (isbroadcast)
        {
            flow.add("DSTCAST", (byte)3); // broadcast
        }
        else if (isnetwork)
        {
            flow.add("DSTCAST", (byte)4); // network
        }
        else
        {
            flow.add("DSTCAST", (byte)1); // unicast
        }

        // FLOWZONE puts the source zone in the high byte and the destination zone in the low byte,
        // read as a big-endian two's-complement number. Zones 2 and 3 give 0x0203 = 515. A missing
        // zone stays 0, so a destination zone of 3 alone gives 3.
        byte[] flowzone = new byte[2];

        if (resSipCtgys[2] != null)
        {
            flow.add("SRCZONE", resSipCtgys[2].byteValue());
            flowzone[0] = resSipCtgys[2].byteValue();
        }

        if (resDipCtgys[2] != null)
        {
            flow.add("DSTZONE", resDipCtgys[2].byteValue());
            flowzone[1] = resDipCtgys[2].byteValue();
        }

        BigInteger b = new BigInteger(flowzone);
        flow.add("FLOWZONE", b.shortValue());

        // LAND is 1 when compAddrBigInt reports the source and destination addresses as equal.
        if (ipfixFlow.getSrcAddr().compAddrBigInt(ipfixFlow.getDstAddr()))
        {
            flow.add("LAND", 1l);
        }
        else
        {
            flow.add("LAND", 0l);
        }

        flow.add("UID", ipfixFlow.getUID());
        flow.add("COLLECTION_TIME", ipfixFlow.getFlowTime());

        // When the source's resolved-by value equals UserIPHandler.resolvedByCloud parsed as a
        // long, the name is IPRange.convertAddr of the numeric address. Otherwise it is the
        // record's source cloud name; DNAME follows the same rule.
        String sName = ipfixFlow.getsrcResolvedBy() == Long.parseLong(UserIPHandler.resolvedByCloud)?IPRange.convertAddr(ipfixFlow.getSrcAddrlong()):ipfixFlow.getSrcCloud();
        flow.add("SNAME", sName);

        // Type 1 means no cloud category and 2 means one is present; a present category also makes
        // the asset field -1 instead of the record's asset id.
        byte sType = ipfixFlow.getSrcCloudCategory()==null?(byte)0x01:(byte)0x02;
        flow.add("STYPE", sType);

        String dName = ipfixFlow.getDstResolvedBy() == Long.parseLong(UserIPHandler.resolvedByCloud)?IPRange.convertAddr(ipfixFlow.getDstAddrlong()):ipfixFlow.getDstCloud();
        flow.add("DNAME", dName);

        byte dType = ipfixFlow.getDstCloudCategory()==null?(byte)0x01:(byte)0x02;
        flow.add("DTYPE", dType);

        flow.add("SRCASSET", ipfixFlow.getSrcCloudCategory()!=null?(-1L):ipfixFlow.getSrcAssetID());
        flow.add("DSTASSET", ipfixFlow.getDstCloudCategory()!=null?(-1L):ipfixFlow.getDstAssetID());

        flow.add("CRITICAL_SRC_ASSET", ipfixFlow.getSrcCriticalAsset() ? (byte)0x01 : (byte)0x0);
        flow.add("CRITICAL_DST_ASSET", ipfixFlow.getDstCriticalAsset() ? (byte)0x01 : (byte)0x0);

        // Every normal return bumps exactly one counter, so drops plus translations equal the
        // calls that completed without an exception.
        this.flowsTranslated++;

        return flow;
    }
}
