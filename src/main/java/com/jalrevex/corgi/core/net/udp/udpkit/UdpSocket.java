package com.jalrevex.corgi.core.net.udp.udpkit;

import com.jalrevex.corgi.collections.factory.KodMap;
import com.jalrevex.corgi.collections.factory.KodSet;
import com.jalrevex.corgi.core.net.udp.UdpConnectionHandler;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpChannelMode;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionMode;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpConnectionState;
import com.jalrevex.corgi.core.net.udp.udpkit.UdpEnum.UdpSocketState;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the connections keyed by remote endpoint and drives them from one background loop thread
 * started in the constructor.
 */
public class UdpSocket
{
	private static final Logger logger = LoggerFactory.getLogger(UdpSocket.class);
	public static final boolean LogEnable = false;
	
	/**
	 * Volatile so the loop thread sees close() switch the state and leaves its while loop once
	 * the connections are gone.
	 */
	private volatile UdpSocketState state;
	private Set<InetSocketAddress> pendingConnections = KodSet.createSyncHashSet(InetSocketAddress.class);
	private final UdpPipeConfig streamPipeConfig;
	
	/**
	 * A concurrent map because the loop thread iterates and removes entries while the receive
	 * paths and close() look up, add and clear them.
	 */
	private Map<InetSocketAddress, UdpConnection> connections = new ConcurrentHashMap<InetSocketAddress, UdpConnection>();
	
	/**
	 * Static, so channel ids are shared by every socket in the process.
	 */
	private static Map<Integer, UdpStreamChannel> streamChannels = KodMap.createSyncHashMap(Integer.class, UdpStreamChannel.class);	
	private static volatile int channelIdCounter = 0;
	
	private static volatile long connectionIdCounter = 0;	
	
	private UdpConnectionHandler connectionHandler;	
	
	//==========// Public Counters //==========//
	
	/**
	 * Total number of active connections 
	 * */
	public static volatile AtomicInteger connectionCount = new AtomicInteger();
	
	/**Total number of udp packets successfully read off the wire*/
	public static volatile int recvCount = 0;

	/**Total number of udp ack commands successfully read off the wire*/
	public static volatile int recvAckCount = 0;
	
	/**Total number of udp packets successfully written to the wire*/
	public static volatile int sendCount = 0;
	
	/**Total number of udp ack commands successfully written to the wire*/
	public static volatile int sendAckCount = 0;
	
	/**Total number of udp packets resent to the wire*/
	public static volatile int reSendCount = 0;
	
	/**Total number of ping packets sent*/
	public static volatile int sendCmdPing = 0;		
	
	/**Total number of run loop count*/
	public static volatile int runLoopCount = 0;		
	public UdpSocket (UdpConnectionHandler connectionHandler)
	{		
		this.connectionHandler = connectionHandler;		
		this.state = UdpSocketState.Running;
		
		// Resets the static counter, so connection ids start again at 1 for each new socket.
		connectionIdCounter = 0;
		
		this.streamPipeConfig = new UdpPipeConfig(UdpPipe.PIPE_STREAM,3, true);
		
		// The loop thread starts before the constructor returns and runs until close().
		new Thread(new NetworkLoop(this)).start();
	}
	
	/** Used to create a new stream channel used to send and receive data from
	 * */
	public static synchronized int streamChannelCreate(String name, UdpChannelMode mode, int priority)
	{
		// Returns 0 on failure; 0 is never a real id, since ids start at 1 and writeData refuses
		// channel 0.
		if (name == null || priority <= 0){
			logger.error("streamChannelCreate found name {} null or priority {} <=0", name, priority);
			return 0;
		}

		UdpStreamChannel c = new UdpStreamChannel();
		c.mode = mode;
		c.priority = priority;
		c.id = ++channelIdCounter;
		c.name = name;
			
		if (streamChannels.containsKey(c.id))
		{
			logger.error("Duplicate channel id {}, not creating channel {}", c.id, c.name);	
			return 0;
		}
		
		streamChannels.put(c.id, c);
		logger.debug("channel {} {} created", c.id, c.name);	
		return c.id;
	}
	
	/** Closes the Socket and disconnects all active connections*/
	public void close()
	{
        // Only the first close() from Running does the work; later calls find the state already
        // Shutdown and do nothing.
        if (this.changeState(UdpSocketState.Running, UdpSocketState.Shutdown) == true)
        {
            for (UdpConnection cn : this.connections.values())
            {
                // Each peer is sent DISCONNECTED and marked Destroy; the loop's last passes
                // report and remove them.
                cn.sendCommand(UdpConnection.COMMAND_DISCONNECTED);
                cn.changeState(UdpConnectionState.Destroy);
            }
        	this.pendingConnections.clear();
        }
	}

