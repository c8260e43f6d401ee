/*
 * Once a second after start, logs the moving average of the shared counter, which
 * TestUdpReceiveHandler bumps for each echoed message, together with UdpSocket's static traffic
 * counters. It then zeroes those counters so each logged figure covers one interval.
 */
package test.udp;

import com.jalrevex.corgi.core.net.udp.udpkit.UdpSocket;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KPIReporter {
    /**
     * A single thread runs the report, so two runs never overlap.
     */
    private static ScheduledExecutorService  service = Executors.newScheduledThreadPool(1);

    private static final Logger                  logger        = LoggerFactory.getLogger(KPIReporter.class);

    public static TPSCounter count = new TPSCounter(10);

    public static void start() {
        // With a fixed delay, each report starts one second after the previous one ends; the first
        // runs one second after start is called.
        service.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    logger.info("TPS:{} connections count {} recvCount {} recvAck {} sendCount {} sendAck {} resend {} sendPing {} runLoopCount {}",
                            count.getMovingAvg().intValue(),
                            UdpSocket.connectionCount.intValue(),
                            UdpSocket.recvCount, UdpSocket.recvAckCount, UdpSocket.sendCount, UdpSocket.sendAckCount, UdpSocket.reSendCount, UdpSocket.sendCmdPing, UdpSocket.runLoopCount);
                    // Resetting after the log turns each value into a per-interval count;
                    // connectionCount is not reset here, so it is logged as a running value.
                    UdpSocket.recvCount = 0;
                    UdpSocket.recvAckCount = 0;
                    UdpSocket.sendCount = 0;
                    UdpSocket.sendAckCount = 0;
                    UdpSocket.reSendCount = 0;
                    UdpSocket.sendCmdPing = 0;
                    UdpSocket.runLoopCount = 0;
                } catch (Exception e) {
                }
            }

        }, 1, 1, TimeUnit.SECONDS);
    }
}
