/*
 * Drives UdpPipe and UdpConnection by hand, with no network: two connections on one UdpSocket
 * write to EmbeddedChannels, and tests pass header bytes or whole datagrams from one to the other.
 * Some tests call writeHeader and readHeader directly to check sequences, duplicates and the ack
 * bitmap; others force both sides Connected and use streamBytes, processConnectedTimeouts and
 * onNetDataReceived to check wrapping and reassembly. The socket is closed after each test.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.corgi.core.net.udp.ULong;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpChannelMode;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionMode;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionState;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the stream rests on: UdpPipe's header and ack bitmap, and UdpBlockMgr's reassembly.
 */
public class UdpPipeTest
{
	private final UdpSocket socket = new UdpSocket(null);
	/**
	 * The second argument is the number of sequence bytes, as the wrapping test shows by varying
	 * it.
	 */
	private final UdpPipeConfig config = new UdpPipeConfig(4, 3, true);
	private final UdpStreamChannel channel = socket.findChannel(UdpSocket.streamChannelCreate("test.reliable", UdpChannelMode.Reliable, 1));
	private final EmbeddedChannel senderChannel = new EmbeddedChannel();
	private final EmbeddedChannel receiverChannel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
	private final UdpConnection sender = new UdpConnection(socket, config, UdpConnectionMode.Client, new InetSocketAddress("127.0.0.1", 1), null, senderChannel);
	private final UdpConnection receiver = new UdpConnection(socket, config, UdpConnectionMode.Server, new InetSocketAddress("127.0.0.1", 2), null, receiverChannel);

	@AfterEach
	void closeSocket()
	{
		socket.close();
	}