	public UdpStreamChannel findChannel(int id)
	{
		return streamChannels.get(id);
	}	
	
	/** Sends data from a byte array to a connected system based on id. Size is in bytes.*/
	public byte[] writeData(InetSocketAddress endpoint, byte[] data, int channelId)
	{	
		UdpConnection cn = this.connections.get(endpoint);
		if (cn == null)
		{
			logger.debug("writeData can't find endpoint {} connection", endpoint);
			return null;
		}
		
		// Channel id 0 is the failure value from streamChannelCreate, so it is refused before the
		// lookup.
		if (channelId == 0)
		{
			return null;
		}
		
		UdpStreamChannel ch = streamChannels.get(channelId);
		if (ch == null)
		{
			return null;
		}	
		// Data is handed to the connection; the method returns null on every path.
		cn.streamBytes(ch, data);
		return null;
	}	
	
	/** Sends a command packet with optional payload to an endpoint over the given channel.*/
	public void sendCommand(InetSocketAddress endpoint, byte cmd, byte[] data, Channel ch)
	{			
		int length = 0;
		if (data != null){
			length= data.length;
		}
		// Packet layout: byte 0 is always PIPE_COMMAND, byte 1 the command, then the payload. For
		// example, a 3-byte payload gives a 5-byte packet.
		byte[] buffer = new byte[length + 2];
		buffer[0] = UdpPipe.PIPE_COMMAND;
		buffer[1] = cmd;
		if (data != null){
			System.arraycopy(data, 0, buffer, 2, data.length);
		}
		// Nothing is written once the socket has left Running.
		if (this.state != UdpSocketState.Running){
			return;
		}
		
		ByteBuf outBuf = ch.alloc().buffer(length + 2);
		outBuf.writeBytes(buffer, 0, length + 2);
		DatagramPacket packet = new DatagramPacket(outBuf, endpoint);
		ch.writeAndFlush(packet);
	}	
	
	/**
	 * Returns true when another connection may be taken. That is always the case when
	 * connectionLimit is negative, and otherwise holds while connected plus pending endpoints stay
	 * below limitCount. For example, 3 connected and 1 pending against a limit of 5 gives 4 < 5,
	 * so true.
	 */
	private boolean isBelowConnectionLimit(int limitCount)
	{
		if (UdpConfig.connectionLimit < 0){
			return true;
		}
		if (this.connections.size() + pendingConnections.size() < limitCount){
			return true;
		}	
		return false;
	}	
	
	/** Internal method used to receive stream bytes*/
	public void recvStream(InetSocketAddress endpoint, byte[] inBuffer, ChannelHandlerContext ctx)
	{
		UdpConnection cn = this.connections.get(endpoint);
		if (cn != null)
		{
			cn.onNetDataReceived(inBuffer, inBuffer.length, ctx);
		}
	}
	
	/** Internal method called when udp socket enters state of new data*/
	public void recvCommand(Channel ch, InetSocketAddress endpoint, byte[] inBuffer)
	{
		UdpConnection cn = this.connections.get(endpoint);
		if (cn != null)
		{
			cn.onCommandReceived(inBuffer, inBuffer.length);
		}
		else {
			// received command from an unconnected endpoint.
			recvConnectionCommand_Unconnected(endpoint, inBuffer, ch);
		}
	}	
	
	private void recvConnectionCommand_Unconnected(InetSocketAddress endpoint, byte[] buffer, Channel ch)
	{
		// At least 2 bytes are needed because the command code sits at byte 1.
		if (buffer == null || buffer.length < 2)
		{
			logger.debug("recvConnectionCommand_Unconnected ignored short packet from {}", endpoint);
			return;
		}
		// CONNECT starts a connection; any other command from an unknown endpoint is dropped.
		if (buffer[1] == UdpConnection.COMMAND_CONNECT)
		{
			byte[] connectToken = BlitUtils.readToken(buffer, buffer.length, 2);
			
			//Refuse when incoming connections are disabled or the limit is reached
			if (UdpConfig.allowIncommingConnections == false || isBelowConnectionLimit(UdpConfig.connectionLimit) == false)
            {			
				this.sendCommand(endpoint, UdpConnection.COMMAND_REFUSED, null, ch);
            }
            else
            {
				if (UdpConfig.autoAcceptIncommingConnections == true)
                {				
					this.acceptConnection(endpoint, null, null, connectToken, ch);
                }
				else{
					// Only the endpoint is recorded, not the token; pending endpoints count toward
					// the limit.
					this.addPendingConnection(endpoint, connectToken);
				}
            }			
		}
	}
	
