package com.adventnet.netflow.flow.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's flow state and settings, which the host's part fills directly.
 */
public class NetFlowUtil
{
	/** Router IP to router id. */
	public static HashMap<String, Long> ipVsId = new HashMap<>();
	/** DSCP value as text to its name. */
	public static HashMap<String, String> dscpMapHash = new HashMap<>();
	/** AS numbers are read from the flows themselves. */
	public static boolean asFlag = false;
	/** AS numbers are looked up by IP address. */
	public static boolean asIpFlag = false;

	public static HashMap<Long, String> getIDVSIP()
	{
		HashMap<Long, String> idVsIp = new HashMap<>();
		for (Map.Entry<String, Long> entry : ipVsId.entrySet())
		{
			idVsIp.put(entry.getValue(), entry.getKey());
		}
		return idVsIp;
	}

	public static boolean getASFlag()
	{
		return asFlag;
	}

	public static boolean getAS_IP_Flag()
	{
		return asIpFlag;
	}
}
