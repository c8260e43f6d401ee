/*
 * Checks that DoubleQueue gives items back first in, first out while adds and polls interleave,
 * and that an empty queue polls null and has size 0.
 */
package com.jalrevex.corgi.core.net.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class DoubleQueueTest
{
	@Test
	void itemsComeOutInTheOrderTheyWentIn()
	{
		DoubleQueue<Integer> queue = new DoubleQueue<Integer>();
		assertNull(queue.pollItem());
		int next = 0;
		int expected = 0;
		// Adds and polls interleave, so both queues take turns being written and drained.
		for (int round = 0; round < 5; round++)
		{
			for (int i = 0; i < 3; i++)
				queue.addItem(next++);
			for (int i = 0; i < 2; i++)
				assertEquals(expected++, queue.pollItem());
		}
		// Five rounds of three adds and two polls leave items 10 to 14, drained here.
		while (expected < next)
			assertEquals(expected++, queue.pollItem());
		assertNull(queue.pollItem());
		assertEquals(0, queue.getSize());
	}
}
