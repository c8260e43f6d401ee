/*
 * Process-wide defaults for the UDP layer, kept in static fields: window, datagram size, ping
 * estimates, timeouts and connection limits. Every field except debugCoefficient can be changed at
 * runtime.
 */
package com.jalrevex.corgi.core.net.udp.udpkit;

public class UdpConfig
{
    public static final int debugCoefficient = 1;
    public static int streamWindow = 512;
    public static int StreamDatagramSize = 1400;
    public static float defaultNetworkPing = 0.01f;
    public static float defaultAliasedPing = 0.1f;
    public static long connectRequestAttempts = 3L;
    public static long connectionTimeout = 10000L;
    public static long requestTimeout = 1000L;
    public static long pingTimeout = 1000L;
    public static int connectionLimit = -1;
    public static boolean allowIncommingConnections = true;
    public static boolean autoAcceptIncommingConnections = true;
}
