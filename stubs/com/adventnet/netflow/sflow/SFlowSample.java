package com.adventnet.netflow.sflow;

import com.adventnet.netflow.flow.packets.FlowRecord;

/**
 * Stand-in for the host's sFlow sample.
 */
public class SFlowSample extends FlowRecord
{
	public Long flowVolume = 0L;
	public long packets;

	public Long getFlowVolume() { return flowVolume; }
	public long getPackets() { return packets; }
}
