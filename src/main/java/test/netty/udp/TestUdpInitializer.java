/*
 * Adds a new TestUdpReceiveHandler to each channel's pipeline, passing the server flag so only
 * server channels echo and count datagrams.
 */
package test.netty.udp;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

public class TestUdpInitializer extends ChannelInitializer<Channel> {
    private boolean isServer;
    public TestUdpInitializer(boolean isServer){
    	this.isServer = isServer;
    }

    @Override
    protected void initChannel(Channel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();

        p.addLast(new TestUdpReceiveHandler(isServer));
    }
}
