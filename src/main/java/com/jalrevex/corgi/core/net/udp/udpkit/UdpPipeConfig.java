package com.jalrevex.corgi.core.net.udp.udpkit;

public class UdpPipeConfig {
    public final int TYPE_BYTES = 1;     // 每个包的第一个字节确定当前数据包的类型
    public final int PING_BYTES = 2;     // ping所占的字节数
    public final int ACKWINDOW_BYTES = 2;// 确定windowSize的字节数

    byte pipeId;				// pipe id
    int sequenceBytes;			// pipe sequence 所占的字节数
    boolean updatePing;			// 根据当前包的收包发包时间，调整游戏和网络延时
    long timeout; // 超时自动重发时间，命令通道是命令重发间隔，流通道是连接超时时间
    long recvWithoutAckLimit;	// 收了多少包就自动发送ack ping包

    int windowSize;			// 窗口大小，命令包发送接收窗口，流包接收窗口
    int datagramSize;		// 命令包的发送接收最大窗口，流包发送最大窗口（和mtu结合，命令包可能触发Fragment包，Fragment的大小+windowSize大小决定了可以承担的最大的包的尺寸）

    public UdpPipeConfig(int pipeId, int sequenceBytes, boolean updatePing) {
        this.pipeId = (byte)pipeId;
        this.sequenceBytes = sequenceBytes;
        this.updatePing = updatePing;
        this.timeout = UdpConfig.requestTimeout;

        this.windowSize = UdpConfig.streamWindow;
        this.datagramSize = UdpConfig.StreamDatagramSize;
        // A standalone ack goes out once more than windowSize/16 packets arrive unacknowledged.
        this.recvWithoutAckLimit = UdpConfig.streamWindow / 16;
    }

    public int getHeaderSize() {
        // Pipe id, ack time, both sequences and ack count. With sequenceBytes 2 that is 1+2+2+2+2
        // = 9.
        return TYPE_BYTES + PING_BYTES + sequenceBytes + sequenceBytes + ACKWINDOW_BYTES;
    }

    public int getAckBytes() {
        return windowSize / 8;
    }

    /**
     * Signed difference from - to, wrapping at sequenceBytes; for example Distance(10, 7) = 3, and
     * with sequenceBytes 1, Distance(1, 255) = 2. The shift is only non-negative for sequenceBytes
     * up to 4.
     */
    public int Distance(long from, long to) {
        int shift = (4 - sequenceBytes) * 8;
        to <<= shift;
        from <<= shift;
        return (int)(from - to) >> shift;
    }
}
