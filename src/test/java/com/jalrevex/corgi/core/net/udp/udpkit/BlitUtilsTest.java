/*
 * Round-trips values through BlitUtils' little-endian pack and read calls, including values above
 * the signed 32-bit range.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalrevex.corgi.core.net.udp.ULong;

import org.junit.jupiter.api.Test;

public class BlitUtilsTest
{
	@Test
	void unsignedValuesRoundTripLittleEndianInTheirByteCount()
	{
		byte[] buffer = new byte[8];
		BlitUtils.packU32(buffer, 1, 0x12345678L, 4);
		// The lowest byte goes first, at the offset; bytes 0 and 5 to 7 stay untouched.
		assertArrayEquals(new byte[] { 0, 0x78, 0x56, 0x34, 0x12, 0, 0, 0 }, buffer);
		assertEquals(0x12345678L, BlitUtils.readU32(buffer, 1));
		for (int count = 1; count <= 3; count++)
		{
			BlitUtils.packU32(buffer, 0, 0xFFABCDEFL, count);
			// Only the lowest count bytes travel: count 2 reads back 0xCDEF.
			assertEquals(0xFFABCDEFL & ((1L << (8 * count)) - 1), BlitUtils.readU32(buffer, 0, count));
		}
		// A 33-bit value written without a count keeps only its low 32 bits.
		BlitUtils.packU32(buffer, 0, 0x1FFFFFFFEL);
		assertEquals(0xFFFFFFFEL, BlitUtils.readU32(buffer, 0));
	}

	@Test
	void signedValuesKeepTheirSign()
	{
		byte[] buffer = new byte[8];
		BlitUtils.packI32(buffer, 0, -2);
		assertEquals(-2, BlitUtils.readI32(buffer, 0));
		BlitUtils.packI64(buffer, 0, Long.MIN_VALUE + 3);
		assertEquals(Long.MIN_VALUE + 3, BlitUtils.readI64(buffer, 0));
	}

	@Test
	void u64KeepsBothHalves()
	{
		byte[] buffer = new byte[8];
		BlitUtils.packU64(buffer, 0, new ULong(0xFFFFFFFEL, 7));
		assertEquals(new ULong(0xFFFFFFFEL, 7), BlitUtils.readU64(buffer, 0));
	}

	@Test
	void connectionIdBytesRoundTripAboveTheSignBit()
	{
		byte[] bytes = BlitUtils.getBytesFromUInt(0xFEDCBA98L);
		assertArrayEquals(new byte[] { (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE }, bytes);
		// 0xFEDCBA98 is above Integer.MAX_VALUE, yet reads back as the same positive long.
		assertEquals(0xFEDCBA98L, BlitUtils.getUIntfromBytes(bytes, 0));
	}

	@Test
	void tokenIsTheRestOfThePacket()
	{
		byte[] packet = { 1, 2, 3, 4, 5 };
		assertArrayEquals(new byte[] { 3, 4, 5 }, BlitUtils.readToken(packet, packet.length, 2));
		// When the packet length equals the offset no bytes are left, and readToken gives null.
		assertNull(BlitUtils.readToken(packet, 2, 2));
	}
}
