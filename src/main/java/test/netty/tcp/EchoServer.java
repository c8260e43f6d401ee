/*
 * Starts a TCP server that accepts on one boss thread, serves connections on a default-sized
 * worker group, and blocks until the server channel closes. Every accepted channel gets a
 * length-field decoder, a length prepender and the same EchoServerHandler instance, so counts from
 * all clients land in one object.
 */
package test.netty.tcp;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

/**
 * Receives the frames EchoClient sends and counts them in one shared EchoServerHandler.
 */
public class EchoServer {

	/**
	 * Read once, when the class loads, so the port property must be set before EchoServer is first
	 * used; with none set it listens on 8007.
	 */
	static final int PORT = Integer.parseInt(System.getProperty("port", "8007"));

	public static void main(String[] args) throws Exception {
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			final EchoServerHandler handler = new EchoServerHandler();
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline p = ch.pipeline();
					// the same framing as EchoClient
					p.addLast(new LengthFieldBasedFrameDecoder(200 * 1024, 0, 4, 0, 4));
					// Outgoing messages get a 4-byte length in front that does not count those 4
					// bytes, matching the decoder above, which strips the same 4 bytes from
					// incoming frames.
					p.addLast(new LengthFieldPrepender(4, false));
					p.addLast(handler);
				}
			});

			// Runs until the server channel closes.
			ChannelFuture f = b.bind(PORT).sync();
			f.channel().closeFuture().sync();
		} finally {
			// Both groups are shut down even when bind fails or a sync is interrupted.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