	/**Creates a connection to a remote endpoint.*/
	public UdpConnection createConnection(InetSocketAddress endpoint, Channel channel, UdpConnectionMode mode)
	{
		return createConnection(endpoint, mode, channel, null);
	}
	
	private UdpConnection createConnection(InetSocketAddress endpoint, UdpConnectionMode mode, Channel channel, byte[] connectToken)
	{
		// A repeat request returns the existing connection without calling connectionActive or
		// raising connectionCount again.
		if (this.connections.containsKey(endpoint) == true)
        {
            logger.warn("connection for {} already exists", endpoint);
            return this.connections.get(endpoint);
        }
        UdpConnection cn = new UdpConnection(this, streamPipeConfig, mode,  endpoint, connectToken, channel);

        this.connections.put(endpoint, cn);
        connectionCount.addAndGet(1);
        if (this.connectionHandler != null)
        	connectionHandler.connectionActive(cn);
        return cn;		
	}
	
	private void acceptConnection(InetSocketAddress endpoint, Object userToken, byte[] acceptToken, byte[] connectToken, Channel ch)
	{
		// When the endpoint already has a connection, that connection is reused and given a new id
		// and tokens.
		UdpConnection cn = createConnection(endpoint, UdpConnectionMode.Server, ch, connectToken);
		cn.userToken = userToken;
		cn.acceptToken = acceptToken;
		cn.connectionId = ++connectionIdCounter;
		
		// The 4 id bytes go in front of any accept token. For example, a 6-byte accept token gives
		// a 10-byte prefixed token.
		byte[] connectionId = BlitUtils.getBytesFromUInt(cn.connectionId);
		if (cn.acceptToken == null)
            cn.acceptTokenWithPrefix = connectionId;
        else
        {
            cn.acceptTokenWithPrefix = new byte[cn.acceptToken.length + 4];
            //Prefix the accept token with the connection id
            System.arraycopy(connectionId, 0, cn.acceptTokenWithPrefix, 0, 4);
            System.arraycopy(cn.acceptToken, 0, cn.acceptTokenWithPrefix, 4, cn.acceptToken.length);
        }
        cn.changeState(UdpConnectionState.Connected);
	}
	
	private void addPendingConnection(InetSocketAddress endpoint, byte[] connectToken)
	{
		pendingConnections.add(endpoint);
	}
	
	public void networkLoop()
	{
		// After close() the loop runs on until the connections it marked Destroy are reported.
		while (this.state == UdpSocketState.Running || !this.connections.isEmpty())
        {			
			try
			{
	            Iterator<Map.Entry<InetSocketAddress, UdpConnection>> iter = connections.entrySet().iterator();  
	            while(iter.hasNext()){  
	                Map.Entry<InetSocketAddress, UdpConnection> pairs = iter.next();  
	                UdpConnection cn = pairs.getValue();
		            // Live connections are stepped each pass. Destroy ones are reported to the
		            // handler, removed through the iterator and counted down once.
		            switch (cn.getState()){
					case Connecting:
					case Connected:
					case Disconnected:
						cn.networkLoop();
						break;
					case Destroy:
						if (this.connectionHandler != null)
							this.connectionHandler.connectionInActive(cn);
						iter.remove();
						connectionCount.decrementAndGet();
	                    break;     
					default:
						break;
		            }
	            }  
                // A 5 ms pause between passes, so each connection is stepped at most about 200
                // times a second.
                Thread.sleep(5); //milliseconds
            }
            catch (Exception ex)
            {
            	// An exception ends only the current pass; the loop goes on.
            	logger.error("networkLoop catch {} cause by {}", ex, ex.getCause());
            	logger.error("networkLoop exception", ex);
            }
        }		
	}
	
	/**
	 * Moves to `to` only from `from` and reports whether the state changed.
	 */
	private boolean changeState (UdpSocketState from, UdpSocketState to)
    {
        if (this.state == from)
        {
            this.state = to;
            return true;
        }
        return false;
    }
	
	
}
