/*
 * Keeps one reliable, sequenced channel over a UDP connection. writeHeader stamps each outgoing
 * block with the pipe id, its sequence and this side's ack state, a cumulative base plus a bitmap,
 * and keeps the block in a send window until it is acked. readHeader checks an incoming header and
 * records its sequence in the receive history. readAcks then matches the peer's acks against the
 * send window, reports delivered or lost blocks to the connection and updates the two smoothed
 * round-trip times. processRecvHistory and processAckLists rebuild the ack state that the next
 * writeHeader copies, and checkTimeouts, called from outside with the clock, marks overdue blocks
 * lost and sends ack-only headers when acks pile up.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpPipe {
    public static final int PIPE_COMMAND = 1;    // 命令包使用该通道
	public static final int PIPE_STREAM = 4;	// 流包使用该通道

	private UdpConnection connection;

	private UdpPipeConfig config;

	/**
	 * Cumulative ack: set by processRecvHistory, written into every header, and the reference for
	 * the ±windowSize check in readHeader.
	 */
	private long baseSequence;	// 上一个连续收到的包的序号
	/**
	 * Built by processAckLists; bit i marks history entry i as received.
	 */
	private byte[] headerAckList;	// 带入包头的Ack列表，ackBytes有多少个byte有效
	private int ackBytes=0;			// 有效的ackList中的byte数量
	private int ackBits=0;			// 有效的Ack数量

	/**
	 * Both round-trip times are in seconds and smoothed by updatePing; timeouts turn networkRtt
	 * into milliseconds with a factor of 1500, that is 1.5 round trips.
	 */
	private float networkRtt = 0.01f;	// 网络速度，秒（每个包抵达时间，包括下载和回复）
	private float aliasedRtt = 0.1f;		// 游戏速度，每个包接收到回复的间隔

	private SendInfo sendInfo;	// 每个管道的发送信息
	private RecvInfo recvInfo;	// 每个管道的接收信息
	
	private Logger logger = LoggerFactory.getLogger(UdpPipe.class);

    public class UdpPipeHandle {
        /**
         * Send or last resend time in milliseconds; drives the timeouts and the RTT sample.
         */
        public long time;
        public UdpOpBlock block;
    }

    public class SendInfo {
        private List<UdpPipeHandle> window;		// 已发送的包(block+time)，但是还没有收到Ack到的包列表
        /**
         * Sequence of the last header written, 0 for an ack-only header.
         */
        public long sequence;
    }

    public class RecvInfo {
        /**
         * One entry per sequence after baseSequence, in order, each marked lost or received.
         */
        private List<Ack> history;
        /**
         * Highest sequence received so far.
         */
        public long sequence;
        /**
         * Data packets received since the last header was written; writeHeader resets it to 0.
         */
        public int pendingAcks;
    }
	
	public UdpPipe(UdpConnection connection, UdpPipeConfig config) {
		this.config = config;
		this.connection = connection;

		this.sendInfo = new SendInfo();
		this.recvInfo = new RecvInfo();

		sendInfo.window = new ArrayList<UdpPipeHandle>();
		recvInfo.history = new ArrayList<Ack>();

        this.networkRtt = UdpConfig.defaultNetworkPing;
        this.aliasedRtt = UdpConfig.defaultAliasedPing;
        // One bit per window slot.
        this.headerAckList = new byte[UdpConfig.streamWindow / 8];
        this.ackBytes = 0;
        this.baseSequence = 0;
        this.ackBits = 0;
	}

	/**
	 * Walks the window from the front, dropping null entries and passing each expired,
	 * not-yet-lost block to connection.lost. It stops at the first handle still inside the
	 * timeout, so handles behind it wait for a later call. Expired handles stay in the window
	 * until an ack removes them.
	 */
	private void checkSendList(long timeout, long now) {
		// 检查发送出去但是还没有收到确认的包列表
		int i = 0;
		while (i < this.sendInfo.window.size()) {
			UdpPipeHandle h = this.sendInfo.window.get(i);

			if (h == null) {
				this.sendInfo.window.remove(i);
				continue;
			}
			++ i;

			if (h.time + timeout >= now) {
				break;
			}
			if (!h.block.isLosted()) {
				connection.lost(this,  h.block);
			}
		}
	}
	
	/**
	 * With networkRtt 0.05 s and config.timeout 200 ms, timeout is 275 ms, and an ack-only header
	 * may go out once 68 ms, a quarter of that, have passed since sendTime while acks are still
	 * pending.
	 */
	public void checkTimeouts(long sendTime, long now) {
		if (config.timeout > 0) {
			// 超时自动重发
			// 超过timeout之后没有收到确认的包就会被重发
            long timeout = (long) (this.networkRtt * 1500) + config.timeout;
            long acktimeout = ((long)(this.networkRtt * 1500) + config.timeout) / 4;
			checkSendList(timeout, now);

			// 收包次数超过一定次数的话，自动加一个ack包
			// 如果收到某次包的包头需要确认的ack包数少于一个值，那么可能他也不会发包回来
			// 然后就一直等待超时重发，所以需要发一个ack包，将信息告诉对面
			if (recvInfo.pendingAcks > config.recvWithoutAckLimit ||
					(recvInfo.pendingAcks > 0 && sendTime + acktimeout < now))
			{
				// 这种包需要发生在上次 send 操作超过一段时间之后
				sendAckPacket(now);
			}
		}
		// 如果不需要超时重发，但是收包次数达到了阈值，那么也会自动发包通知对面已经接收到了包
		else if (recvInfo.pendingAcks > config.recvWithoutAckLimit) {
			sendAckPacket(now);
		}
	}
	
	/**
	 * Writes an ack-only header (null block, so sequence 0) into a buffer with room for a
	 * full-window bitmap, and sends it only if writeHeader produced at least a full fixed header.
	 */
	private void sendAckPacket(long now) {
		byte[] buffer = new byte[config.getHeaderSize() + config.getAckBytes()];
    	int len = writeHeader(buffer, null, now);
        if (len >= config.getHeaderSize()) {
        	connection.send(connection.getEndPoint(),  buffer, len);
            UdpSocket.sendAckCount += 1;
            UdpSocket.sendCount += 1;
        }
	}

	/**
	 * Registers h in the send window and returns the sequence for the header, 0 when there is no
	 * block. A resent (lost) block is appended if it is newer than the window's tail; otherwise
	 * its existing handle gets a fresh time, which restarts its timeout. A resent block older than
	 * the window's head is not re-added.
	 */
	private long handleSendObj(UdpPipeHandle h) {
	    if (h.block == null) {
	        return 0;
        }

        UdpOpBlock block = h.block;

		sendInfo.sequence = block.getSequence();

        if (block.isLosted() && !sendInfo.window.isEmpty()) {
            if (config.Distance(block.getSequence(), sendInfo.window.get(sendInfo.window.size() - 1).block.getSequence()) > 0) {
                // 添加到末尾
                sendInfo.window.add(h);
            } else if (config.Distance(block.getSequence(), sendInfo.window.get(0).block.getSequence()) >= 0) {
                // 重发更新时间
                long now = System.currentTimeMillis();
                for (int i = 0; i < sendInfo.window.size(); ++ i) {
                    if (sendInfo.window.get(i).block.getSequence() == block.getSequence()) {
                        sendInfo.window.get(i).time = now;
                        break;
                    }
                }
            }
        } else {
            sendInfo.window.add(h);
        }

        return sendInfo.sequence;
	}
	
	/**
	 * Layout: pipe id, sequence, ack hold time, baseSequence, ack count, then ackBytes of bitmap.
	 * The method returns the bytes written; with sequenceBytes 2 and 10 history entries that is
	 * 1+2+2+2+2+2 = 11. The ack fields come from whatever processAckLists last built.
	 */
	public int writeHeader(byte[] buffer, UdpOpBlock block, long now) {
    	int pos = 0;

		// create pipe handle
		UdpPipeHandle h = new UdpPipeHandle();
		h.time = now;
		h.block = block;

		// add send obj
        long sequence = handleSendObj(h);

		// write pipe id
        BlitUtils.packByte(buffer, pos, config.pipeId);
        pos += config.TYPE_BYTES;

        // write pipe sequence
        BlitUtils.packU32(buffer, pos, sequence, config.sequenceBytes);
        pos += config.sequenceBytes;

        if (block == null && sequence != 0)
        {
            logger.warn("writeHeader sequence {} block {} to {}", sequence, block, connection.getEndPoint());
        }

        // if there is no ack data, send fake ack info
        if (this.ackBytes <= 0 && block != null)         // 当前包没有有效的ack数据
        {
            // ackTime短时间内对抗 rtt 计算
            BlitUtils.packU32(buffer, pos, 0, config.PING_BYTES);
            pos += config.PING_BYTES;

            BlitUtils.packU32(buffer, pos, baseSequence, config.sequenceBytes);
            pos += config.sequenceBytes;

            BlitUtils.packU32(buffer, pos, 0, config.ACKWINDOW_BYTES);
            pos += config.ACKWINDOW_BYTES;

            logger.trace("writeHeader sequence {} ackBaseSequence {} to {}", sequence, baseSequence, connection.getEndPoint());
        } else
        {
			// ackTime tells the peer how long this side held the newest received packet before
			// answering. It is clamped to 0..65535 to fit PING_BYTES, and the peer's updatePing
			// subtracts it to get the network RTT.
			long lastTime;
			if (this.recvInfo.history.isEmpty())
			{
				lastTime = connection.getRecvTime();
			} else
			{
				// 获取最后一个包的接收收时间
				lastTime = this.recvInfo.history.get(this.recvInfo.history.size() - 1).time;
			}
			long ackTime = UdpMath.clamp(now - lastTime, 0, 65535);

			// write time
        	BlitUtils.packU32(buffer, pos, ackTime, config.PING_BYTES);
            pos += config.PING_BYTES;

            // write base sequence with numBytes
        	BlitUtils.packU32(buffer, pos, baseSequence, config.sequenceBytes);
            pos += config.sequenceBytes;

            // 有效的Ack数量
            BlitUtils.packU32(buffer, pos, ackBits, config.ACKWINDOW_BYTES);
            pos += config.ACKWINDOW_BYTES;

        	if (ackBytes > 0) {
            	// 除掉自己和上一次被确认的那个包(id为this.sendInfo.ackBaseSequence)
            	System.arraycopy(headerAckList, 0, buffer, pos, ackBytes);
            }
			logger.trace("writeHeader sequence {} ackBaseSequence {} ackCount {} to {}", sequence, baseSequence, ackBits, connection.getEndPoint());
        }

		// Both branches advance past the bitmap here; in the fake-ack branch ackBytes is 0, so
		// nothing is added.
		pos += ackBytes;

		// reset recv info
		recvInfo.pendingAcks = 0;
		
		return pos;
    }

	/**
	 * Takes block as the newest in-order sequence and drops history entries up to it. History then
	 * starts right after baseSequence, so bitmap bit i maps to baseSequence + 1 + i, the mapping
	 * readAcks on the peer relies on.
	 */
	public void processRecvHistory(UdpOpBlock block) {
        // 当前数据包已经有序
        this.baseSequence = block.getSequence();

        // 找到最后一个已经收到的包，之前的包的history信息就没有必要保留了
        while (!recvInfo.history.isEmpty()) {
            Ack ack = recvInfo.history.get(0);
            if (config.Distance(ack.sequence, baseSequence) <= 0) {
                if (!ack.received) {
                    // 设计不合理
                    // add check
                    logger.error("BlockMgr firstRecvSeq {} but pipe record found seq {} received false", baseSequence, ack.sequence);
                }

                // delete history item
                recvInfo.history.remove(0);
            } else break;
        }
	}

	/**
	 * Rebuilds the bitmap from history. ackBytes is ceil(size / 8), so 10 entries give 2 bytes,
	 * and bit i % 8 of byte i / 8 is set when entry i was received; entry 9 received sets 0x02 in
	 * byte 1.
	 */
	public void processAckLists() {
        ackBits = recvInfo.history.size();

        int bo = ackBits >> 3;
        byte bit = (byte)(ackBits % 8);
        if (bit > 0) ++ bo;

        // reset to zero
        for (int i = 0; i < bo; ++ i) {
            headerAckList[i] = 0;
        }
        this.ackBytes = bo;

        for (int i = 0; i < ackBits; ++ i) {
            if (recvInfo.history.get(i).received) {
                bo = i >> 3;
                bit = (byte)(1 << (i % 8));
                headerAckList[bo] |= bit;
            }
        }
	}
	
	/**
	 * Returns null for a short packet, a foreign pipe id, a truncated bitmap, an out-of-range
	 * sequence or a duplicate, and then the peer's acks in that packet are not applied. A packet
	 * at or behind baseSequence also gets an immediate ack-only reply. Otherwise it records the
	 * sequence, applies the acks and returns the sequence with the offset just past the header.
	 */
	public UdpStreamHeader readHeader(byte[] buffer, int size) {
        if (size < config.getHeaderSize()) {
        	logger.warn("readHeader data size {} < headerSize {}", size, config.getHeaderSize());
            return null;
        }

        int pos = 0;

        byte pipeId = buffer[pos];
        if (pipeId != config.pipeId) {
        	logger.warn("readHeader found pipeId {} is not equal self {}", pipeId, config.pipeId);
            return null;
        }
        ++ pos;

        long recvSequence = BlitUtils.readU32(buffer, pos, config.sequenceBytes);
        pos += config.sequenceBytes;

        // ack 位图的字节数由包头中的有效Ack数量决定，必须完整包含在收到的数据中
        long ackCount = BlitUtils.readU32(buffer, pos + config.PING_BYTES + config.sequenceBytes, config.ACKWINDOW_BYTES);
        // Checked before any state changes, so readAcks never reads past size; an ackCount of 10
        // needs 2 bitmap bytes after the fixed fields.
        long ackEnd = pos + config.PING_BYTES + config.sequenceBytes + config.ACKWINDOW_BYTES + (ackCount + 7) / 8;
        if (ackCount < 0 || ackEnd > size) {
            logger.warn("readHeader ack count {} needs {} bytes but data size is {}", ackCount, ackEnd, size);
            return null;
        }
        
        if (recvSequence != 0) {
            int packetSequenceDistance = config.Distance(recvSequence, baseSequence);
            int distanceMax = config.windowSize;

            logger.trace("readerHeader connection {} {} recv sequence {} baseSequence {} distance {} recvInfo.sequence {}", connection.connectionId, connection.getEndPoint(), recvSequence, baseSequence, packetSequenceDistance, recvInfo.sequence);
            if (packetSequenceDistance > distanceMax || packetSequenceDistance < -distanceMax) {
                // 超大的序号差距，退出
                connection.connectionError(UdpEnum.UdpConnectionError.SequenceOutOfBounds, String.format("curRecv %d baseSequence %d distanceMax %d", recvSequence, baseSequence, distanceMax));
                return null;
            }

            long now = System.currentTimeMillis();

            // 收到了上一个包之前的包，说明要么由于网络拥挤没有及时发回ack，要么是对方重传了没有及时收到ack的包
            if (packetSequenceDistance <= 0) {
                sendAckPacket(now);
                return null;
            }

            // For example, with a highest sequence of 5 and recvSequence 8, the loop adds lost 6
            // and 7, then received 8.
            if (config.Distance(recvSequence, recvInfo.sequence) >= 0) {
                // 当前记录的最大序号比当前还大，说明这个包一定没有收到过
                // 检查当前包是不是比上一个包序号大的话，那么中间肯定有一个没有收到，需要记录在history里面
                if (config.Distance(recvSequence, recvInfo.sequence) <= 0) {
                    // 收到了已经收到过的最大序号的包，一定是收到过了
                    return null;
                }

                // 补充之前没有收到过的包的记录(如果序号是连续的，这里肯定不会执行)
                // 从上一个收到的包的序号向上加1开始，要到后面收到的序号（最后那个包没有收到过，所以不包括在内）
                // Sequence 0 is never sent, since it marks an ack-only header, so its place after a
                // wrap is no loss.
                for (long i = recvInfo.sequence + 1; config.Distance(recvSequence, i) > 0; ++ i) {
                    recvInfo.history.add(config.Distance(i, 0) == 0 ? Ack.recv(i, now) : Ack.lost(i));
                }

                recvInfo.sequence = recvSequence;
                recvInfo.history.add(Ack.recv(recvSequence, now));
            } else {
                // 当前收到的这个包的序号，是最后一个收到的包和第一个没有收到的包之间的一个包
                // 寻找该序号在history中的位置，检查是否曾经是lost状态，如果是就改为收到,否则就是收到第二次了
                int i = 0;
                // A sequence not found in history falls through and still counts as pending.
                while (i < recvInfo.history.size()) {
                    if (config.Distance(recvInfo.history.get(i).sequence, recvSequence) == 0) {
                        if (!recvInfo.history.get(i).received) {
                            recvInfo.history.get(i).received = true; // lost -> recv
                            recvInfo.history.get(i).time = now;      // record last recv time
                            break;
                        } else {
                            return null;
                        }
                    }
                    ++ i;
                }

                // 没能，也不能在这里复制历史记录，因为这里收到的可能不是连续的
                // 如果历史记录需要在这里更新，是不是也需要回滚，这里就不做了，就依靠上面的超时机制自动重发就好了
            }

            if (recvSequence != 0) {
                recvInfo.pendingAcks++;
            }
        } else {
            ++ UdpSocket.recvAckCount;
        }

        pos += readAcks(buffer, pos, recvSequence);

        return new UdpStreamHeader(recvSequence, pos);
    }
	
	/**
	 * Returns the bytes consumed: PING_BYTES, sequenceBytes, ACKWINDOW_BYTES and ceil(bits / 8),
	 * which is 2+2+2+2 = 8 for sequenceBytes 2 and 10 bits. sendTime ends as the newest send time
	 * among the blocks acked here and feeds updatePing.
	 */
	private int readAcks(byte[] buffer, int pos, long recvSequence) {
		int i;
		int bak = pos;

		// 因为这个ping是另一个端的接收时间，没有必要除以1000
        long packetAckTime = BlitUtils.readU32(buffer, pos, config.PING_BYTES);
        pos += config.PING_BYTES;

        long sequenceBase = BlitUtils.readU32(buffer, pos, config.sequenceBytes);
        pos += config.sequenceBytes;

        long sequenceBits = BlitUtils.readU32(buffer, pos, config.ACKWINDOW_BYTES);
        pos += config.ACKWINDOW_BYTES;

        long sendTime = 0;

        // 收到了这次第一个没有收到的包的序号，那么之前发送的包肯定都确认了
        while (!sendInfo.window.isEmpty() && config.Distance(sendInfo.window.get(0).block.getSequence(), sequenceBase) <= 0) {
            // Cumulative part: each window entry up to sequenceBase is delivered, in window order.
            UdpPipeHandle handle = sendInfo.window.remove(0);
            if (sendTime < handle.time) {
                sendTime = handle.time;
            }
            connection.delivered(this, handle.block, handle.time); // handle ack
        }

        long now = System.currentTimeMillis();

        i = 0;

        // 检查剩余未确认的包，看是不是有丢包的情况发生
        // 最大循环次数为收到的针对之前包的ack数量(必须小于当前未确认的包数量才不会导致遍历之后还有fly的包，否则会造成内存被一直占用)
        while (i < sendInfo.window.size() && i <= sequenceBits) {
            UdpPipeHandle handle = sendInfo.window.get(i);

            // 之后未确认的包全部都在sequenceBase + sequenceBits的范围之后，所有检查结束
            if (this.sendInfo.window.isEmpty() || config.Distance(handle.block.getSequence(), sequenceBase) > sequenceBits) break;

            // seqId肯定是大于ackBaseSequence的，我们已经通过前面清除前端的操作保证了剩余未确认的包的序号一定大于ackBaseSequence的
            int ackSequenceDistance = config.Distance(handle.block.getSequence(), sequenceBase + 1);
            int bo = pos + ackSequenceDistance / 8;
            int bit = 1 << (ackSequenceDistance % 8);
            boolean flag = (buffer[bo] & bit) == bit;
            if (flag)
            {
                if (sendTime < handle.time) {
                    sendTime = handle.time;
                }
                connection.delivered(this, handle.block, handle.time); // handle ack

                // 如果不在前面抽出去，通讯量大了之后这里就会堵塞，毕竟前面是正常情况，一般都会执行
                // An acked block leaves the window wherever it stands, so it is neither delivered
                // again nor taken for lost later; i then points at the next handle.
                sendInfo.window.remove(i);
            } else {
                // do not call multiple times
                // 收到这个通道的另一端的包没有收到的话，说明这个包可能已经丢失了
                if (!handle.block.isLosted())
                {
                    // 这种方式也只适合命令通道，流通道就不适合这种方式
                    // 而且这样也不是很灵活，不过对于命令通道来说还是够用了
                    long timeoutHalf = ((long)(networkRtt * 1500) + config.timeout) / 2;
                    // A clear bit marks the block lost only once half the resend timeout has
                    // passed since it was sent, 137 ms with the 275 ms example above.
                    if (handle.block.getSendTime() + timeoutHalf < now) {
                        connection.lost(this, handle.block); // handle lost
                    }
                }

                ++ i;
            }
        }

        if (config.updatePing && sendTime > 0) {
            updatePing(now, sendTime, packetAckTime);
        }

        // Skips the whole bitmap even when the scan stopped early.
        int seqBitsByte = (int)(sequenceBits / 8);
        // 如果不是整数，那么就是多一个字节
        if (sequenceBits % 8 != 0) ++ seqBitsByte;
        pos += seqBitsByte;
		
		return pos - bak;
	}
	
	/**
	 * Each average keeps 90% of the old value and takes 10% of the new sample, in seconds. If a
	 * packet is sent at 1000 ms and its ack is read at 1120 ms with the peer holding it 40 ms, the
	 * samples are 0.12 s and 0.08 s, so a networkRtt of 0.05 becomes 0.045 + 0.008 = 0.053.
	 * Clamping ackTime to aliased keeps the network sample non-negative.
	 */
	public void updatePing(long recvTime, long sendTime, long ackTime) {
        // 游戏帧速率 = 0.9 * 以前的游戏帧速率 + 0.1 * 新的游戏帧速率 （游戏帧速率可以理解为每个包发送到收到应答的间隔）
        long aliased = (recvTime - sendTime);
        this.aliasedRtt = this.aliasedRtt * 0.9f + (aliased / 1000.0f) * 0.1f;

        // 网络速率 = 0.9 * 以前的网络速率 + 0.1 * 新的网络速率 （网络速率可以理解为一个包从发送到收到应答包的用时，和发送的包的大小应该挂钩，这里就取一个平均值了）
        long network = aliased - UdpMath.clamp(ackTime, 0, aliased);
        this.networkRtt  = this.networkRtt * 0.9f + (network / 1000.0f) * 0.1f;
	}

    public byte getId() { return config.pipeId; }
	public UdpPipeConfig getConfig() { return config; }
}
