/*
 * Records one sequence number's acknowledgement state. lost() marks it not received with time 0,
 * and recv() marks it received at the given time; the sequence is fixed once built.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

/***
 * 确认信息：包序号、是否收到及收到时间
 */
public class Ack
{
	public long time;
	public boolean received;
	public final long sequence;

	Ack(long _sequence, boolean _received, long _time)
	{
		time = _time;
		sequence = _sequence;
		received = _received;
	}

	public static Ack lost(long sequence)
	{
		return new Ack(sequence, false, 0);
	}

	public static Ack recv(long sequence, long time)
	{
		return new Ack(sequence, true, time);
	}
}
