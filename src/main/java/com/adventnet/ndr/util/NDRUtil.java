/*
 * Tests whether a 32-bit address is the all-ones or the all-zeros host address of its prefix;
 * WlcFlowTranslatelet uses these tests to pick cast types.
 */
package com.adventnet.ndr.util;

/**
 * IPv4 address tests on addresses held as numbers.
 */
public class NDRUtil
{
	/** 255.255.255.255 */
	public static final Long MAX = 0xFFFFFFFFL;
	/** 0.0.0.0 */
	public static final Long MIN = 0L;

	/**
	 * True when every host bit under the prefix length is one, e.g. 10.1.255.255 under 16.
	 */
	public static boolean isBroadcast(long addr, byte mask)
	{
		return (addr & hostBits(mask)) == hostBits(mask);
	}

	/**
	 * True when every host bit under the prefix length is zero, e.g. 10.1.0.0 under 16.
	 */
	public static boolean isNet(long addr, byte mask)
	{
		return (addr & hostBits(mask)) == 0;
	}

	private static long hostBits(byte mask)
	{
		// Prefix 24 gives 0xFF, prefix 0 gives all 32 bits and prefix 32 gives 0. The boxed MAX is
		// unboxed for the shift.
		return MAX >>> mask;
	}
}
