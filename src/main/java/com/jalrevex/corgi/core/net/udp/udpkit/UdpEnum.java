/*
 * Groups the enums for channel delivery modes, connection errors, roles and states, send failure
 * reasons, and socket roles and lifecycle states.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

public class UdpEnum
{
	public enum UdpChannelMode
	{
		Unreliable,
		Reliable
	};

	enum UdpConnectionError
	{
		None,
		SequenceOutOfBounds,
		IncorrectCommand,
		SendWindowFull,
		UnknownStreamChannel,
		InvalidBlockNum
	};

	public enum UdpConnectionMode
	{
		None,
		Client,
		Server
	};

	enum UdpConnectionState
	{
		None,
		Connecting,
		Connected,
		Disconnected,
		Destroy
	};

	enum UdpSendFailReason
	{
		None,
		NotConnected,
		PacketWindowFull
	};

	public enum UdpSocketMode
	{
		None,
		Host,
		Client
	};

	enum UdpSocketState
	{
		Created,
		Running,
		Shutdown
	}
}
