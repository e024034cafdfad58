/*
 * Feeds MinMax a null before any value and another among the values, and checks that nulls leave
 * the bounds untouched: 5, 3, 9 and 4 give 3 and 9.
 */
package com.adventnet.ndr.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MinMaxTest
{
	@Test
	void boundsFollowTheValuesAndSkipNulls()
	{
		MinMax minMax = new MinMax();
		minMax.set(null);
		assertNull(minMax.getMin());
		for(Long value : new Long[] {5L, null, 3L, 9L, 4L})
		{
			minMax.set(value);
		}
		assertEquals(3L, minMax.getMin());
		assertEquals(9L, minMax.getMax());
	}
}
