/*
 * Server-side echo: each ByteBuf that reaches this handler is written back through the context and
 * counted in KPIReporter.count.
 */
package test.udp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestUdpReceiveHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private Logger logger = LoggerFactory.getLogger(TestUdpReceiveHandler.class);
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        // A copy is written because SimpleChannelInboundHandler releases msg after this method
        // returns.
        ctx.writeAndFlush(msg.copy());
        KPIReporter.count.add();
    }
}
