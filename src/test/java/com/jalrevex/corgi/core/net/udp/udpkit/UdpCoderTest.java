/*
 * Runs the UDP library end to end over loopback: one echo server is started for the whole class,
 * and each test opens Client channels whose pipeline is Filter, UdpCoder, then Collector. Tests
 * write messages with Client.send, read echoes with next, and follow connection life through the
 * active and inactive queues and the static UdpSocket.connectionCount. Several tests change static
 * UdpConfig fields, which restoreConfig puts back after each test. Filter lets a test lose
 * outgoing stream datagrams, count CONNECT commands or go deaf to incoming ones.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.corgi.core.net.handler.UdpCoder;
import com.jalrevex.corgi.core.net.udp.UdpConnectionHandler;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionState;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import test.udp.TestUdpInitializer;
import test.udp.TestUdpServer;

/**
 * The library's jobs through UdpCoder: the echo server as test.udp.TestServer joins it, and
 * clients whose pipeline is UdpCoder followed by a collector.
 */
public class UdpCoderTest
{
	/**
	 * Address of the shared echo server; the limit and no-server tests use ports 29502 and 29503
	 * instead.
	 */
	private static final InetSocketAddress SERVER = new InetSocketAddress("127.0.0.1", 29501);

	@BeforeAll
	static void startServer() throws Exception
	{
		TestUdpServer server = new TestUdpServer();
		server.initialize(new TestUdpInitializer(true));
		assertTrue(server.openPort(SERVER));
	}

	/**
	 * The server and all clients read these static fields, so each test's changes are undone
	 * before the next test starts.
	 */
	@AfterEach
	void restoreConfig()
	{
		UdpConfig.connectionTimeout = 10000L;
		UdpConfig.allowIncommingConnections = true;
		UdpConfig.connectionLimit = -1;
	}

	@Test
	void connectReachesConnected() throws Exception
	{
		Client c = new Client(SERVER);
		// The state is polled for Connected rather than assumed when connectionActive fires.
		UdpConnection cn = c.active.poll(5, TimeUnit.SECONDS);
		assertNotNull(cn);
		await(() -> cn.getState() == UdpConnectionState.Connected, 5000);
		c.close();
	}

	@Test
	void reliableStreamEchoesInOrder() throws Exception
	{
		Client c = Client.connected(SERVER);
		int id = defaultChannelId(c.coder);

		c.send(id, "hello".getBytes(StandardCharsets.UTF_8));
		assertEquals("hello", c.nextText(id));

		// Each byte is i * 7 cut to 8 bits, so a misplaced or lost chunk shows in the comparison
		// below.
		byte[] large = new byte[5000];
		for (int i = 0; i < large.length; i++)
			large[i] = (byte) (i * 7);
		c.send(id, large);
		assertArrayEquals(large, c.next(id));

		// All 300 sends go out before any reply is read, so order must hold with many messages in
		// flight.
		for (int i = 0; i < 300; i++)
			c.send(id, ("burst " + i).getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 300; i++)
			assertEquals("burst " + i, c.nextText(id));

		// A message longer than the send window carries is refused, and the stream goes on.
		UdpPipeConfig config = c.connection.getStreamPipe().getConfig();
		c.send(id, new byte[config.windowSize * config.datagramSize]);
		c.send(id, "after".getBytes(StandardCharsets.UTF_8));
		assertEquals("after", c.nextText(id));
		c.close();
	}

	@Test
	void droppedStreamDatagramIsResent() throws Exception
	{
		Client c = Client.connected(SERVER);
		int id = defaultChannelId(c.coder);
		// Filter will lose the first outgoing stream datagram that carries a block, so first only
		// arrives if it is sent again; the counter at 0 afterwards proves the drop happened.
		c.dropStreams.set(1);
		c.send(id, "first".getBytes(StandardCharsets.UTF_8));
		c.send(id, "second".getBytes(StandardCharsets.UTF_8));
		assertEquals("first", c.nextText(id));
		assertEquals("second", c.nextText(id));
		assertEquals(0, c.dropStreams.get());
		c.close();
	}

	@Test
	void unreliableChannelCarriesSmallPayloadsOnly() throws Exception
	{
		Client c = Client.connected(SERVER);
		int id = c.coder.createStreamChannel("test.unreliable", false, 5);
		UdpPipeConfig config = c.connection.getStreamPipe().getConfig();

		// One byte more than a datagram holds after its header.
		c.send(id, new byte[config.datagramSize - config.getHeaderSize() + 1]);
		c.send(99, "unknown channel".getBytes(StandardCharsets.UTF_8));
		c.send(id, "small 1".getBytes(StandardCharsets.UTF_8));
		c.send(id, "small 2".getBytes(StandardCharsets.UTF_8));
		// Neither the oversized payload nor the message for unknown channel 99 is echoed, since
		// small 1 must be the first reply.
		assertEquals("small 1", c.nextText(id));
		assertEquals("small 2", c.nextText(id));
		c.close();
	}

