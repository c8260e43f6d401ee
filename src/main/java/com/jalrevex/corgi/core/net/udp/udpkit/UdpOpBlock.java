/*
 * Records one numbered block of a stream op, with its sequence and a single timestamp whose
 * meaning depends on the status: delivered, pending or lost. Each setter replaces the whole
 * status, so at most one flag is set, and a getter for another state returns 0.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

public class UdpOpBlock
{
	private static final int STATUS_DELIVERED = 0x01;  //已经ACK
	private static final int STATUS_PENDING = 0x02;    //最后发送时间
	private static final int STATUS_LOSTED = 0x04;     //丢包,用于计时

	private int number;
	private long sequence;
	private long time;
	private int status;
	private UdpStreamOp op;

	public int getNumber()
	{
		return this.number;
	}
	public long getSequence()
	{
		return this.sequence;
	}
	public long getRecvTime()
	{
		if(this.isDelivered())
			return this.time;
		else
			return 0;
	}
	public long getSendTime()
	{
		if(this.isPending())
			return this.time;
		else
			return 0;
	}
	public long getLostTime()
	{
		if(this.isLosted())
			return this.time;
		else
			return 0;
	}
	public boolean isDelivered()
	{
		if((this.status & STATUS_DELIVERED) == STATUS_DELIVERED)
			return true;
		else
			return false;
	}
	/**
	 * Overwrites any pending or lost status, so a delivered block no longer reports a loss time.
	 */
	public void Deliver(long time)
	{
		this.status = STATUS_DELIVERED;
		this.time = time;
	}
	public boolean isPending()
	{
		if((this.status & STATUS_PENDING) == STATUS_PENDING)
			return true;
		else
			return false;
	}
	public void Pend(long time)
	{
		this.status = STATUS_PENDING;
		this.time = time;
	}
	public boolean isLosted()
	{
		if((this.status & STATUS_LOSTED) == STATUS_LOSTED)
			return true;
		else
			return false;
	}
	/**
	 * Keeps the first loss time: repeated calls change nothing until Pend or Deliver clears the
	 * flag.
	 */
	public void Lost(long time)
	{
		if(!isLosted())
		{
			this.time = time;
			this.status = STATUS_LOSTED;
		}
	}
	public UdpStreamOp getOp()
	{
		return this.op;
	}

	/**
	 * A status of 0 matches no flag, so every time getter returns 0 until a setter runs.
	 */
	public UdpOpBlock(int number, UdpStreamOp op, long sequence)
	{
		this.number = number;
		this.op = op;
		this.sequence = sequence;
		this.status = 0;
	}
}
