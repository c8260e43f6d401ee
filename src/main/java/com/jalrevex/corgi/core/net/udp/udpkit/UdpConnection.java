/*
 * Tracks one peer of a UDP socket through Connecting, Connected, Disconnected and Destroy,
 * advanced by repeated calls to networkLoop. Datagrams from onNetDataReceived are queued and later
 * drained into the block manager, and ops handed to onStreamReceived are forwarded up the Netty
 * pipeline during the same loop pass. Control commands arrive through onCommandReceived and drive
 * the handshake and state changes; a client resends CONNECT until its attempts run out. Outgoing
 * data enters through streamBytes and queue, is sent by the block manager from the loop, and the
 * stream pipe reports results back through lost and delivered. recvTime and sendTime drive the
 * idle timeout and the pings.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import com.jalrevex.corgi.collections.factory.KodList;
import com.jalrevex.corgi.core.net.udp.DoubleQueue;
import com.jalrevex.corgi.core.net.udp.TimeUtils;
import com.jalrevex.corgi.core.net.udp.ULong;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpChannelMode;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionError;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionMode;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionState;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpConnection
{
	private final Logger logger = LoggerFactory.getLogger(UdpConnection.class);

	/**
	 * Command codes are read from byte index 1 of a command buffer in onCommandReceived.
	 */
	public final static byte COMMAND_CONNECT = 0x01;
	public final static byte COMMAND_ACCEPTED = 0x02;
	public final static byte COMMAND_REFUSED = 0x03;
	public final static byte COMMAND_DISCONNECTED = 0x04;
	public final static byte COMMAND_PING = 0x05;

	/**
	 * Filled by onStreamReceived; read and cleared by processRecvData on each connected loop pass.
	 */
	private List<UdpStreamOp> recvDataList = KodList.createSyncArrayList(UdpStreamOp.class);
	/**
	 * Raw datagrams queued by onNetDataReceived and drained, a capped number per pass, by
	 * processRecvNetData.
	 */
	private DoubleQueue<UdpNetData> netDataRecvQueue = new DoubleQueue<UdpNetData>();

	private UdpBlockMgr blockMgr;

	private UdpConnectionMode mode;

	private UdpSocket socket;
	private UdpEnum.UdpConnectionState state;
	private InetSocketAddress endPoint;
	/**
	 * Stays null until the first datagram arrives; processRecvData allocates and fires reads
	 * through it.
	 */
	private ChannelHandlerContext ctx;
	private Channel ch;
	private UdpPipe streamPipe;

	/**
	 * Set by every command and raw send; a ping goes out once it is older than pingTimeout.
	 */
	private long sendTime;
	/**
	 * Starts at construction time, so a new connection gets a full connectionTimeout before it is
	 * dropped as idle.
	 */
	private long recvTime;
	/**
	 * Deadline for the current CONNECT attempt. It starts at 0, so a client's first loop pass
	 * sends CONNECT at once.
	 */
	private long connectTimeout;
	private long connectAttempts;
	private byte[] connectToken;

	/**
	 * On a client, acceptToken holds the ACCEPTED bytes after the connection id, and
	 * acceptTokenWithPrefix holds the id followed by that token; a server sends
	 * acceptTokenWithPrefix as its ACCEPTED payload.
	 */
	byte[] acceptToken;
	byte[] acceptTokenWithPrefix;
	long connectionId;
	public Object userToken;

	/**
	 * Gives each queued op the next key.
	 */
	private ULong sendKeyCounter = new ULong();

	/**
	 * Set by disconnect and acted on in the next connected loop pass, which sends DISCONNECTED
	 * from the loop.
	 */
	private boolean disconnectFlag = false;

	UdpConnection(UdpSocket socket, UdpPipeConfig streamConfig, UdpConnectionMode mode, InetSocketAddress endPoint, byte[] connectToken, Channel ch)
	{
		this.mode = mode;
		this.socket = socket;
		this.endPoint = endPoint;
		this.connectToken = connectToken;
		this.ch = ch;
		this.recvTime = System.currentTimeMillis();

		this.state = UdpConnectionState.Connecting;
		this.streamPipe = new UdpPipe(this, streamConfig);

		this.blockMgr = new UdpBlockMgr(this, streamConfig);
	}

	public long getRecvTime()
	{
		return this.recvTime;
	}

	private boolean checkState(UdpConnectionState stateValue)
	{
		if (this.state == stateValue)
			return true;

		return false;
	}

	public void disconnect()
	{
		this.disconnectFlag = true;
	}

	public void changeState(UdpConnectionState newState)
	{
		this.changeState(newState, null);
	}

	/**
	 * Setting the current state again does nothing; only a move into Connected runs
	 * onStateConnected.
	 */
	public void changeState(UdpConnectionState newState, byte[] token)
	{
		if (newState == this.state)
			return;

		// Acquire old state
		UdpConnectionState oldState = this.state;

		// Set new state
		this.state = newState;

		if (this.state == UdpConnectionState.Connected)
			this.onStateConnected(oldState);
	}

	public UdpConnectionState getState()
	{
		return this.state;
	}

	public void connectionError(UdpConnectionError error)
	{
		this.connectionError(error, "");
	}

	/**
	 * Only marks the connection Disconnected; the next networkLoop pass moves it on to Destroy.
	 */
	public void connectionError(UdpConnectionError error, String message)
	{
		this.logger.error("connectionError {} {} error {} : {}", this.connectionId, this.endPoint, error, message);
		this.changeState(UdpConnectionState.Disconnected);
	}

	public void sendCommand(byte cmd)
	{
		sendCommand(cmd, null);
	}

	private void sendCommand(byte cmd, byte[] data)
	{
		this.sendTime = System.currentTimeMillis();
		this.socket.sendCommand(this.endPoint, cmd, data, this.ch);
	}

	/**
	 * Returns false once the attempts reach the limit. With a limit of 3, CONNECT goes out at
	 * attempt counts 0, 1 and 2, and the fourth expiry returns false. Each send moves the deadline
	 * to now plus connectionTimeout.
	 */
	private boolean sendCommandConnect()
	{
		if (this.connectAttempts < UdpConfig.connectRequestAttempts)
		{
			if (this.connectAttempts != 0)
				logger.info("{} retrying connect ...", this.endPoint.toString());

			this.sendCommand(COMMAND_CONNECT, this.connectToken);
			this.connectTimeout = System.currentTimeMillis() + UdpConfig.connectionTimeout;
			this.connectAttempts++;
			return true;
		}

		return false;
	}

	public void lost(UdpPipe pipe, UdpOpBlock obj)
	{
		if (obj == null)
			return;

		// Only the stream pipe is routed to the block manager; other ids and null blocks are
		// ignored.
		switch (pipe.getId())
		{
			case UdpPipe.PIPE_STREAM:
			{
				this.blockMgr.onBlockLost(obj);
			}
			break;
			default:
				break;
		}
	}

	public void delivered(UdpPipe pipe, UdpOpBlock obj, long time)
	{
		if (obj == null)
			return;

		switch (pipe.getId())
		{
			case UdpPipe.PIPE_STREAM:
			{
				this.blockMgr.onBlockDelivered(obj, time);
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Only Client mode acts here. An expired deadline with no attempts left destroys the
	 * connection without passing through Disconnected.
	 */
	public void processConnectingTimeouts(long now)
	{
		switch (this.mode)
		{
			case Client:
			{
				if (this.connectTimeout < now && this.sendCommandConnect() == false)
					this.changeState(UdpConnectionState.Destroy);
			}
			break;
		}
	}

	/**
	 * The break comes after processing, so with a streamWindow of 512 the cap is 512 / 64 = 8 and
	 * the ninth datagram ends the pass; the rest wait for later passes.
	 */
	private void processRecvNetData()
	{
		UdpNetData data = this.netDataRecvQueue.pollItem();
		int count = 0;

		while (data != null)
		{
			this.blockMgr.onBlockReceived(data.buffer, data.len);

			//避免流程处理太长时间,流量削峰
			count++;
			if (count > UdpConfig.streamWindow / 64)
				break;

			data = this.netDataRecvQueue.pollItem();
		}

		// Receive history and acks are processed once per pass, from the latest block, not per
		// datagram.
		UdpOpBlock block = this.blockMgr.getLastestRecvBlock();

		if (block != null)
		{
			this.streamPipe.processRecvHistory(block);
			this.streamPipe.processAckLists();
		}
	}

	/**
	 * Each forwarded buffer holds the channel id byte, the peer's raw address bytes (4 for IPv4,
	 * 16 for IPv6), the port as a 4-byte int, then the payload.
	 */
	private void processRecvData()
	{
		for (int i = 0; i < this.recvDataList.size(); ++i)
		{
			UdpStreamOp data = this.recvDataList.get(i);

			ByteBuf out = this.ctx.alloc().buffer();
			out.writeByte(data.channel.id);
			out.writeBytes(endPoint.getAddress().getAddress());
			out.writeInt(endPoint.getPort());
			out.writeBytes(data.data);
			ctx.fireChannelRead(out);
		}

		this.recvDataList.clear();
	}

	public void processConnectedTimeouts(long now)
	{
		/* Disconnecting */
		if (this.disconnectFlag)
		{
			this.sendCommand(COMMAND_DISCONNECTED);
			this.changeState(UdpConnectionState.Disconnected);
			return;
		}

		/* Connection Timeouts */
		if (this.recvTime + UdpConfig.connectionTimeout < now)
		{
			this.logger.debug("processConnectedTimeouts connection {} {} timeout recvTime {} timeout {} now {} then disconnected",
					this.connectionId, this.endPoint.toString(), TimeUtils.getTimeString(recvTime), UdpConfig.connectionTimeout, TimeUtils.getTimeString(now));
			this.changeState(UdpConnectionState.Disconnected);
		}

		if (this.checkState(UdpConnectionState.Connected))
		{
			this.processRecvNetData();

			this.processRecvData();

			if (this.sendTime + UdpConfig.pingTimeout < now)
			{
				this.sendCommand(COMMAND_PING);
				UdpSocket.sendCmdPing++;
			}

			/* Streamed Packet Timeouts */
			this.sendStream(now);
			// Runs after sendStream so that its sendTime argument includes this pass's sends.
			this.streamPipe.checkTimeouts(this.sendTime, now);
		}
	}

	/**
	 * Runs only on the move from Connecting; the server answers the handshake with ACCEPTED at
	 * that point.
	 */
	private void onStateConnected(UdpConnectionState oldState)
	{
		if (oldState == UdpConnectionState.Connecting)
		{
			this.logger.info("{} connected", this.endPoint);

			if (this.mode == UdpConnectionMode.Server)
				this.sendCommand(COMMAND_ACCEPTED, this.acceptTokenWithPrefix);
		}
	}

	/**
	 * Returns false for null or empty data, a null channel or oversized data; otherwise the op is
	 * queued and true is returned.
	 */
	public boolean streamBytes(UdpStreamChannel c, byte[] data)
	{
		if (data == null || data.length == 0)
			return false;

		if (c == null)
		{
			logger.error("streamBytes unknown channel null");
			return false;
		}

		UdpStreamOp op = new UdpStreamOp(data, c, null);

		// Unreliable streams must fit into a single datagram
		if (c.mode == UdpChannelMode.Unreliable)
		{
			// For example, a 1200-byte datagram with a 20-byte header allows 1180 bytes.
			int maxUnreliableSize = this.streamPipe.getConfig().datagramSize - this.streamPipe.getConfig().getHeaderSize();

			if (op.data.length > maxUnreliableSize)
			{
				logger.error("Can't queue unreliable data streams larger than {}", maxUnreliableSize);
				return false;
			}
		}
		else if (op.data.length > this.blockMgr.getMaxDataLength())
		{
			// Its blocks past the window would never be sent, and the stream would wait on it
			logger.error("Can't queue reliable data streams larger than {}", this.blockMgr.getMaxDataLength());
			return false;
		}

		// Pass the packet to queue
		this.queue(op);
		return true;
	}

	public void onNetDataReceived(byte[] buffer, int bytes, ChannelHandlerContext ctx)
	{
		// The context is swapped in whenever it differs, so replies and reads follow the most
		// recent receive path.
		if (this.ctx == null || !this.ctx.equals(ctx))
			this.ctx = ctx;
		this.recvTime = System.currentTimeMillis();

		// The array is stored by reference, not copied, so the caller must not reuse it before the
		// loop drains the queue.
		this.netDataRecvQueue.addItem(new UdpNetData(buffer, bytes));

		UdpSocket.recvCount++;
	}

	public void onStreamReceived(UdpStreamOp op)
	{
		this.recvDataList.add(op);
	}

	public UdpStreamChannel getReceiveChannel(int channelId)
	{
		return this.socket.findChannel(channelId);
	}

	public Channel getNettyChannel()
	{
		return this.ch;
	}

	private void sendStream(long now)
	{
		if (this.state != UdpConnectionState.Connected)
		{
			this.logger.warn("call sendStream but connectState false");
			return;
		}

		this.blockMgr.sendBlock(now);
	}

	public void onCommandReceived(byte[] buffer, int size)
	{
		// Any command refreshes recvTime, including an unknown one that then raises
		// IncorrectCommand.
		recvTime = System.currentTimeMillis();

		switch (buffer[1])
		{
			case COMMAND_CONNECT:
			{
				this.onCommandConnect(buffer);
			}
			break;

			case COMMAND_ACCEPTED:
			{
				this.onCommandAccepted(buffer, size);
			}
			break;

			case COMMAND_REFUSED:
			{
				this.onCommandRefused(buffer, size);
			}
			break;

			case COMMAND_DISCONNECTED:
			{
				this.onCommandDisconnected(buffer, size);
			}
			break;

			case COMMAND_PING:
			{
				// Nothing to do, receiving it already refreshed recvTime
				break;
			}

			default:
			{
				this.connectionError(UdpConnectionError.IncorrectCommand);
			}
			break;
		}
	}

	private void onCommandConnect(byte[] buffer)
	{
		// Validate connection mode
		if (this.mode == UdpConnectionMode.Server)
		{
			// Re-send ACCEPTED only once the connection is established
			if (checkState(UdpConnectionState.Connected))
			{
				this.sendCommand(COMMAND_ACCEPTED, this.acceptTokenWithPrefix);
			}
		}
		else
		{
			this.connectionError(UdpConnectionError.IncorrectCommand);
		}
	}

	private void onCommandAccepted(byte[] buffer, int size)
	{
		// Validate connection mode
		if (this.mode == UdpConnectionMode.Client)
		{
			// Must be in CONNECTING state to validate
			if (this.checkState(UdpConnectionState.Connecting))
			{
				// Command header and connection id must be present
				if (size < 6 || size > buffer.length)
				{
					logger.warn("invalid accepted command size {} from {}", size, this.endPoint);
					return;
				}

				// Bytes after the connection id form the accept token
				if (size > 6)
				{
					this.acceptToken = new byte[size - 6];
					System.arraycopy(buffer, 6, acceptToken, 0, size - 6);
				}

				this.acceptTokenWithPrefix = new byte[size - 2];
				System.arraycopy(buffer, 2, acceptTokenWithPrefix, 0, size - 2);

				this.connectionId = BlitUtils.getUIntfromBytes(acceptTokenWithPrefix, 0);

				logger.debug("assigned connection id {} from server", this.connectionId);

				// An id of 1 or less is only logged; the connection still becomes Connected.
				if (this.connectionId <= 1)
				{
					logger.warn("connection id error {}", this.connectionId);
				}

				// Enter CONNECTED state
				this.changeState(UdpConnectionState.Connected);
			}
		}
		else
		{
			this.connectionError(UdpConnectionError.IncorrectCommand);
		}
	}

	private void onCommandRefused(byte[] buffer, int size)
	{
		// Validate connection mode
		if (this.mode == UdpConnectionMode.Client)
		{
			// Must be in CONNECTING state to validate
			if (this.checkState(UdpConnectionState.Connecting))
				this.changeState(UdpConnectionState.Destroy);
		}
		else
		{
			this.connectionError(UdpConnectionError.IncorrectCommand);
		}
	}

	private void onCommandDisconnected(byte[] buffer, int size)
	{
		// DISCONNECTED is ignored unless the connection is Connected.
		if (this.checkState(UdpConnectionState.Connected))
		{
			this.changeState(UdpConnectionState.Disconnected, BlitUtils.readToken(buffer, size, 2));
		}
	}

	public void queue(UdpStreamOp op)
	{
		long crc = 0;

		// The per-block payload limit is the datagram size minus header and ack bytes. The CRC is
		// always passed as 0.
		op.init(this.sendKeyCounter.inc(), this.streamPipe.getConfig().datagramSize - this.streamPipe.getConfig().getHeaderSize() - this.streamPipe.getConfig().getAckBytes(), crc);

		this.blockMgr.queueStreamOp(op);
	}

	public UdpPipe getStreamPipe()
	{
		return this.streamPipe;
	}

	public InetSocketAddress getEndPoint()
	{
		return this.endPoint;
	}

	/**
	 * Disconnected lasts one pass before becoming Destroy; None and Destroy do nothing here.
	 */
	public void networkLoop()
	{
		UdpSocket.runLoopCount++;
		long now = System.currentTimeMillis();
		switch (getState())
		{
			case Connecting:
			{
				processConnectingTimeouts(now);
			}
			break;
			case Connected:
			{
				processConnectedTimeouts(now);
			}
			break;
			case Disconnected:
			{
				changeState(UdpConnectionState.Destroy);
			}
			break;
		}
	}

	/**
	 * Always returns true without waiting for the write to finish, and refreshes sendTime so pings
	 * are deferred.
	 */
	public boolean send(InetSocketAddress endpoint, byte[] buffer, int length)
	{
		this.sendTime = System.currentTimeMillis();

		ByteBuf buf = this.ch.alloc().buffer();
		buf.writeBytes(buffer, 0, length);
		DatagramPacket msg = new DatagramPacket(buf, endpoint);
		this.ch.writeAndFlush(msg);

		return true;
	}

	/**
	 * Holds a received array together with its valid length, which can be shorter than the array.
	 */
	public class UdpNetData
	{
		byte[] buffer;
		int len;

		public UdpNetData(byte[] buffer, int len)
		{
			this.buffer = buffer;
			this.len = len;
		}
	}
}
