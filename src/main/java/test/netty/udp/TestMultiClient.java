/*
 * Creates 800 UDP clients to port 31234 that all share one initializer, waits three seconds, then
 * every 5 ms sends each numbered payload through every client; an exception ends the sending and
 * the program blocks on standard input.
 */
package test.netty.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import test.StringGen;

public class TestMultiClient {

	public static void main(String[] args) {

		try {
			
			List<TestUdpClient> clientList = new ArrayList<>();
			TestUdpInitializer csUdpInitializer = new TestUdpInitializer(false);

			 InetSocketAddress address = new InetSocketAddress(System.getProperty("host", "10.23.1.12"), 31234);
			
			for(int count =0; count < 800; ++count){
				TestUdpClient client = new TestUdpClient();
				// Each client builds its own bootstrap and 8-thread event loop group, so 800
				// clients create 800 groups.
				client.initialize(csUdpInitializer);
				client.connect(address);
				clientList.add(client);
			}
			
			Thread.sleep(3000);

			StringGen strGen = new StringGen(StringGen.LARGE_FIX_MODE);
			for (int i = 1; i <= 100000000; ++i) {
				byte [] data = strGen.getData(i).getBytes();
				for (int j =0; j< clientList.size(); ++j){
					clientList.get(j).sendData(data);
				}
				Thread.sleep(5);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			System.out.println("send finished");
			System.in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
