/*
 * Binds one UDP port several times on the Linux epoll transport so eight sockets share it, all set
 * up by the same initializer. initialize must run before openPort: it accepts only a
 * TestUdpInitializer and builds the bootstrap with an 8-thread epoll group and SO_REUSEPORT.
 * openPort records each bind's future under the port number, and closePort closes every channel
 * recorded for that port.
 */
package test.netty.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestUdpServer {
	private Bootstrap bootstrap;
	private static final Logger logger = LoggerFactory.getLogger(TestUdpServer.class);

	private Map<Integer, List<ChannelFuture>> portMap = new HashMap<Integer, List<ChannelFuture>>();
	TestUdpInitializer channelInitializer;

	public  void initialize(ChannelInitializer<Channel> channelInitializer) throws Exception {
		if (channelInitializer instanceof TestUdpInitializer) {
			this.channelInitializer = (TestUdpInitializer) channelInitializer;
			initializeNetty();
		} else {
			throw new IllegalArgumentException("channelInitializer is not instanceof simpleUdpInitializer ");
		}
	}

	protected void initializeNetty() {
		// SO_REUSEPORT lets several sockets bind the same port
		bootstrap = new Bootstrap();
		bootstrap.group(new EpollEventLoopGroup(8))
				.channel(EpollDatagramChannel.class)
				.option(EpollChannelOption.SO_REUSEPORT, true)
				.handler(channelInitializer);

		
	}

	public boolean openPort(InetSocketAddress localAddress) {
		if (bootstrap == null) {
			throw new NullPointerException("serverBootstap");
		}

		boolean result = false;
		try {
			// Eight binds on one address succeed only because SO_REUSEPORT is set; the kernel then
			// spreads incoming datagrams across the sockets.
			for (int i = 0; i < 8; ++i) {
				// await blocks until the bind finishes without rethrowing, so failure is checked
				// through isSuccess.
				ChannelFuture future = bootstrap.bind(localAddress).await();
				// Recorded before the success check, and earlier successful binds stay in the map,
				// so closePort can still close them after a failure.
				portMap.computeIfAbsent(localAddress.getPort(), port -> new ArrayList<ChannelFuture>()).add(future);
				if (!future.isSuccess()) {
					logger.error(String.format("Fail to bind on [address = %s]. %s", localAddress, future.cause()));
					throw new Exception(String.format("Fail to bind on [address = %s].", localAddress), future.cause());
				}
			}
			result = true;
		} catch (Exception e) {
			result = false;
			logger.error("Failed to bind local address:" + localAddress, e);
		}

		return result;
	}

	/**
	 * Returns -1 if no entry exists for the port. Otherwise it closes every channel bound on it and
	 * returns 0.
	 */
	public int closePort(InetSocketAddress localAddress) {
		if (!portMap.containsKey(localAddress.getPort())) {
			return -1;
		}
		for (ChannelFuture future : portMap.get(localAddress.getPort())) {
			future.channel().close();
		}
		return 0;
	}

}
