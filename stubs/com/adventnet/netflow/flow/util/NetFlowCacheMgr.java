package com.adventnet.netflow.flow.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the host's caches of AS and application data, which the host's part fills
 * directly. An unknown key gives null.
 */
public class NetFlowCacheMgr
{
	private static final NetFlowCacheMgr INSTANCE = new NetFlowCacheMgr();

	/** IP address to AS number, as text. */
	public final HashMap<String, String> asNumberForIP = new HashMap<>();
	/** AS number to its details, name first. */
	public final HashMap<Long, ArrayList<Object>> asInfo = new HashMap<>();
	/** Application id to name. */
	public final HashMap<Long, String> appNames = new HashMap<>();

	public static NetFlowCacheMgr getSingletonInstance()
	{
		return INSTANCE;
	}

	public String getAsNumberForIP(String ip)
	{
		return asNumberForIP.get(ip);
	}

	public ArrayList<Object> getASInfo(long asNumber)
	{
		return asInfo.get(asNumber);
	}

	public String getAppName(long appID)
	{
		return appNames.get(appID);
	}
}
