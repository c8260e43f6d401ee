/*
 * Prints CRC32 values for empty input, one byte, and an ASCII string, then masks a negative long.
 */
package test;

import java.util.zip.CRC32;

public class CRCTest {
	
	public static void main(String[] args ){
		
		CRC32 crc = new CRC32();
		System.out.println(crc.getValue());
		crc.update(1234);
		System.out.println(crc.getValue());
		crc.reset();
		System.out.println(crc.getValue());
		crc.update("123456789".getBytes());
		System.out.println(crc.getValue());
		
		long rr = -1091508456;
		System.out.println(rr);
		// Keeps only the low 32 bits, read as unsigned.
		rr = rr&0xFFFFFFFFL;
		System.out.println(rr);
	}

}
