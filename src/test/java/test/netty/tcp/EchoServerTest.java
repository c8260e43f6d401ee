/*
 * Starts EchoServer on a daemon thread, sends frames with EchoClient until the server prints a
 * count, and checks separately that EchoServerHandler releases each frame it reads.
 */
package test.netty.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

public class EchoServerTest {

	static {
		// EchoServer and EchoClient read these when they load.
		System.setProperty("host", "127.0.0.1");
		System.setProperty("port", "18007");
	}

	@Test
	void serverCountsWhatTheClientSends() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Thread server = new Thread(() -> {
				try {
					EchoServer.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// A daemon thread, so the server blocking in main does not keep the JVM alive after
			// the tests.
			server.setDaemon(true);
			server.start();
			awaitListening(18007);

			EchoClient client = new EchoClient();
			Matcher m = Pattern.compile("recv count (\\d+)").matcher("");
			long end = System.currentTimeMillis() + 5000;
			// Each pass re-scans all output captured so far and sends one more frame, stopping at
			// the first recv count line or after 5 s.
			while (!m.reset(out.toString()).find() && System.currentTimeMillis() < end) {
				client.sendData("0123456789-- data is 00000001".getBytes());
				Thread.sleep(1);
			}
			// find(0) searches again from the start, since the loop may have ended on the deadline
			// rather than a match.
			assertTrue(m.find(0), "no count printed");
			assertTrue(Integer.parseInt(m.group(1)) > 0);
		} finally {
			System.setOut(original);
		}
	}

	@Test
	void countedFramesAreReleased() {
		EmbeddedChannel ch = new EmbeddedChannel(new EchoServerHandler());
		ByteBuf frame = Unpooled.buffer().writeInt(42);
		ch.writeInbound(frame);
		// A reference count of 0 shows the handler released the buffer it was given.
		assertEquals(0, frame.refCnt());
	}

	/**
	 * Opening and closing a plain socket succeeds once the server accepts; retried every 50 ms for
	 * up to 5 s.
	 */
	private static void awaitListening(int port) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				assertTrue(System.currentTimeMillis() < end, "server not listening");
				Thread.sleep(50);
			}
		}
	}
}