	/**
	 * Headers for blocks 1..count from the sender's pipe, as they go on the wire.
	 */
	private List<byte[]> writeBlocks(UdpOpBlock[] blocks)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		byte[] buffer = new byte[config.datagramSize];
		for (UdpOpBlock block : blocks)
		{
			// One buffer serves every block; each packet is cut to the length writeHeader returns.
			int len = sender.getStreamPipe().writeHeader(buffer, block, System.currentTimeMillis());
			packets.add(Arrays.copyOf(buffer, len));
		}
		return packets;
	}

	private UdpOpBlock[] blocks(int count)
	{
		UdpStreamOp op = new UdpStreamOp(new byte[10], channel, new ULong(1, 0));
		UdpOpBlock[] blocks = new UdpOpBlock[count];
		for (int i = 0; i < count; i++)
			blocks[i] = new UdpOpBlock(i, op, i + 1);
		return blocks;
	}

	private UdpStreamHeader read(UdpPipe pipe, byte[] packet)
	{
		return pipe.readHeader(packet, packet.length);
	}

	@Test
	void ackBitmapReportsALostSequenceAmongReceivedOnes()
	{
		UdpOpBlock[] blocks = blocks(3);
		List<byte[]> packets = writeBlocks(blocks);
		// A header for a block, with nothing yet to ack, is exactly getHeaderSize bytes.
		assertEquals(config.getHeaderSize(), packets.get(0).length);

		UdpPipe in = receiver.getStreamPipe();
		UdpStreamHeader header = read(in, packets.get(0));
		assertEquals(1, header.sequence);
		assertEquals(config.getHeaderSize(), header.headerSize);
		// Sequence 2 is skipped, leaving a gap between two received ones.
		assertEquals(3, read(in, packets.get(2)).sequence);

		// An ack-only header: sequence 0, base 0, three acks with the middle one missing.
		in.processAckLists();
		byte[] ack = new byte[config.getHeaderSize() + config.getAckBytes()];
		int len = in.writeHeader(ack, null, System.currentTimeMillis());
		assertEquals(config.getHeaderSize() + 1, len);
		// Three acks, received, missing, received, fit in one byte; 0b101 reads the same whichever
		// end stands for sequence 1.
		assertEquals(0b101, ack[config.getHeaderSize()]);

		assertEquals(0, read(sender.getStreamPipe(), Arrays.copyOf(ack, len)).sequence);
		assertTrue(blocks[0].isDelivered());
		assertTrue(blocks[1].isLosted());
		assertTrue(blocks[2].isDelivered());

		// The acked block has left the send window: the timeout scan does not take it for lost.
		sender.getStreamPipe().checkTimeouts(0, System.currentTimeMillis() + 5000);
		assertTrue(blocks[2].isDelivered());
	}

	@Test
	void duplicateAndOldSequencesAreIgnored()
	{
		UdpOpBlock[] blocks = blocks(3);
		List<byte[]> packets = writeBlocks(blocks);
		UdpPipe in = receiver.getStreamPipe();

		assertNotNull(read(in, packets.get(0)));
		// A second copy of sequence 1 gives null; 3 before 2 is accepted, and 2 is then refused as
		// a duplicate too.
		assertNull(read(in, packets.get(0)));
		assertNotNull(read(in, packets.get(2)));
		assertNotNull(read(in, packets.get(1)));
		assertNull(read(in, packets.get(1)));

		// Once block 3 is delivered in order, block 2 is older than the base: it is answered
		// with an ack and dropped.
		in.processRecvHistory(blocks[2]);
		assertNull(receiverChannel.readOutbound());
		assertNull(read(in, packets.get(1)));
		// Only re-reading the old sequence writes a datagram, and it is a stream datagram.
		DatagramPacket ack = receiverChannel.readOutbound();
		assertEquals(UdpPipe.PIPE_STREAM, ack.content().getByte(0));
		ack.release();
	}

	@Test
	void sequenceOutOfTheWindowEndsTheConnection()
	{
		UdpStreamOp op = new UdpStreamOp(new byte[10], channel, new ULong(1, 0));
		// A first sequence of windowSize + 1, with nothing received yet, lies past the receiver's
		// window.
		List<byte[]> packets = writeBlocks(new UdpOpBlock[] { new UdpOpBlock(0, op, config.windowSize + 1) });
		// Connected first, so the drop to Disconnected can be seen.
		receiver.changeState(UdpConnectionState.Connected);

		assertNull(read(receiver.getStreamPipe(), packets.get(0)));
		assertEquals(UdpConnectionState.Disconnected, receiver.getState());
	}

	/**
	 * One message at a time, acks going back, through 1-byte sequences that wrap several times
	 * and 4-byte ones.
	 */
	@Test
	void sequencesWrapPastTheirLargestValue()
	{
		for (int sequenceBytes : new int[] { 1, 4 })
		{
			// With one sequence byte, 1000 messages pass its largest value several times.
			UdpPipeConfig wrapping = new UdpPipeConfig(4, sequenceBytes, true);
			EmbeddedChannel out = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
			EmbeddedChannel in = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
			UdpConnection from = new UdpConnection(socket, wrapping, UdpConnectionMode.Client, new InetSocketAddress("127.0.0.1", 3), null, out);
			UdpConnection to = new UdpConnection(socket, wrapping, UdpConnectionMode.Server, new InetSocketAddress("127.0.0.1", 4), null, in);
			from.changeState(UdpConnectionState.Connected);
			to.changeState(UdpConnectionState.Connected);
			for (int i = 0; i < 1000; i++)
			{
				assertTrue(from.streamBytes(channel, ("message " + i).getBytes()));
				// This call writes the queued block to out, as the datagrams read next show.
				from.processConnectedTimeouts(System.currentTimeMillis());
				for (byte[] datagram : streamDatagrams(out))
					to.onNetDataReceived(datagram, datagram.length, in.pipeline().firstContext());
				to.processConnectedTimeouts(System.currentTimeMillis());
				// Each message must be passed up in the same round, before the next is sent; the
				// receiver's stream datagrams then go back to the sender.
				assertEquals("message " + i, new String(payload(in.readInbound())));
				for (byte[] datagram : streamDatagrams(in))
					from.onNetDataReceived(datagram, datagram.length, out.pipeline().firstContext());
			}
		}
	}

	/**
	 * The stream datagrams a connection has written to its channel, commands left out.
	 */
	private static List<byte[]> streamDatagrams(EmbeddedChannel channel)
	{
		List<byte[]> stream = new ArrayList<byte[]>();
		for (Object msg = channel.readOutbound(); msg != null; msg = channel.readOutbound())
		{
			ByteBuf content = ((DatagramPacket) msg).content();
			byte[] bytes = new byte[content.readableBytes()];
			content.readBytes(bytes);
			// Command datagrams are left out, and every buffer is released whether kept or not.
			if (bytes[0] == UdpPipe.PIPE_STREAM)
				stream.add(bytes);
			content.release();
		}
		return stream;
	}

	@Test
	void blocksArrivingOutOfOrderAreReassembledInOrder()
	{
		byte[] large = new byte[3000];
		for (int i = 0; i < large.length; i++)
			large[i] = (byte) i;
		byte[] small = "tail".getBytes();
		sender.changeState(UdpConnectionState.Connected);
		receiver.changeState(UdpConnectionState.Connected);
		assertTrue(sender.streamBytes(channel, large));
		assertTrue(sender.streamBytes(channel, small));
		sender.processConnectedTimeouts(System.currentTimeMillis());

		List<byte[]> stream = streamDatagrams(senderChannel);
		assertEquals(4, stream.size());

		ChannelHandlerContext ctx = receiverChannel.pipeline().firstContext();
		// Datagram 1 is held back while the others arrive out of order.
		for (int i : new int[] { 3, 2, 0 })
			receiver.onNetDataReceived(stream.get(i), stream.get(i).length, ctx);
		receiver.processConnectedTimeouts(System.currentTimeMillis());
		// Nothing is passed up while datagram 1 is missing, because messages leave only in order.
		assertNull(receiverChannel.readInbound());

		receiver.onNetDataReceived(stream.get(1), stream.get(1).length, ctx);
		receiver.processConnectedTimeouts(System.currentTimeMillis());
		// Once datagram 1 arrives both messages come out, the large one first.
		assertTrue(Arrays.equals(large, payload(receiverChannel.readInbound())));
		assertTrue(Arrays.equals(small, payload(receiverChannel.readInbound())));
		assertNull(receiverChannel.readInbound());
	}

	/**
	 * The payload after the channel id, address and port that UdpConnection passes up.
	 */
	private byte[] payload(ByteBuf msg)
	{
		assertEquals(channel.id, msg.readByte());
		// 8 bytes: the 4 address bytes and the 4-byte port.
		msg.skipBytes(8);
		byte[] payload = new byte[msg.readableBytes()];
		msg.readBytes(payload);
		msg.release();
		return payload;
	}
}
