// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.event.events.player;

import java.util.UUID;

import com.hypixel.hytale.event.ICancellable;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

/** Fired while a player's connection is set up; cancelling it refuses the player with the reason. */
public class PlayerSetupConnectEvent implements IEvent<Void>, ICancellable {

    private final String username;
    private final UUID uuid;
    private final PacketHandler packetHandler;
    private boolean cancelled = false;
    private Message reason = null;

    public PlayerSetupConnectEvent(String username, UUID uuid, PacketHandler packetHandler) {
        this.username = username;
        this.uuid = uuid;
        this.packetHandler = packetHandler;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Message getReason() {
        return reason;
    }

    public void setReason(Message reason) {
        this.reason = reason;
    }
}
