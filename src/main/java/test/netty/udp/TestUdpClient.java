/*
 * Wraps a Netty bootstrap for sending datagrams to one remote address. initialize must run first:
 * it accepts only a TestUdpInitializer and builds the bootstrap with its own 8-thread NIO group.
 * connect then creates a datagram channel connected to the remote address and records that
 * address. sendData uses the stored channel and remote, so it needs a prior successful connect.
 */
package test.netty.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestUdpClient {
    private Bootstrap bootstrap;
    private static final Logger logger = LoggerFactory.getLogger(TestUdpClient.class);
    TestUdpInitializer channelInitializer;
    private Channel channel ;
    private InetSocketAddress remote;
    public  void initialize(ChannelInitializer<Channel> channelInitializer) throws Exception {
        // Any other initializer type is rejected before an event loop group is created.
        if (channelInitializer instanceof TestUdpInitializer) {
            this.channelInitializer = (TestUdpInitializer) channelInitializer;
            initializeNetty();
        } else {
            throw new IllegalArgumentException("channelInitializer is not instanceof simpleUdpInitializer ");
        }
    }

    protected void initializeNetty() {
        EventLoopGroup workerGroup = new NioEventLoopGroup(8);
        bootstrap = new Bootstrap();

        bootstrap.group(workerGroup);

        bootstrap.channel(NioDatagramChannel.class);

        bootstrap.handler(channelInitializer);
    }
    public boolean connect(InetSocketAddress remoteAddress) {
        if (bootstrap == null) {
            throw new NullPointerException("serverBootstap");
        }

        boolean result = false;
        try {
            ChannelFuture future = bootstrap.connect(remoteAddress);
            // sync rethrows a connect failure, so the catch returns false and leaves channel and
            // remote unchanged.
            result = future.sync().isSuccess();
            channel = future.channel();
            remote = remoteAddress;
            logger.debug("remote {} channel {} result {}", remote, channel.remoteAddress(), result);
        } catch (Exception e) {

            result = false;
            logger.error("Failed to connect remote address:" + remoteAddress, e);
        }

        return result;
    }
    
    public boolean sendData(byte [] data){
    	
        ByteBuf buf = channel.alloc().buffer();
		buf.writeBytes(data);
		// Each packet names the remote address explicitly, though the channel is already connected
		// to it.
		DatagramPacket packet = new DatagramPacket(buf, remote);
		channel.writeAndFlush(packet);
    	// True once the write is queued; its outcome is not awaited.
    	return true;
    }

   
}
