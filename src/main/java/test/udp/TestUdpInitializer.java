/*
 * Builds each channel's pipeline around one UdpCoder, created once per initializer with a
 * UdpConnectionHandlerImpl. On the server side it adds TestUdpReceiveHandler after the coder, so
 * inbound messages that reach it are echoed. createStreamChannel forwards to that same coder.
 */
package test.udp;

import com.jalrevex.corgi.core.net.handler.UdpCoder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.util.concurrent.atomic.AtomicInteger;

public class TestUdpInitializer extends ChannelInitializer<Channel>{
    /**
     * The counter is static, so the suffix differs for every pipeline built by any initializer in
     * the process, which keeps handler names distinct.
     */
    static AtomicInteger handlerId = new AtomicInteger(0);
    
    private UdpCoder udpcoder;
    
    private boolean isServer;
    private UdpConnectionHandlerImpl handler = new UdpConnectionHandlerImpl();
    public TestUdpInitializer(boolean isServer) {
        udpcoder = new UdpCoder(handler, isServer);
        this.isServer = isServer;
    }
    
    public UdpCoder getCoder() {
        return udpcoder;
    }
    
    @Override
    protected void initChannel(Channel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        String nameId = "-" + handlerId.incrementAndGet();
        p.addLast("UdpDecoder" + nameId, udpcoder);
        if(isServer) {
            p.addLast(new TestUdpReceiveHandler());
        }
    
    }
    
    public int createStreamChannel(String channelName, boolean isReliable, int priority) {
        return udpcoder.createStreamChannel(channelName, isReliable, priority);
    }

}
