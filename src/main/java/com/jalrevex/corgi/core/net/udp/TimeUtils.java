/*
 * Formats a millisecond timestamp as a local date-time string with millisecond precision, through
 * one shared formatter.
 */
package com.jalrevex.corgi.core.net.udp;

import java.text.SimpleDateFormat;

public class TimeUtils
{
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public static String getTimeString(long timer)
	{
		return dateFormat.format(timer);
	}
}
