/*
 * Keeps one UdpSocket per Netty channel in a map keyed by the channel's hash code, creating it on
 * activation or lazily on first read or write, and closing and removing it on inactivation.
 * Inbound datagrams become byte arrays and go by their first byte to the socket's command or
 * stream handling. Outbound ByteBufs carry a small header naming the stream channel and the IPv4
 * destination; the socket encodes the payload and the result goes out as a datagram. Construction
 * registers a default reliable stream channel through a static UdpSocket call, so the handler can
 * be shared across channels.
 */
package com.jalrevex.corgi.core.net.handler;

import com.jalrevex.corgi.core.net.udp.UdpConnectionHandler;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpPipe;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpSocket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class UdpCoder extends ChannelDuplexHandler
{
	// 日志记录
	private static final Logger logger = LoggerFactory.getLogger(UdpCoder.class);

	/**
	 * Keyed by channel hash code; read, write and channelActive all put entries, so any of them
	 * may create the socket first.
	 */
	private Map<Integer, UdpSocket> udpChList = new ConcurrentHashMap<Integer, UdpSocket>();
	private boolean isServer;
	private UdpConnectionHandler connectionHandler;
	private int defaultChannelId;

	public UdpCoder(UdpConnectionHandler handler, boolean isServer)
	{
		this.connectionHandler = handler;
		this.isServer = isServer;
		// Reliable mode, priority 9.
		defaultChannelId = createStreamChannel("Default.Udp.StreamChannel", true, 9);// 默认频道
	}

	/***
	 * 接收数据报，按首字节类型分发
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
	{

		if (msg instanceof DatagramPacket)
		{
			try
			{
				// A packet can arrive before channelActive has registered a socket, so one is
				// created on demand.
				UdpSocket UdpCh = udpChList.get(ctx.channel().hashCode());
				if (UdpCh == null)
				{
					UdpCh = new UdpSocket(this.connectionHandler);
					udpChList.put(ctx.channel().hashCode(), UdpCh);
				}
				DatagramPacket Packet = (DatagramPacket) msg;
				InetSocketAddress Remote = Packet.sender();
				ByteBuf inBuf = Packet.content(); // 这里是获得引用
				byte[] inBuffer;

				int readable = inBuf.readableBytes();
				// The buffer's own array is reused only when it holds exactly the readable bytes
				// starting at index 0; otherwise the bytes are copied. The reused array belongs to
				// the buffer released in the finally block.
				if (inBuf.hasArray() && inBuf.arrayOffset() == 0 && inBuf.readerIndex() == 0 && inBuf.array().length == readable)
				{
					inBuffer = inBuf.array(); // 直接把内部byte[]读出来用，避免一次拷贝
				} else
				{
					inBuffer = new byte[readable];
					inBuf.getBytes(inBuf.readerIndex(), inBuffer);
				}
				// An empty datagram reads as type 0 instead of failing on index 0.
				byte type = inBuffer.length > 0 ? inBuffer[0] : 0;
				switch (type)
				{
				case UdpPipe.PIPE_COMMAND:
					UdpCh.recvCommand(ctx.channel(), Remote, inBuffer);
					break;
				case UdpPipe.PIPE_STREAM:
					UdpCh.recvStream(Remote, inBuffer, ctx);
					break;
				// Datagrams of any other type are dropped.
				default:
					break;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				logger.error("channelRead catch " + e.toString());
			} finally
			{
				// The packet is consumed here and not passed on, so its content is released in
				// this handler, whether or not handling it threw.
				ReferenceCountUtil.release(msg); // 手工释放掉
			}
		}
	}

	/***
	 * 写数据
	 */
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
	{

		// Only NIO or epoll datagram channels are encoded here; every other message passes through
		// unchanged at the end.
		if ((ctx.channel() instanceof NioDatagramChannel) || (ctx.channel() instanceof EpollDatagramChannel))
		{
			if (msg instanceof ByteBuf)
			{
				ByteBuf inBuf = (ByteBuf) msg;
				try
				{
					UdpSocket UdpCh = udpChList.get(ctx.channel().hashCode());
					if (UdpCh == null)
					{
						UdpCh = new UdpSocket(this.connectionHandler);
						udpChList.put(ctx.channel().hashCode(), UdpCh);
					}
					byte channelId = inBuf.readByte();
					byte[] ip = new byte[5];
					String addr = null;

					inBuf.readBytes(ip, 0, 4);
					addr = String.format("%d.%d.%d.%d", ip[0] & 0xFF, ip[1] & 0xFF, ip[2] & 0xFF, ip[3] & 0xFF);

					int port = inBuf.readInt();
					InetSocketAddress Remote = new InetSocketAddress(addr, port);
					byte[] inBuffer = new byte[inBuf.readableBytes()];
					inBuf.readBytes(inBuffer);
					// A null result sends nothing for this write.
					byte[] outBuf = UdpCh.writeData(Remote, inBuffer, channelId);
					if (outBuf != null)
					{
						ByteBuf out = ctx.alloc().buffer();
						out.writeBytes(outBuf);
						DatagramPacket newPacket = new DatagramPacket(out, Remote);
						ctx.writeAndFlush(newPacket, promise);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					logger.error(e.getLocalizedMessage());
					promise.tryFailure(e);
				}
				// The source buffer is consumed here rather than forwarded, so it is released on
				// both the success and the exception path.
				inBuf.release(); // 手工抛弃掉
				return;
			} else if (msg instanceof DatagramPacket)
			{

			}
		}
		ctx.write(msg, promise);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception
	{
		// The event is passed on first; a client-side handler then opens a connection to the
		// channel's remote address.
		super.channelActive(ctx);
		// 处理有新连接建立时
		int key = ctx.channel().hashCode();
		UdpSocket ch = new UdpSocket(connectionHandler);
		udpChList.put(key, ch);
		if (!isServer)
		{
			ch.createConnection((InetSocketAddress) ctx.channel().remoteAddress(), ctx.channel(), UdpEnum.UdpConnectionMode.Client);
		}
		logger.debug("channelActive {} {} {}", ctx.channel().hashCode(), ctx.channel().remoteAddress(), ctx.channel().localAddress());

	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception
	{
		// The channel's socket goes with it: its connections end and its loop stops.
		UdpSocket ch = udpChList.remove(ctx.channel().hashCode());
		if (ch != null)
		{
			ch.close();
		}
		logger.debug("udp channel {} inactive", ctx.channel().hashCode());
		super.channelInactive(ctx);
	}

	public int createStreamChannel(String channelName, boolean isReliable, int priority)
	{
		// Reliable unless the caller asks otherwise.
		UdpEnum.UdpChannelMode mode = UdpEnum.UdpChannelMode.Reliable;
		if (!isReliable)
		{
			mode = UdpEnum.UdpChannelMode.Unreliable;
		}

		return UdpSocket.streamChannelCreate(channelName, mode, priority);
	}

}
