/*
 * Static helpers that write and read integers into byte arrays at a given offset, all
 * little-endian: single bytes, 1–4 byte unsigned values, 8-byte signed values and ULong as its low
 * half followed by its high half. There are also raw array copies and a tail slice. Each method
 * touches only the bytes it names, and the array's own bounds checks apply.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import com.jalrevex.corgi.core.net.udp.ULong;

/***
 * 整型转换工具
 */
public class BlitUtils
{

	public static void packByte(byte[] bytes, int offset, byte value)
	{
		bytes[offset] = value;
	}

	public static byte readByte(byte[] bytes, int offset)
	{
		return bytes[offset];
	}

	// I32
	public static void packI32(byte[] bytes, int offset, int value)
	{
		packU32(bytes, offset, value, 4);
	}

	/**
	 * The unsigned value is cast down, so bytes FF FF FF FF read as -1.
	 */
	public static int readI32(byte[] bytes, int offset)
	{
		return (int) readU32(bytes, offset);
	}

	// U32
	public static void packU32(byte[] bytes, int offset, long value)
	{
		// Keeps only the low 32 bits; -1 becomes 0xFFFFFFFF.
		value = value & 0x00000000FFFFFFFFL;
		packU32(bytes, offset, value, 4);
	}

	/**
	 * Writes the lowest byteCount bytes, least significant first; 0x12345678 with count 4 becomes
	 * 78 56 34 12. A count outside 1–4 writes nothing.
	 */
	public static void packU32(byte[] bytes, int offset, long value, int byteCount)
	{
		switch (byteCount)
		{
		case 1:
			bytes[offset] = (byte) (value & 0x00000000000000FFL);
			break;
		case 2:
			bytes[offset] = (byte) (value & 0x00000000000000FFL);
			bytes[offset + 1] = (byte) (value >> 8 & 0x00000000000000FFL);
			break;
		case 3:
			bytes[offset] = (byte) (value & 0x00000000000000FFL);
			bytes[offset + 1] = (byte) (value >> 8 & 0x00000000000000FFL);
			bytes[offset + 2] = (byte) (value >> 16 & 0x00000000000000FFL);
			break;
		case 4:
			bytes[offset] = (byte) (value & 0x00000000000000FFL);
			bytes[offset + 1] = (byte) (value >> 8 & 0x00000000000000FFL);
			bytes[offset + 2] = (byte) (value >> 16 & 0x00000000000000FFL);
			bytes[offset + 3] = (byte) (value >> 24 & 0x00000000000000FFL);
			break;
		}
	}

	public static long readU32(byte[] bytes, int offset)
	{
		return readU32(bytes, offset, 4);
	}

	/**
	 * Reassembles byteCount little-endian bytes as a non-negative value; a count outside 1–4
	 * returns 0.
	 */
	public static long readU32(byte[] bytes, int offset, int byteCount)
	{
		long rtn = 0;
		switch (byteCount)
		{
		case 1:
			rtn = bytes[offset] & 0x00000000000000FFL;
			break;
		case 2:
			rtn = bytes[offset] & 0x00000000000000FFL;
			rtn += ((bytes[offset + 1] & 0x00000000000000FFL) << 8);
			break;
		case 3:
			rtn = bytes[offset] & 0x00000000000000FFL;
			rtn += ((bytes[offset + 1] & 0x00000000000000FFL) << 8);
			rtn += ((bytes[offset + 2] & 0x00000000000000FFL) << 16);
			break;
		case 4:
			rtn = bytes[offset] & 0x00000000000000FFL;
			rtn += ((bytes[offset + 1] & 0x00000000000000FFL) << 8);
			rtn += ((bytes[offset + 2] & 0x00000000000000FFL) << 16);
			rtn += ((bytes[offset + 3] & 0x00000000000000FFL) << 24);
			rtn = rtn & 0x00000000FFFFFFFFL;
			break;
		}
		return rtn;
	}

