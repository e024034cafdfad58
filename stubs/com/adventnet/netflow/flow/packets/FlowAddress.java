package com.adventnet.netflow.flow.packets;

import java.math.BigInteger;

/**
 * Stand-in for the host's flow address, IPv4 or IPv6, held as a number.
 */
public class FlowAddress
{
	private final BigInteger addr;

	public FlowAddress(long addr)
	{
		this.addr = BigInteger.valueOf(addr);
	}

	public boolean compAddrBigInt(FlowAddress other)
	{
		return addr.equals(other.addr);
	}
}
