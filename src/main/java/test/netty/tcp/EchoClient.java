/*
 * Opens one TCP connection at construction and sends byte arrays over it as length-prefixed
 * frames. The constructor builds an event loop group and pipeline, blocks until connected to the
 * host and port from system properties, and stores the channel. sendData and waitClose both use
 * that channel, so they need a construction that connected. Inbound frames are decoded and passed
 * to an EchoClientHandler.
 */
package test.netty.tcp;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

public class EchoClient {
	Channel ch;

	static final String HOST = System.getProperty("host", "10.23.1.12");
	static final int PORT = Integer.parseInt(System.getProperty("port", "8007"));

	public EchoClient() {
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			final EchoClientHandler handler = new EchoClientHandler();
			b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline p = ch.pipeline();
					// frames carry a 4-byte length prefix
					p.addLast(new LengthFieldBasedFrameDecoder(200 * 1024, 0, 4, 0, 4));
					// Writes a 4-byte length before each outbound buffer, not counting itself,
					// matching the decoder, which strips those 4 bytes.
					p.addLast(new LengthFieldPrepender(4, false));
					p.addLast(handler);
				}
			});

			ChannelFuture f = b.connect(HOST, PORT).sync();
			ch = f.channel();
			// The group serves this channel alone, so it ends with it.
			ch.closeFuture().addListener(future -> group.shutdownGracefully());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// A failed connect leaves no channel, and the group's threads would keep the process
			// alive.
			if (ch == null) {
				group.shutdownGracefully();
			}
		}
	}

	public void sendData(byte[] data) {
		// Each call allocates a new buffer from the channel's allocator.
		ByteBuf buf = ch.alloc().buffer();
		buf.writeBytes(data);
		ch.writeAndFlush(buf);
	}

	public void waitClose() {
		try {
			ch.closeFuture().sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	

}
