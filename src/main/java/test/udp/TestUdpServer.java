/*
 * Opens a UDP listening port for the test server and closes it again. initialize must run first:
 * it stores the TestUdpInitializer, builds the bootstrap for the detected platform and starts the
 * once-a-second KPI report. On Unix-like systems openPort binds eight epoll channels to the same
 * port; elsewhere it binds one NIO channel. portMap keeps every bind future by port number, and
 * closePort uses these futures.
 */
package test.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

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

    /**
     * The map is keyed by port only, so two addresses with the same port share one list. closePort
     * never removes an entry, so a later openPort on that port appends to the old list.
     */
    private Map<Integer,List<ChannelFuture>> portMap = new HashMap<Integer, List<ChannelFuture>>();

    TestUdpInitializer channelInitializer;
    
    /**
     * The OS name is read once at class load; isUnix matches substrings of the lower-cased name.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();
    
    public static boolean isUnix() {
        
        return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0 );    
        
     }
    

    public void initialize(ChannelInitializer<Channel> channelInitializer) throws Exception {
        if (channelInitializer instanceof TestUdpInitializer) {
            this.channelInitializer = (TestUdpInitializer) channelInitializer;
            initializeNetty();
            // Each call schedules another report task on KPIReporter's shared executor.
            KPIReporter.start();
        } else {
            throw new IllegalArgumentException("channelInitializer is not instanceof simpleUdpInitializer ");
        }
    }

    protected void initializeNetty() {
        bootstrap = new Bootstrap();
        
        if(!isUnix()) {
            EventLoopGroup workerGroup = new NioEventLoopGroup(8);
            bootstrap.group(workerGroup);
            bootstrap.channel(NioDatagramChannel.class);
            // The 64 KiB socket buffers are set on the NIO path only.
            bootstrap.option(ChannelOption.SO_RCVBUF, 64 * 1024);
            bootstrap.option(ChannelOption.SO_SNDBUF, 64 * 1024);
            bootstrap.handler(channelInitializer);
            
        } else {
            bootstrap.group(new EpollEventLoopGroup(8))
            .channel(EpollDatagramChannel.class)
            .option(EpollChannelOption.SO_REUSEPORT, true)
            .handler(channelInitializer);
        }

    }

    public boolean openPort(InetSocketAddress localAddress) {
        if (bootstrap == null) {
            throw new NullPointerException("serverBootstap");
        }

        // result starts as true because the Unix loop only sets it when a bind fails.
        boolean result = true;
        try {
            
            if(isUnix()) {
                // SO_REUSEPORT lets several channels bind the same port
                for (int i = 0; i < 8; i++) {
                    ChannelFuture future = bootstrap.bind(localAddress).await();
                    // Every channel bound on the port is kept, so closePort closes them all.
                    portMap.computeIfAbsent(localAddress.getPort(), port -> new ArrayList<ChannelFuture>()).add(future);

                    // On the first failed bind the method returns false at once; channels already
                    // bound stay open and stay in portMap, as does the failed future.
                    if (!future.isSuccess()) {
                        logger.error(String.format("Fail to bind on [address = %s]. %s", localAddress, future.cause()));
                        result = false;
                        return result;
                    }
                }
                
            } else {
                ChannelFuture future = bootstrap.bind(localAddress).await();
                portMap.computeIfAbsent(localAddress.getPort(), port -> new ArrayList<ChannelFuture>()).add(future);
                // A failed bind is stored as well, and closePort would close its channel.
                result = future.isSuccess();
            }
        } catch (Exception e) {
            result = false;
            logger.error("Failed to bind local address:" + localAddress, e);
        }

        return result;
    }

    /**
     * Returns -1 for an unknown port and 0 once close is requested; the close is not awaited and
     * covers every channel bound on the port.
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

    public int createStreamChannel(String channelName, boolean isReliable, int priority) {
        // Forwards to the shared UdpCoder through the initializer, so initialize must have run
        // first.
        return channelInitializer.createStreamChannel(channelName, isReliable, priority);
    }
}
