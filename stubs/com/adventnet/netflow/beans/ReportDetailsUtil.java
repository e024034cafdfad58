package com.adventnet.netflow.beans;

import java.util.Locale;

/**
 * Stand-in for the host's report formatting.
 */
public class ReportDetailsUtil
{
	private static final ReportDetailsUtil INSTANCE = new ReportDetailsUtil();
	private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB"}; //No I18N

	public static ReportDetailsUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A byte count in the largest unit of 1024 that keeps it at 1 or more, e.g. 1536 gives
	 * "1.50 KB".
	 */
	public String getKiloMegaBytes(Long bytes)
	{
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " " + UNITS[0] : String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]); //No I18N
	}

	/**
	 * The IANA name of a common protocol number, or the number itself.
	 */
	public String getProtNameFromProtID(long protID)
	{
		switch ((int) protID)
		{
			case 1: return "ICMP"; //No I18N
			case 6: return "TCP"; //No I18N
			case 17: return "UDP"; //No I18N
			case 47: return "GRE"; //No I18N
			case 50: return "ESP"; //No I18N
			case 58: return "IPv6-ICMP"; //No I18N
			default: return String.valueOf(protID);
		}
	}
}
