/*
 * Load-generating client: it opens ten TestUdpClient channels to one server address, then runs
 * 1000 rounds of about one second each. In every round each client sends the same generated string
 * as one framed datagram on channel id 1. The host comes from the host system property, and the
 * port is fixed at 29123.
 */
package test.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import test.StringGen;

public class TestClient {

    
    public static void main(String[] args) {

        
        try {
            StringGen strGen = new StringGen(StringGen.LARGE_FIX_MODE);
            // One initializer, built in client mode, is shared by all ten clients, so every client
            // channel's pipeline gets the same UdpCoder instance.
            TestUdpInitializer csUdpInitializer = new TestUdpInitializer(false);
            InetSocketAddress address = new InetSocketAddress(System.getProperty("host", "10.23.1.146"), 29123);
            
            List<TestUdpClient> clientList = new ArrayList<TestUdpClient>();
            for(int i = 0; i < 10; i++) {
                TestUdpClient client = new TestUdpClient();
                client.initialize(csUdpInitializer);
                clientList.add(client);
                client.connect(address);
            }
            
            for(int i = 1; i <= 1000; i++) {
                long begin = System.currentTimeMillis();
                String str = strGen.getData(i);
                for(int j = 0; j < clientList.size(); j++) {
                    clientList.get(j).sendData(str.getBytes(), 1);
                }
                long interval = System.currentTimeMillis() - begin;
                // This pads each round to 1000 ms; a round over 1000 ms is followed at once by the
                // next.
                Thread.sleep(Math.max(0, 1000 - interval));
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            System.out.println("send finished");
            // Blocks on standard input after sending, so main does not return until input arrives.
            System.in.read();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }
}
