package com.adventnet.netflow.flow.packets;

/**
 * Stand-in for the fields that the host's collector fills in every flow record, whatever its
 * format. The host's part (the example, the tests) sets them directly.
 */
public class FlowRecord
{
	public long srcAddr;
	public long dstAddr;
	public int srcMask;
	public int dstMask;
	public Long proto = 0L;
	public Number tcpFlags = 0;
	public long flowAppID;
	public long srcPort;
	public long dstPort;
	public long flowTime;
	public long srcResolvedBy;
	public long dstResolvedBy;
	public long srcAssetID;
	public long dstAssetID;
	public Long uid;
	/** A key of NetFlowUtil.ipVsId. */
	public String routerIP;
	/** Cloud names and categories; null when the address is not a cloud one. */
	public String srcCloud;
	public String dstCloud;
	public String srcCloudCategory;
	public String dstCloudCategory;
	public boolean srcCriticalAsset;
	public boolean dstCriticalAsset;

	public long getSrcAddrlong() { return srcAddr; }
	public long getDstAddrlong() { return dstAddr; }
	public FlowAddress getSrcAddr() { return new FlowAddress(srcAddr); }
	public FlowAddress getDstAddr() { return new FlowAddress(dstAddr); }
	public int getSrcMask() { return srcMask; }
	public int getDstMask() { return dstMask; }
	public Long getProto() { return proto; }
	public Number getTCPFlags() { return tcpFlags; }
	public long getFlowAppID() { return flowAppID; }
	public long getSrcPort() { return srcPort; }
	public long getDstPort() { return dstPort; }
	public long getFlowTime() { return flowTime; }
	public long getsrcResolvedBy() { return srcResolvedBy; }
	public long getDstResolvedBy() { return dstResolvedBy; }
	public long getSrcAssetID() { return srcAssetID; }
	public long getDstAssetID() { return dstAssetID; }
	public Long getUID() { return uid; }
	public String getRouterIP() { return routerIP; }
	public String getSrcCloud() { return srcCloud; }
	public String getDstCloud() { return dstCloud; }
	public String getSrcCloudCategory() { return srcCloudCategory; }
	public String getDstCloudCategory() { return dstCloudCategory; }
	public boolean getSrcCriticalAsset() { return srcCriticalAsset; }
	public boolean getDstCriticalAsset() { return dstCriticalAsset; }
}