	// U64
	public static ULong readU64(byte[] bytes, int offset)
	{

		// Low half first, matching packU64.
		long lowU32 = readU32(bytes, offset);
		offset += 4;
		long highU32 = readU32(bytes, offset);

		return new ULong(lowU32, highU32);
	}

	public static void packU64(byte[] bytes, int offset, ULong value)
	{

		long lowU32 = value.getLowU32();
		packU32(bytes, offset, lowU32);

		offset += 4;
		long highU32 = value.getHighU32();
		packU32(bytes, offset, highU32);
	}

	/**
	 * Each byte fills distinct bits, so the additions never carry; the top byte shifted by 56 sets
	 * the sign.
	 */
	public static long readI64(byte[] bytes, int offset)
	{
		long rtn = 0;
		{
			rtn = bytes[offset] & 0x00000000000000FFL;
			rtn += ((bytes[offset + 1] & 0x00000000000000FFL) << 8);
			rtn += ((bytes[offset + 2] & 0x00000000000000FFL) << 16);
			rtn += ((bytes[offset + 3] & 0x00000000000000FFL) << 24);
			rtn += ((bytes[offset + 4] & 0x00000000000000FFL) << 32);
			rtn += ((bytes[offset + 5] & 0x00000000000000FFL) << 40);
			rtn += ((bytes[offset + 6] & 0x00000000000000FFL) << 48);
			rtn += ((bytes[offset + 7] & 0x00000000000000FFL) << 56);
		}
		return rtn;
	}

	public static void packI64(byte[] bytes, int offset, long value)
	{
		bytes[offset] = (byte) (value & 0x00000000000000FFL);
		bytes[offset + 1] = (byte) (value >> 8 & 0x00000000000000FFL);
		bytes[offset + 2] = (byte) (value >> 16 & 0x00000000000000FFL);
		bytes[offset + 3] = (byte) (value >> 24 & 0x00000000000000FFL);
		bytes[offset + 4] = (byte) (value >> 32 & 0x00000000000000FFL);
		bytes[offset + 5] = (byte) (value >> 40 & 0x00000000000000FFL);
		bytes[offset + 6] = (byte) (value >> 48 & 0x00000000000000FFL);
		bytes[offset + 7] = (byte) (value >> 56 & 0x00000000000000FFL);

	}

	public static void readBytes(byte[] bytes, int offset, byte[] into, int length)
	{
		System.arraycopy(bytes, offset, into, 0, length);
	}

	public static void packBytes(byte[] bytes, int offset, byte[] from, int length)
	{
		System.arraycopy(from, 0, bytes, offset, length);
	}

	public static void packBytes(byte[] bytes, int bytesOffset, byte[] from, int fromOffset, int length)
	{
		System.arraycopy(from, fromOffset, bytes, bytesOffset, length);
	}

	/**
	 * Returns the bytes from token_start up to size, or null when nothing lies past token_start.
	 */
	public static byte[] readToken(byte[] buffer, int size, int token_start)
	{

		byte[] token = null;
		if (size > token_start)
		{
			token = new byte[size - token_start];
			System.arraycopy(buffer, token_start, token, 0, size - token_start);
		}

		return token;
	}

	/**
	 * Same layout as packU32, into a new 4-byte array.
	 */
	public static byte[] getBytesFromUInt(long value)
	{
		byte[] src = new byte[4];
		value = value & 0x00000000FFFFFFFFL;
		src[3] = (byte) ((value >> 24) & 0xFF);
		src[2] = (byte) ((value >> 16) & 0xFF);
		src[1] = (byte) ((value >> 8) & 0xFF);
		src[0] = (byte) (value & 0xFF);
		return src;
	}

	public static long getUIntfromBytes(byte[] buffer, int index)
	{
		// Each byte is masked after shifting because Java bytes sign-extend; the long mask on the
		// top byte keeps the result non-negative.
		return (buffer[index] & 0xff) | ((buffer[index + 1] << 8) & 0xff00) // | 表示按位或
				| ((buffer[index + 2] << 16) & 0xff0000) | ((buffer[index + 3] << 24) & 0xff000000L);
	}

}
