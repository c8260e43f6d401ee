package test.udp;

import java.io.IOException;
import java.net.InetSocketAddress;

public class TestServer {
    public static void main(String[] args) {
        try {
            // Passing true makes the initializer add the echo handler to each channel.
            TestUdpInitializer csUdpInitializer = new TestUdpInitializer(true);
            TestUdpServer server = new TestUdpServer();
            server.initialize(csUdpInitializer);
            
            InetSocketAddress address = new InetSocketAddress(29123);
            // A bind failure is reported as false, not as an exception; the server then ends, as
            // it would serve nothing.
            if (!server.openPort(address)) {
                System.exit(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            System.in.read();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
