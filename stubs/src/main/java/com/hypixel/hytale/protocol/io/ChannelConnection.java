// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.protocol.io;

import java.net.SocketAddress;

/** A player's network channel. */
public interface ChannelConnection {

    SocketAddress remoteAddress();
}
