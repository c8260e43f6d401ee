/*
 * Runs CRCTest.main with System.out captured, putting the original stream back even when main
 * throws.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CRCTestTest {

	@Test
	void printsTheCrcOfTheCheckString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			CRCTest.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		// The number must be a whole line of output, not part of one; the full output becomes the
		// failure message.
		assertTrue(Arrays.asList(out.toString().split("\\R")).contains("3421780262"), out.toString());
	}
}
