package com.adventnet.netflow.flow.packets;

/**
 * Stand-in for the host's NetFlow v5 record.
 */
public class V5_Flow extends FlowRecord
{
	public long dOctets;
	public long dPkts;

	public long getDOctets() { return dOctets; }
	public long getDPkts() { return dPkts; }
}
