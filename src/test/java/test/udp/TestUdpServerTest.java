package test.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.corgi.core.net.udp.udpkit.UdpSocket;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

public class TestUdpServerTest {

    /**
     * Ten clients as TestClient starts them, each sending once: the server echoes all ten and
     * KPIReporter's counter averages them over its ten-second window.
     */
    @Test
    void serverCountsTheEchoesOfTenClients() throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 29511);
        TestUdpServer server = new TestUdpServer();
        server.initialize(new TestUdpInitializer(true));
        assertTrue(server.openPort(address));

        TestUdpInitializer clients = new TestUdpInitializer(false);
        List<TestUdpClient> clientList = new ArrayList<TestUdpClient>();
        for (int i = 0; i < 10; i++) {
            TestUdpClient client = new TestUdpClient();
            client.initialize(clients);
            assertTrue(client.connect(address));
            clientList.add(client);
        }
        // Both ends of each connection live in this JVM.
        await(() -> UdpSocket.connectionCount.get() == 20);

        for (TestUdpClient client : clientList) {
            client.sendData("data is 0001".getBytes(), 1);
        }
        await(() -> KPIReporter.count.getMovingAvg() == 1.0);
    }

    @Test
    void closePortClosesEverySocketOnThePort() throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 29512);
        TestUdpServer server = new TestUdpServer();
        server.initialize(new TestUdpInitializer(true));
        assertTrue(server.openPort(address));
        assertEquals(0, server.closePort(address));
        // A plain socket can bind the port only once none of the server's sockets hold it.
        await(() -> {
            try (DatagramSocket socket = new DatagramSocket(address)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached");
            Thread.sleep(20);
        }
    }
}
