/*
 * Carries a sequence number together with the header length passed in as len.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

public class UdpStreamHeader
{
	public long sequence;
	public int headerSize;
	public UdpStreamHeader(long sequence, int len){
		this.sequence = sequence;
		this.headerSize = len;
	}
}
