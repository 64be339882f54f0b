// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.universe;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;

/** The online players. */
public class Universe {

    private static final Universe INSTANCE = new Universe();

    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public Collection<PlayerRef> getPlayers() {
        return players.values();
    }

    /** A player connects: the setup event runs on the calling thread; unless cancelled the player is online. */
    public PlayerSetupConnectEvent connect(PlayerRef player) {
        PlayerSetupConnectEvent event = new PlayerSetupConnectEvent(player.getUsername(), player.getUuid(), player.getPacketHandler());
        HytaleServer.get().getEventBus().dispatchFor(PlayerSetupConnectEvent.class).dispatch(event);
        if (!event.isCancelled()) {
            players.put(player.getUuid(), player);
        }
        return event;
    }

    public void disconnect(String username) {
        players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username)).findFirst().ifPresent(player -> {
            players.remove(player.getUuid());
            HytaleServer.get().getEventBus().dispatchFor(PlayerDisconnectEvent.class).dispatch(new PlayerDisconnectEvent(player));
        });
    }
}
