/*
 * A map from field name to value; add is put under another name, so adding the same field twice
 * overwrites the first value.
 */
package com.adventnet.ndr.data;

import java.util.HashMap;

/**
 * One translated flow: its fields by name, as the translatelets add them.
 */
public class NDRFlow extends HashMap<String, Object>
{
	public void add(String field, Object value)
	{
		put(field, value);
	}
}
