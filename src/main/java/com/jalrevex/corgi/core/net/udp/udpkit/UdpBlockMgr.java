/*
 * Splits outgoing stream operations into numbered blocks that are sent within a window, and
 * reassembles incoming blocks into operations handed to the connection in slot order.
 * queueStreamOp gives each block a sequence number and appends it to a send deque. sendBlock first
 * drops fully acknowledged operations from the head of that deque, then sends blocks that are
 * neither pending nor delivered; onBlockDelivered and onBlockLost update block state as acks
 * arrive. onBlockReceived stores each block in the ring slot its key maps to, and
 * checkRecvBlockList releases complete slots one after another, starting at curIndex.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

import com.jalrevex.corgi.core.net.udp.ULong;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpBlockMgr
{
    private Logger logger = LoggerFactory.getLogger(UdpBlockMgr.class);
    private UdpConnection   connection;
    /**
     * Payload bytes per block: the datagram size less the header and ack bytes, computed in the
     * constructor.
     */
    private int blockSize;
    private int datagramSize;
    private int windowSize;
    /**
     * Cap on datagrams sent per sendBlock call; a window of 512 gives 8.
     */
    private int sendMaxCount;
    private int sequenceBytes;

    /**
     * Ring slot whose operation must complete before any later slot is delivered; it starts at
     * slot 1.
     */
    private int             curIndex = 1;
    /**
     * Last sequence handed out; starting at 0 makes the first block's sequence 1.
     */
    private long            curSendSequence;
    private long            ackHighestSequence;

    /**
     * Last block of the most recently completed incoming operation, read and cleared by
     * getLastestRecvBlock.
     */
    private UdpOpBlock lastestRecvBlock = null;
    /**
     * Ring indexed by key modulo its length; each slot is null or holds the block array of one
     * operation.
     */
    private UdpOpBlock[][]  recvBlockList;
    private ConcurrentLinkedDeque<UdpOpBlock> sendBlockList;
    private byte[] sendBuffer;

    /**
     * Returns the operation in slot curIndex only when all its blocks have arrived, then clears
     * the slot and advances curIndex. Otherwise it returns null, so an operation that completes
     * early waits for earlier slots.
     */
    private UdpStreamOp checkRecvBlockList()
    {
        if ( recvBlockList[curIndex] != null )
        {
            for ( UdpOpBlock block : recvBlockList[curIndex] )
            {
                if ( block == null )
                    return null;
            }

            UdpStreamOp op = recvBlockList[curIndex][0].getOp();
            lastestRecvBlock = recvBlockList[curIndex][op.getBlockCount() - 1];

            recvBlockList[curIndex] = null;
            ++curIndex;
            // Wraps the index: with 768 slots, 767 becomes 0.
            curIndex %= recvBlockList.length;

            return op;
        }

        return null;
    }

    public UdpBlockMgr(UdpConnection connection, UdpPipeConfig streamConfig)
    {
        this.sendBlockList = new ConcurrentLinkedDeque<UdpOpBlock>();
        this.connection = connection;
        this.windowSize = streamConfig.windowSize;
        this.datagramSize = streamConfig.datagramSize;
        this.blockSize = streamConfig.datagramSize - streamConfig.getHeaderSize() - streamConfig.getAckBytes();
        this.sequenceBytes = streamConfig.sequenceBytes;
        this.sendMaxCount = windowSize / 64;
        // The ring is one and a half windows long; a window of 512 gives 768 slots.
        this.recvBlockList = new UdpOpBlock[streamConfig.windowSize + streamConfig.windowSize / 2][];
        this.sendBuffer = new byte[datagramSize * 2];
    }

    public void onBlockReceived(byte[] buffer, int bytes)
    {
        UdpStreamHeader header = connection.getStreamPipe().readHeader(buffer, bytes);

        // Sequence 0 marks a header that carries only acks, so there is no block to store.
        if ( header == null || header.sequence == 0)
        {
            return;
        }

        // After the header come the channel id (4 bytes), key (8), total data length (4), block
        // number (4), then the payload.
        int offset = header.headerSize;
        int channelId = BlitUtils.readI32(buffer, offset);
        offset += 4;
        ULong dataKey = BlitUtils.readU64(buffer, offset);
        offset += 8;
        int dataLen = BlitUtils.readI32(buffer, offset);
        offset += 4;
        long crc = 0;

        if ( dataLen < 0 || dataLen > getMaxDataLength() )
        {
            logger.warn("BlockMgr.onBlockReceived recv key {} datalen {} lenerror", dataKey.toString(), dataLen);
            return;
        }

        int index = dataKey.mod(recvBlockList.length);
        // Ceiling division: with a blockSize of 1000, a dataLen of 2500 gives 3 blocks.
        int blockCount = dataLen / blockSize;
        if ( dataLen % blockSize != 0 )
            ++blockCount;
        UdpStreamOp op = null;
        // An occupied slot holding a different key means the ring has wrapped onto an undelivered
        // operation, which is treated as a connection error.
        if ( recvBlockList[index] != null )
        {
            for ( UdpOpBlock block : recvBlockList[index] )
            {
                if ( block != null )
                {
                    op = block.getOp();
                    if ( !op.key.equals(dataKey) )
                    {
                        connection.connectionError(UdpEnum.UdpConnectionError.SequenceOutOfBounds,
                                String.format("connection recv out of bounds recv now %s first %s",
                                        dataKey.toString(),
                                        op.key.toString()));
                        return;
                    }
                    break;
                }
            }
        }
        // A slot left empty by a rejected first block is filled anew, as a missing one is.
        if ( op == null )
        {
            UdpStreamChannel channel = connection.getReceiveChannel(channelId);
            if (channel == null) {
                logger.warn("BlockMgr.onBlockReceived channel {} can't find in localMap", channelId);
                connection.connectionError(UdpEnum.UdpConnectionError.UnknownStreamChannel,
                        String.format("channel id %d", channelId));
                return;
            }
            op = new UdpStreamOp(blockSize, blockCount, dataKey, crc, new byte[dataLen], channel);
            recvBlockList[index] = new UdpOpBlock[blockCount];
        }

        // Rejects a block whose stated length disagrees with the operation already in the slot.
        if ( op == null || op.data.length != dataLen || recvBlockList[index].length != blockCount )
        {
            logger.warn("BlockMgr.onBlockReceived recv key {} datalen {} blockCount {} mismatch", dataKey.toString(), dataLen, blockCount);
            return;
        }

        int blockNum = BlitUtils.readI32(buffer, offset);
        offset += 4;
        if ( blockNum < 0 || blockNum >= blockCount )
        {
            logger.warn("BlockMgr.onBlockReceived recv key {} datalen {} blockNum {} blockCount {} numerror", dataKey.toString(), dataLen, +blockNum, blockCount);
            return;
        }

        int copyLen = bytes - offset;
        // The payload must fit in the space that remains in the operation's data from this block's
        // offset onward.
        if ( copyLen < 0 || copyLen > op.data.length - blockNum * blockSize )
        {
            logger.warn("BlockMgr.onBlockReceived recv key {} datalen {} blockNum {} bytes {} sizeerror", dataKey.toString(), dataLen, blockNum, bytes);
            return;
        }

        // A duplicate block is ignored, so the first copy received wins.
        if ( recvBlockList[index][blockNum] == null )
        {
            recvBlockList[index][blockNum] = new UdpOpBlock(blockNum, op, header.sequence);
            System.arraycopy(buffer, offset, op.data, blockNum * blockSize, copyLen);
        }

        // Filling one gap can complete several queued slots, so the loop drains them in order.
        UdpStreamOp recvMsg = checkRecvBlockList();
        while (recvMsg != null)
        {
            connection.onStreamReceived(recvMsg);
            recvMsg = checkRecvBlockList();
        }
    }

    public void onBlockDelivered(UdpOpBlock block, long time)
    {
        // Unreliable blocks leave the send list right after their first send, so acks for them are
        // ignored.
        if ( block.getOp().channel.mode == UdpEnum.UdpChannelMode.Unreliable )
            return;

        if ( block.getSequence() > ackHighestSequence )
            ackHighestSequence = block.getSequence();

        block.Deliver(time);
    }

    public void onBlockLost(UdpOpBlock block)
    {
        if ( block.getOp().channel.mode == UdpEnum.UdpChannelMode.Unreliable )
            return;

        block.Lost(System.currentTimeMillis());
    }


    /**
     * Wraps past the largest value to 1, since sequence 0 marks a header that only carries acks.
     */
    private long nextSequence(long seq)
    {
        // Keeps the low 32 bits, adds one, and masks to sequenceBytes bytes. With 2 bytes, 65535
        // becomes 65536, is masked to 0, then is set to 1.
        long s = seq & 0xffffffffL;
        s += 1;
        s &= (1L << sequenceBytes * 8) - 1;
        if ( s == 0 )
            s = 1;
        return s;
    }

    /**
     * An operation's blocks get consecutive sequences and sit next to each other in the deque,
     * which checkSendList relies on.
     */
    public void queueStreamOp(UdpStreamOp op)
    {
        for ( int i = 0; i < op.getBlockCount(); i++ )
        {
            curSendSequence = nextSequence(curSendSequence);
            sendBlockList.add(new UdpOpBlock(i, op, curSendSequence));
        }
    }

    /**
     * While the head block is delivered, polls that operation's blockCount blocks. If all are
     * delivered they stay removed; otherwise they are restored and the scan stops. Returns how
     * many blocks were polled, including any that were restored.
     */
    private int checkSendList()
    {
        int checkCount = 0;
        while (!sendBlockList.isEmpty())
        {
            UdpOpBlock block = sendBlockList.peek();
            if ( block.isDelivered() )
            {
                boolean received = true;
                ArrayList<UdpOpBlock> blockList = new ArrayList<UdpOpBlock>();
                for (int i = 0; i < block.getOp().getBlockCount(); i++)
                {
                    // Counts every polled block, including any that are put back.
                    ++checkCount;
                    UdpOpBlock b = sendBlockList.poll();
                    blockList.add(b);
                    if (!b.isDelivered()) {
                        received = false;
                        break;
                    }
                }

                if (received) {
                    continue;
                } else {
                    // put the polled blocks back in their original order
                    for (int i = blockList.size() - 1; i >= 0; i--) {
                        sendBlockList.addFirst(blockList.get(i));
                    }
                    break;
                }

            } else {
                break;
            }
        }

        return checkCount;
    }

    public void sendBlock(long time) {
        checkSendList();
        if (sendBlockList.isEmpty())
            return;

        // sendMaxCount 一次send的最大条数控制
        int sendCount = 0;
        // Position among the blocks that stay in the deque, tested against windowSize.
        int index = 0;
        for (UdpOpBlock block : sendBlockList)
        {
            if (block == null) {
                logger.warn("sendBlock found index {} block is null, count {}", index, sendBlockList.size());
                ++index;
                continue;
            }

            if (block.isPending()) {
                ++index;
                continue;
            }

            if (block.isDelivered()) {
                ++index;
                continue;
            }

            if (sendCount >= sendMaxCount || index >= windowSize) {
                break;
            }

            // A block previously marked lost is being sent again.
            if ( block.isLosted() )
                UdpSocket.reSendCount++;

            int offset  = connection.getStreamPipe().writeHeader(sendBuffer, block, time);
            // An offset of 0 means no header was written, so sending stops for this call.
            if (offset == 0) {
                logger.warn("streamPipe.writeHeader failed remote {} sequence {} index {} blockListCount {}", connection.getEndPoint(), block.getSequence(), index, sendBlockList.size());
                break;
            }

            // The last block may be shorter: with 2500 bytes and a blockSize of 1000, block 2
            // carries 500.
            int len = Math.min(block.getOp().blockSize,
                    block.getOp().data.length - block.getNumber() * block.getOp().blockSize);

            BlitUtils.packI32(sendBuffer, offset, block.getOp().channel.id);
            offset += 4;
            BlitUtils.packU64(sendBuffer, offset, block.getOp().key);
            offset += 8;
            BlitUtils.packI32(sendBuffer, offset, block.getOp().data.length);
            offset += 4;
            BlitUtils.packI32(sendBuffer, offset, block.getNumber());
            offset += 4;
            BlitUtils.packBytes(sendBuffer, offset, block.getOp().data,
                    block.getNumber() * block.getOp().blockSize, len);
            offset += len;

            logger.trace("socket.send data len {} sequence {} opKey {} to {}", offset, block.getSequence(), block.getOp().key, connection.getEndPoint());
            // A failed send leaves the block not pending, so a later call tries it again.
            if ( !connection.send(connection.getEndPoint(), sendBuffer, offset) )
            {
                logger.warn("socket.send data len {} sequence {} to {} failed", offset, block.getSequence(), connection.getEndPoint());
            }
            else {
                block.Pend(time);
                ++UdpSocket.sendCount;
            }

            ++sendCount;

            // Unreliable blocks are removed after one send attempt, whether or not it succeeded.
            // Because the removal shrinks the list, index is not advanced.
            if ( block.getOp().channel.mode == UdpEnum.UdpChannelMode.Unreliable )
                sendBlockList.remove(block);
            else
                ++index;
        }
    }

    /**
     * The longest message that can be sent: no block more than windowSize places down the send
     * list goes out, and a message leaves that list only once all its blocks are acked.
     */
    public int getMaxDataLength()
    {
        return windowSize * blockSize;
    }

    /**
     * Returns the block and clears it, so each completed operation's last block is reported once;
     * returns null if nothing has completed since the last call.
     */
    public UdpOpBlock getLastestRecvBlock()
    {
        UdpOpBlock b = lastestRecvBlock;
        lastestRecvBlock = null;
        return b;
    }
}
