/*
 * Starts the UDP server on a loopback port, sends one datagram from a plain JDK socket and expects
 * the same bytes back, then checks what closePort returns for an opened port and for a port that
 * was never opened.
 */
package test.netty.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class TestUdpServerTest {

	@Test
	void serverEchoesAndClosesTheOpenedPort() throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 31501);
		TestUdpServer server = new TestUdpServer();
		server.initialize(new TestUdpInitializer(true));
		assertTrue(server.openPort(address));

		try (DatagramSocket socket = new DatagramSocket()) {
			// Without the timeout a lost echo would block receive forever; with it, receive throws
			// after three seconds and the test fails.
			socket.setSoTimeout(3000);
			byte[] data = "data is 0042".getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, address));
			DatagramPacket echo = new DatagramPacket(new byte[64], 64);
			socket.receive(echo);
			assertEquals("data is 0042", new String(echo.getData(), 0, echo.getLength(), StandardCharsets.UTF_8));
		}

		assertEquals(0, server.closePort(address));
		// Port 31502 was never opened, so closePort reports -1.
		assertEquals(-1, server.closePort(new InetSocketAddress("127.0.0.1", 31502)));
	}
}
