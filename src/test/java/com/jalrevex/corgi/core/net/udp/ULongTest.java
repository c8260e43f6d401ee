/*
 * Checks ULong as a 64-bit unsigned value made of a low and a high 32-bit half: remainders, carry
 * on increment, single bits, shifts across the halves and equality.
 */
package com.jalrevex.corgi.core.net.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ULongTest
{
	@Test
	void modCountsTheHighHalf()
	{
		assertEquals(5, new ULong(5, 0).mod(768));
		// 3 * 2^32 + 5 = 12884901893
		assertEquals(893, new ULong(5, 3).mod(1000));
		// A divisor of -1 is expected to give 0.
		assertEquals(0, new ULong(5, 3).mod(-1));
	}

	@Test
	void incCarriesIntoTheHighHalf()
	{
		ULong key = new ULong(0xFFFFFFFFL, 0);
		// 2^32 - 1 leaves 255 modulo 768 and 2^32 leaves 256; inc changes key itself as well as
		// returning the new value.
		assertEquals(255, key.mod(768));
		assertEquals(new ULong(0, 1), key.inc());
		assertEquals(256, key.mod(768));
	}

	@Test
	void bitsAndShiftsCrossTheHalves()
	{
		ULong value = new ULong();
		value.or(31);
		value.or(32);
		assertEquals(new ULong(0x80000000L, 1), value);
		assertTrue(value.contains(31) && value.contains(32));
		assertFalse(value.contains(0));
		value.clear(32);
		assertEquals(new ULong(0x80000000L, 0), value);
		// false shifts toward the high half, so bit 31 becomes bit 32; shifting 33 more pushes the
		// bit past bit 63 and leaves 0.
		value.shift(1, false);
		assertEquals(new ULong(0, 1), value);
		value.shift(1, true);
		assertEquals(new ULong(0x80000000L, 0), value);
		value.shift(33, false);
		assertEquals(new ULong(0, 0), value);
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
