/*
 * Wraps a Netty datagram bootstrap for one remote peer: initialize builds the bootstrap around a
 * TestUdpInitializer, connect attaches a channel to the peer and stores its address, and sendData
 * frames payloads onto that channel. Calls must come in that order: connect throws if initialize
 * has not run, and sendData reads the channel and address that connect stores.
 */
package test.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestUdpClient {
    private Bootstrap bootstrap;

    private static final Logger logger = LoggerFactory.getLogger(TestUdpClient.class);

    TestUdpInitializer channelInitializer;

    private Channel channel;
    
    private InetSocketAddress remote;
    
    public void initialize(ChannelInitializer<Channel> channelInitializer) throws Exception {
        if (channelInitializer instanceof TestUdpInitializer) {
            this.channelInitializer = (TestUdpInitializer) channelInitializer;
            initializeNetty();
        } else {
            throw new IllegalArgumentException("channelInitializer is not instanceof simpleUdpInitializer ");
        }
    }

    protected void initializeNetty() {
        // Each client builds its own eight-thread event loop group, so the ten clients in
        // TestClient create ten such groups.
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
            // sync rethrows a connect failure, which lands in the catch below and yields false.
            result = future.sync().isSuccess();
            channel = future.channel();
            remote = remoteAddress;
            logger.debug("remote {} channel {} result {}", remote, channel.remoteAddress(),result);
        } catch (Exception e) {
            result = false;
            logger.error("Failed to connect remote address:" + remoteAddress, e);
        }

        return result;
    }
    
    public boolean sendData(byte[] data, int channelId) {
        // Frame layout: one byte of channel id (low 8 bits), the peer's raw IP bytes (4 for IPv4,
        // 16 for IPv6), the port as a 4-byte int, then the payload. For an IPv4 peer and a
        // 100-byte payload that gives 1+4+4+100 = 109 bytes. It returns true without waiting for
        // the write to finish.
        ByteBuf buf = channel.alloc().buffer();
        buf.writeByte(channelId);
        buf.writeBytes(remote.getAddress().getAddress());
        buf.writeInt(remote.getPort());
        buf.writeBytes(data);
        channel.writeAndFlush(buf);
        return true;
    }

    public int createStreamChannel(String channelName, boolean isReliable, int priority) {
        return channelInitializer.createStreamChannel(channelName, isReliable, priority);
    } 
}
