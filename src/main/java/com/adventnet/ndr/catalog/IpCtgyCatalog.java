/*
 * Maps an IPv4 address, held as a long, to the categories of the ranges that contain it. The
 * singleton parses the RESERVED resource once, at class initialisation, into {first, last,
 * category} triples, and lookup scans them in a line. An address inside several overlapping ranges
 * gets the categories of all of them.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.ndr.util.NDRUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Categories of IPv4 address ranges. The RESERVED ranges come from ndr-reserved-ip.properties,
 * one range a line as CIDR=category.
 */
public class IpCtgyCatalog
{
	public static final int RESERVED = 0;

	private static final IpCtgyCatalog INSTANCE = new IpCtgyCatalog();
	/** Per kind, the ranges as {first address, last address, category}. */
	private final HashMap<Integer, ArrayList<long[]>> ranges = new HashMap<Integer, ArrayList<long[]>>();

	private IpCtgyCatalog()
	{
		ranges.put(RESERVED, load("/ndr-reserved-ip.properties")); //No I18N
	}

	public static IpCtgyCatalog getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The categories of every range of the kind that holds addr, or null when none does.
	 */
	public Long[] lookup(int kind, long addr)
	{
		ArrayList<Long> ctgys = new ArrayList<Long>();
		// Only RESERVED has a list, so kind must be a key the constructor put.
		for(long[] range : ranges.get(kind))
		{
			if(range[0] <= addr && addr <= range[1])
			{
				// Categories come back as shared Long instances. Their order is the order
				// Properties iterated, not the order of lines in the file.
				ctgys.add(NDRLongUtil.getInstance().getCachedLong(range[2]));
			}
		}
		return ctgys.isEmpty() ? null : ctgys.toArray(new Long[0]);
	}

	private static ArrayList<long[]> load(String resource)
	{
		Properties props = new Properties();
		try(InputStream in = IpCtgyCatalog.class.getResourceAsStream(resource))
		{
			props.load(in);
		}
		catch(IOException ex)
		{
			// An unreadable file aborts construction, so the class fails to initialise.
			throw new UncheckedIOException(ex);
		}
		ArrayList<long[]> list = new ArrayList<long[]>();
		for(Map.Entry<Object, Object> entry : props.entrySet())
		{
			String[] cidr = ((String)entry.getKey()).split("/");
			long first = 0;
			for(String octet : cidr[0].split("\\."))
			{
				first = (first << 8) | Long.parseLong(octet);
			}
			long last = first | (NDRUtil.MAX >>> Integer.parseInt(cidr[1]));
			list.add(new long[] {first, last, Long.parseLong(((String)entry.getValue()).trim())});
		}
		return list;
	}
}