	@Test
	void disconnectEndsBothSides() throws Exception
	{
		// connectionCount is static and client and server share this JVM, so one connection counts
		// twice, once per side.
		int before = UdpSocket.connectionCount.get();
		Client c = Client.connected(SERVER);
		await(() -> UdpSocket.connectionCount.get() == before + 2, 5000);

		c.connection.disconnect();
		assertSame(c.connection, c.inactive.poll(5, TimeUnit.SECONDS));
		await(() -> UdpSocket.connectionCount.get() == before, 5000);
		c.close();
	}

	@Test
	void closingTheChannelEndsItsConnection() throws Exception
	{
		int before = UdpSocket.connectionCount.get();
		Client c = Client.connected(SERVER);
		// Closing the Netty channel alone, with no disconnect call, must still end the client's
		// connection within 3 s.
		c.channel.close().sync();
		assertSame(c.connection, c.inactive.poll(3, TimeUnit.SECONDS));
		// The server's side times out once the client's pings stop.
		UdpConfig.connectionTimeout = 1000;
		await(() -> UdpSocket.connectionCount.get() == before, 3000);
		c.close();
	}

	@Test
	void refusedConnectionEnds() throws Exception
	{
		UdpConfig.allowIncommingConnections = false;
		Client c = new Client(SERVER);
		assertNotNull(c.inactive.poll(3, TimeUnit.SECONDS));
		c.close();
	}

	@Test
	void connectionLimitRefusesTheNextClient() throws Exception
	{
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 29502);
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		// A separate server on 29502 built from a bare UdpCoder with a null handler; the static
		// limit set next is reset by restoreConfig.
		new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(new UdpCoder(null, true)).bind(address).sync();
		UdpConfig.connectionLimit = 1;

