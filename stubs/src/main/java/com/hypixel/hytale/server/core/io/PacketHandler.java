// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.io.ChannelConnection;

public class PacketHandler {

    private final ChannelConnection channel;

    public PacketHandler(ChannelConnection channel) {
        this.channel = channel;
    }

    public ChannelConnection getChannel() {
        return channel;
    }
}
