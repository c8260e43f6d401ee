/*
 * Starts the UDP server on port 31234 on all local addresses with a server-mode initializer, exits
 * with status 1 if binding fails, then blocks reading standard input.
 */
package test.netty.udp;

import java.io.IOException;
import java.net.InetSocketAddress;

public class TestServer {

	public static void main(String[] args) {

		try {
		
			TestUdpInitializer csUdpInitializer = new TestUdpInitializer(true);

			TestUdpServer server = new TestUdpServer();
			server.initialize(csUdpInitializer);

			 InetSocketAddress address = new
			 InetSocketAddress(31234);
			 // A failed bind ends the server, as it would serve nothing.
			 if (!server.openPort(address)) {
				 System.exit(1);
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			System.in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
