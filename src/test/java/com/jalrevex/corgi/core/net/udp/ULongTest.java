package com.jalrevex.corgi.core.net.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

public class ULongTest
{
	@Test
	void modCountsTheHighHalf()
	{
		assertEquals(5, new ULong(5, 0).mod(768));
		// 3 * 2^32 + 5 = 12884901893
		assertEquals(893, new ULong(5, 3).mod(1000));
		assertEquals(0, new ULong(5, 3).mod(-1));
	}

	@Test
	void incCarriesIntoTheHighHalf()
	{
		ULong key = new ULong(0xFFFFFFFFL, 0);
		assertEquals(255, key.mod(768));
		assertEquals(new ULong(0, 1), key.inc());
		assertEquals(256, key.mod(768));
	}

	@Test
	void equalsComparesBothHalves()
	{
		assertEquals(new ULong(1, 2), new ULong(new ULong(1, 2)));
		assertEquals(new ULong(1, 2).hashCode(), new ULong(1, 2).hashCode());
		assertNotEquals(new ULong(1, 2), new ULong(2, 1));
		assertFalse(new ULong(1, 2).equals("12"));
	}
}
