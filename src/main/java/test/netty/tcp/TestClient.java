/*
 * Sends numbered fixed-length payloads over one EchoClient in a long loop, pausing 1 ms after
 * every 80 sends, then waits for close.
 */
package test.netty.tcp;

import test.StringGen;

public class TestClient {

	public static void main(String[] args) {
		EchoClient client = new EchoClient();

		StringGen strGen = new StringGen(StringGen.LARGE_FIX_MODE);
		for (int i = 0; i < 100000000; ++i) {
			client.sendData(strGen.getData(i).getBytes());
			if (i % 80 == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		client.waitClose();
	}
}
