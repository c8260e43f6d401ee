package com.jalrevex.corgi.core.net.udp.udpkit;

public class UdpMath
{
	/**
	 * Keeps value within min..max, so clamp(70000, 0, 65535) gives 65535.
	 */
	public static long clamp(long value, long min, long max)
	{
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}
}
