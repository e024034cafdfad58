package com.adventnet.netflow.utils;

/**
 * Stand-in for the host's address helper.
 */
public class IPRange
{
	/**
	 * Dotted text of an IPv4 address held as a number, e.g. 3232235777 gives 192.168.1.1.
	 */
	public static String convertAddr(long addr)
	{
		return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
	}
}
