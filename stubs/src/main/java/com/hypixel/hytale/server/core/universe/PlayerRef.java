// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.universe;

import java.net.InetSocketAddress;
import java.util.UUID;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

/** A connected player. */
public class PlayerRef implements CommandSender {

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;

    public PlayerRef(UUID uuid, String username, InetSocketAddress address) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(() -> address);
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    @Override
    public boolean hasPermission(String permission) {
        return PermissionsModule.get().hasPermission(uuid, permission);
    }

    @Override
    public void sendMessage(Message message) {
        // This stub prints the message to standard output instead of sending it to the player's
        // client.
        System.out.println("[to " + username + "] " + message.getRawText());
    }
}