		Client first = Client.connected(address);
		Client second = new Client(address);
		assertNotNull(second.inactive.poll(3, TimeUnit.SECONDS));
		assertEquals(UdpConnectionState.Connected, first.connection.getState());
		first.close();
		second.close();
		group.shutdownGracefully();
	}

	@Test
	void connectWithoutServerGivesUpAfterItsAttempts() throws Exception
	{
		// With a 200 ms timeout and nothing on 29503, the client runs out of attempts inside the 3
		// s wait, and Filter's count of CONNECT commands must equal connectRequestAttempts
		// exactly.
		UdpConfig.connectionTimeout = 200;
		Client c = new Client(new InetSocketAddress("127.0.0.1", 29503));
		assertNotNull(c.inactive.poll(3, TimeUnit.SECONDS));
		assertEquals(UdpConfig.connectRequestAttempts, c.connectsSent.get());
		c.close();
	}

	@Test
	void idleConnectionTimesOut() throws Exception
	{
		int before = UdpSocket.connectionCount.get();
		Client c = Client.connected(SERVER);
		UdpConfig.connectionTimeout = 1000;
		// Filter now drops every incoming datagram before UdpCoder, so the client hears nothing
		// and its 1000 ms timeout ends the connection.
		c.deaf = true;
		assertSame(c.connection, c.inactive.poll(3, TimeUnit.SECONDS));
		// The server stops hearing pings once the client's connection is gone.
		await(() -> UdpSocket.connectionCount.get() == before, 3000);
		c.close();
	}

	static int defaultChannelId(UdpCoder coder) throws Exception
	{
		// The field is private, so it is read by reflection.
		Field f = UdpCoder.class.getDeclaredField("defaultChannelId");
		f.setAccessible(true);
		return f.getInt(coder);
	}

	/**
	 * Checks the condition every 10 ms and fails the test once millis have passed without it.
	 */
	static void await(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "condition not reached in " + millis + " ms");
			Thread.sleep(10);
		}
	}

	/**
	 * A client channel: a filter that can drop datagrams, UdpCoder, then a collector of what
	 * UdpCoder passes up.
	 */
	static class Client implements UdpConnectionHandler
	{
		/**
		 * Filled by the connectionActive and connectionInActive callbacks; tests wait on them with
		 * a timeout.
		 */
		final BlockingQueue<UdpConnection> active = new LinkedBlockingQueue<UdpConnection>();
		final BlockingQueue<UdpConnection> inactive = new LinkedBlockingQueue<UdpConnection>();
		final BlockingQueue<ByteBuf> received = new LinkedBlockingQueue<ByteBuf>();
		final UdpCoder coder = new UdpCoder(this, false);
		final AtomicInteger dropStreams = new AtomicInteger();
		final AtomicInteger connectsSent = new AtomicInteger();
		final NioEventLoopGroup group = new NioEventLoopGroup(1);
		final InetSocketAddress remote;
		/**
		 * volatile because the test thread sets it while the channel's event loop thread reads it
		 * in Filter.
		 */
		volatile boolean deaf;
		/**
		 * Set only by connected(); a client built with the constructor alone keeps null here,
		 * which close allows for.
		 */
		UdpConnection connection;
		Channel channel;

		Client(InetSocketAddress remote) throws InterruptedException
		{
			this.remote = remote;
			channel = new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(new ChannelInitializer<Channel>()
			{
				@Override
				protected void initChannel(Channel ch)
				{
					// Filter sits nearest the socket, so it sees incoming datagrams before
					// UdpCoder decodes them and outgoing ones after UdpCoder encodes them.
					ch.pipeline().addLast(new Filter(), coder, new Collector());
				}
			}).connect(remote).sync().channel();
		}

		static Client connected(InetSocketAddress remote) throws InterruptedException
		{
			Client c = new Client(remote);
			c.connection = c.active.poll(5, TimeUnit.SECONDS);
			assertNotNull(c.connection);
			await(() -> c.connection.getState() == UdpConnectionState.Connected, 5000);
			return c;
		}

		/**
		 * The layout handed to UdpCoder: a channel id byte, the 4 IPv4 address bytes, a 4-byte
		 * port, then the payload; next expects the same layout back.
		 */
		void send(int channelId, byte[] payload)
		{
			ByteBuf buf = channel.alloc().buffer();
			buf.writeByte(channelId);
			buf.writeBytes(remote.getAddress().getAddress());
			buf.writeInt(remote.getPort());
			buf.writeBytes(payload);
			channel.writeAndFlush(buf);
		}

		/**
		 * The next payload UdpCoder passes up, after checking its channel id and address.
		 */
		byte[] next(int channelId) throws InterruptedException
		{
			ByteBuf msg = received.poll(5, TimeUnit.SECONDS);
			assertNotNull(msg, "nothing received");
			assertEquals(channelId, msg.readByte());
			byte[] address = new byte[4];
			msg.readBytes(address);
			assertArrayEquals(remote.getAddress().getAddress(), address);
			assertEquals(remote.getPort(), msg.readInt());
			byte[] payload = new byte[msg.readableBytes()];
			msg.readBytes(payload);
			msg.release();
			return payload;
		}

		String nextText(int channelId) throws InterruptedException
		{
			return new String(next(channelId), StandardCharsets.UTF_8);
		}

		/**
		 * Ends the connection first, so the server side does not linger into other tests.
		 */
		void close() throws InterruptedException
		{
			// Only a Connected connection is disconnected; the inactive callback is awaited for up
			// to 2 s and the result ignored.
			if (connection != null && connection.getState() == UdpConnectionState.Connected)
			{
				connection.disconnect();
				inactive.poll(2, TimeUnit.SECONDS);
			}
			channel.close().sync();
			group.shutdownGracefully();
		}

		@Override
		public void connectionActive(UdpConnection conn)
		{
			active.add(conn);
		}

		@Override
		public void connectionInActive(UdpConnection conn)
		{
			inactive.add(conn);
		}

		/**
		 * Counts outgoing CONNECT commands, drops outgoing stream datagrams that carry a block
		 * while dropStreams is above 0, and drops everything incoming while deaf.
		 */
		class Filter extends ChannelDuplexHandler
		{
			@Override
			public void channelRead(ChannelHandlerContext ctx, Object msg)
			{
				if (deaf)
					ReferenceCountUtil.release(msg);
				else
					ctx.fireChannelRead(msg);
			}

			@Override
			public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
			{
				ByteBuf content = ((DatagramPacket) msg).content();
				if (content.getByte(0) == 1 && content.getByte(1) == UdpConnection.COMMAND_CONNECT)
					connectsSent.incrementAndGet();
				// Short-circuiting matters: the counter is only touched for stream datagrams whose
				// three bytes after the first are not all zero, so commands and other stream
				// headers never use it up. getAndUpdate returns the old value and never takes the
				// counter below 0, so dropStreams 1 drops exactly one datagram.
				if (content.getByte(0) == UdpPipe.PIPE_STREAM && content.getMediumLE(1) != 0 && dropStreams.getAndUpdate(n -> Math.max(n - 1, 0)) > 0)
				{
					ReferenceCountUtil.release(msg);
					// The write is reported successful, so the sender carries on as if the
					// datagram was lost on the wire.
					promise.setSuccess();
					return;
				}
				ctx.write(msg, promise);
			}
		}

		class Collector extends SimpleChannelInboundHandler<ByteBuf>
		{
			@Override
			protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg)
			{
				// SimpleChannelInboundHandler releases msg once this returns, so retain keeps it
				// alive in the queue until next releases it.
				received.add(msg.retain());
			}
		}
	}
}
