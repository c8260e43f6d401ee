/*
 * Passed to the UdpCoder by TestUdpInitializer. It only logs a connection's endpoint at debug
 * level when that connection becomes active or inactive.
 */
package test.udp;

import com.jalrevex.corgi.core.net.udp.UdpConnectionHandler;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpConnectionHandlerImpl implements UdpConnectionHandler {
    private Logger logger = LoggerFactory.getLogger(UdpConnectionHandlerImpl.class);
    @Override
    public void connectionActive(UdpConnection cn) {
        logger.debug("connection {} active", cn.getEndPoint());
    }

    @Override
    public void connectionInActive(UdpConnection cn) {
        logger.debug("connection {} inactive", cn.getEndPoint());
    }

}
