// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Velocity's ProxyServer is an interface the proxy implements; this stub is a plain class, and its
 * connect and disconnect methods have no counterpart in that interface.
 */
public class ProxyServer {
    private final EventManager eventManager = new EventManager();
    private final CommandManager commandManager = new CommandManager();
    private final ConsoleCommandSource console = new ConsoleCommandSource();
    private final Map<String, Player> players = new ConcurrentHashMap<>();

    public EventManager getEventManager() {
        return eventManager;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    public ProxyVersion getVersion() {
        // A fixed version string, not the running proxy's real version.
        return new ProxyVersion("stand-in");
    }

    /** A player connects: the pre-login event is fired and awaited; if it stays allowed the player is online. */
    public PreLoginEvent connect(Player player) {
        PreLoginEvent event = eventManager.fire(new PreLoginEvent(player, player.getUsername(), player.getUniqueId())).join();
        if (event.getResult().isAllowed()) {
            players.put(player.getUsername().toLowerCase(Locale.ROOT), player);
        }
        return event;
    }

    public void disconnect(Player player) {
        if (players.remove(player.getUsername().toLowerCase(Locale.ROOT)) != null) {
            eventManager.fire(new DisconnectEvent(player)).join();
        }
    }
}
