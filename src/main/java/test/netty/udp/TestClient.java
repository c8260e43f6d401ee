/*
 * Drives one UDP client against port 31234: connects, waits three seconds, sends numbered
 * fixed-length payloads with a 1 ms pause every 50, then blocks on standard input.
 */
package test.netty.udp;

import java.io.IOException;
import java.net.InetSocketAddress;

import test.StringGen;

public class TestClient {

	public static void main(String[] args) {

		try {
	
			TestUdpInitializer csUdpInitializer = new TestUdpInitializer(false);

			TestUdpClient client = new TestUdpClient();
			client.initialize(csUdpInitializer);
			InetSocketAddress address = new InetSocketAddress(System.getProperty("host", "10.23.1.12"), 31234);
			client.connect(address);
			Thread.sleep(3000);

			StringGen strGen = new StringGen(StringGen.LARGE_FIX_MODE);
			// Starts at 1, so the first pause follows packet 50.
			for (int i = 1; i <= 100000000; ++i) {
				client.sendData(strGen.getData(i).getBytes());
				if (i % 50 == 0)
					Thread.sleep(1);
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
