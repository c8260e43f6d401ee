/*
 * Handles incoming datagrams: in server mode each is echoed to its sender and counted in a shared
 * per-second window; in client mode packets are dropped unanswered.
 */
package test.netty.udp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestUdpReceiveHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private Logger logger = LoggerFactory.getLogger(TestUdpReceiveHandler.class);
    boolean isServer;
    static AtomicInteger count = new AtomicInteger(0);
    static long recordTime;
    
    public TestUdpReceiveHandler(boolean isServer){
    	this.isServer = isServer;
    	// recordTime is static, so every new handler restarts the shared window.
    	recordTime = System.currentTimeMillis();
    }
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
        if (isServer){
        	// Copied because SimpleChannelInboundHandler releases the received packet after
        	// channelRead0 returns.
        	DatagramPacket dst = new DatagramPacket(msg.content().copy(), msg.sender());
        	ctx.writeAndFlush(dst);
        	// The count and window are shared by the event loops of all server channels, so they
        	// change under one lock.
        	synchronized (TestUdpReceiveHandler.class) {
        		count.addAndGet(1);
        		long now = System.currentTimeMillis();
        		// The logged count covers packets since the previous report, including the one
        		// that triggers it.
        		if (now-recordTime > 1000){
        			recordTime = now;
        			logger.debug("netty.udp server recv count {}", count.intValue());
        			count.set(0);
        		}
        	}
        	
        } 
    }
}
