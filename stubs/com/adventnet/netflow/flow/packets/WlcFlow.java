package com.adventnet.netflow.flow.packets;

/**
 * Stand-in for the host's wireless LAN controller flow, which names its router by id, not IP.
 */
public class WlcFlow extends FlowRecord
{
	public long octect;
	public long packet;
	public Long routerID;

	public long getOctect() { return octect; }
	public long getPacket() { return packet; }
	public Long getRouterID() { return routerID; }
}
