package com.adventnet.netflow.cloud;

/**
 * Stand-in for the host's user-IP resolver: the resolver id, as numeric text, of addresses that
 * the cloud lookup resolved.
 */
public class UserIPHandler
{
	public static String resolvedByCloud = "3"; //No I18N
}
