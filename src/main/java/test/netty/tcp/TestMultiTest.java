/*
 * Opens 800 TCP clients, then every 10 ms sends the same numbered payload once on each client, and
 * finally blocks on standard input.
 */
package test.netty.tcp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import test.StringGen;

public class TestMultiTest {
	
	public static void main(String[] args) {
		
		StringGen strGen = new StringGen(StringGen.LARGE_FIX_MODE);
		List<EchoClient> clientLists = new ArrayList<>();
		for (int i=0; i<800; ++i ){
			clientLists.add(new EchoClient());
		}
			
		for (int i = 0; i < 100000000; ++i) {
			// Encoded once per index so all clients send identical bytes.
			byte [] data = strGen.getData(i).getBytes();
			for (int j =0; j< clientLists.size(); ++j){
				clientLists.get(j).sendData(data);
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		}

		try {
			System.in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
