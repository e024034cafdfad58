/*
 * Interns Long values in a map that is never pruned, so every distinct value passed in stays
 * cached.
 */
package com.adventnet.ndr.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one shared Long instance per value.
 */
public class NDRLongUtil
{
	private static final NDRLongUtil INSTANCE = new NDRLongUtil();
	private final ConcurrentHashMap<Long, Long> cache = new ConcurrentHashMap<Long, Long>();

	private NDRLongUtil() {}

	public static NDRLongUtil getInstance()
	{
		return INSTANCE;
	}

	public Long getCachedLong(long value)
	{
		// The first boxed Long for a value is stored and returned from then on, so equal values
		// compare == across callers.
		return cache.computeIfAbsent(value, key -> key);
	}
}
