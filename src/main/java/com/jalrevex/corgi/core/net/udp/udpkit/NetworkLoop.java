/*
 * Runnable that runs the given UdpSocket's network loop on whichever thread executes it.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

/***
 * 每个Socket收发包的主循环
 */
public class NetworkLoop implements Runnable
{
	private UdpSocket ch;

	public NetworkLoop(UdpSocket ch) {
		this.ch = ch;
	}

	@Override
	public void run()
	{
		ch.networkLoop();
	}
}
