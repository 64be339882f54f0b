// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import dev.waterdog.waterdogpe.command.CommandMap;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.command.ConsoleCommandSender;
import dev.waterdog.waterdogpe.event.EventManager;
import dev.waterdog.waterdogpe.event.defaults.PlayerDisconnectedEvent;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;

public class ProxyServer {

    private final EventManager eventManager = new EventManager();
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();

    public EventManager getEventManager() {
        return eventManager;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Map<UUID, ProxiedPlayer> getPlayers() {
        return players;
    }

    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        return commandMap.handleCommand(sender, line);
    }

    public String getVersion() {
        return "stand-in";
    }

    /** A player logs in: the login event runs on the calling thread; unless cancelled the player is online. */
    public PlayerLoginEvent connect(ProxiedPlayer player) {
        // WaterdogPE's ProxyServer has no connect or disconnect; these two let players join and
        // leave by hand outside a proxy.
        PlayerLoginEvent event = eventManager.callEvent(new PlayerLoginEvent(player));
        if (!event.isCancelled()) {
            players.put(player.getUniqueId(), player);
        }
        return event;
    }

    public void disconnect(ProxiedPlayer player) {
        if (players.remove(player.getUniqueId()) != null) {
            eventManager.callEvent(new PlayerDisconnectedEvent(player));
        }
    }
}
