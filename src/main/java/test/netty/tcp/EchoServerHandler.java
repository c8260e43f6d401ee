package test.netty.tcp;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.LoggerFactory;

/**
 * Handles a server-side channel.
 */
@ChannelHandler.Sharable
public class EchoServerHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Static, so one count and window cover every channel that uses this handler. channelRead is
	 * synchronized because those channels' event loops share the one handler.
	 */
	static int count = 0;
	static long begin = System.currentTimeMillis();
	
	@Override
	public synchronized void channelRead(ChannelHandlerContext ctx, Object msg) {
		++count;
		ReferenceCountUtil.release(msg);
		
		long now = System.currentTimeMillis();
		// Prints the number of reads in each window longer than 1000 ms, then starts a new window.
		if (now-begin > 1000){
			if (count>0){
				LoggerFactory.getLogger(EchoServerHandler.class).debug("recv count {}", count );
				System.out.println("recv count "+count);
			}
			begin = now;
			count = 0;
		}
			
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		// Sends anything queued on this channel once a read batch ends.
		ctx.flush();

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Close the connection when an exception is raised.
		cause.printStackTrace();
		ctx.close();
	}
}
