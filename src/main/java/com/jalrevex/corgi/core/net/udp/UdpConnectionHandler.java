/*
 * Callback notified with the UdpConnection when a connection becomes active and when it goes
 * inactive.
 */
package com.jalrevex.corgi.core.net.udp;

import com.jalrevex.corgi.core.net.udp.udpkit.UdpConnection;

public interface UdpConnectionHandler
{

	/***
	 * 当连接建立时触发该事件
	 * 
	 * @param conn
	 */
	public void connectionActive(UdpConnection conn);

	/***
	 * 当连接断开时触发该事件
	 * 
	 * @param conn
	 */
	public void connectionInActive(UdpConnection conn);
}
