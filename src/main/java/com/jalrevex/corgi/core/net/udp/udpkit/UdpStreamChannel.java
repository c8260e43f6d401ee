package com.jalrevex.corgi.core.net.udp.udpkit;

/**A channel used to Send and Receive data.*/
public class UdpStreamChannel
{
	/**The mode used to send data*/ 
	UdpEnum.UdpChannelMode mode;
	
	/**The id of this channel*/
	int id;
	
	/**The priority this channel has compared to other channels*/
	int priority;
	
	/**The name of this channel*/
	String name;		
}
