package com.adventnet.netflow.flow.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Stand-in for the host's time zone helper.
 */
public class TimeZoneUtil
{
	/**
	 * A format for the pattern in the named zone; a null zone keeps the JVM's default.
	 */
	public static SimpleDateFormat getSimpleDateFormat(String pattern, String timeZone)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (timeZone != null)
		{
			format.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return format;
	}
}
