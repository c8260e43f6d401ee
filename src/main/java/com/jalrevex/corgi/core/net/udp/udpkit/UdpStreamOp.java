/*
 * Describes one send of data over a channel: a key, a CRC and how the bytes split into fixed-size
 * blocks. The three-argument constructor leaves those block values at zero until init sets them.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import com.jalrevex.corgi.core.net.udp.ULong;

public class UdpStreamOp
{
	public ULong key;
	public final byte[] data;
	public final UdpStreamChannel channel;
	public int blockSize;
	private int blockCount;
	public long CRC;
	
	public int getBlockCount()
	{
		return blockCount;
	}
	
	public UdpStreamOp(int blockSize, int blockCount, ULong key, long crc, byte[] data, UdpStreamChannel channel)
	{
		this.blockSize = blockSize;
		this.blockCount = blockCount;
		this.key = key;
		this.CRC = crc;
		this.data = data;
		this.channel = channel;
	}
	
	public UdpStreamOp(byte[]data, UdpStreamChannel channel, ULong key)
	{
		this.data = data;
		this.channel = channel;
		this.key = new ULong(key);
	}
	
	public void init(ULong key, int blockSize, long crc)
	{
		this.key = new ULong(key);
		this.CRC = crc;
		this.blockSize = blockSize;
		// Ceiling division: 10 bytes with blockSize 4 give 2, then 3; blockSize must be nonzero.
		this.blockCount = data.length / blockSize;
		if (data.length % blockSize != 0)
		{
			this.blockCount +=1;
		}
	}	
	
	
}
