// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit;

import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;
import cn.nukkit.plugin.PluginManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Server {
    private static Server instance;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    public Server() {
        instance = this;
    }

    public static Server getInstance() {
        return instance;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Map<UUID, Player> getOnlinePlayers() {
        return new HashMap<>(players);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Fixed text, unlike Nukkit, which reports its game version.
     */
    public String getVersion() {
        return "stand-in";
    }

    /** Registers a command under its name and aliases. */
    public void register(Command command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public Command getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A player logs in: the login event runs on the calling thread; unless cancelled the player is online. */
    public PlayerLoginEvent connect(Player player) {
        PlayerLoginEvent event = new PlayerLoginEvent(player, "Plugin reason");
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            players.put(player.getUniqueId(), player);
        }
        return event;
    }

    public void disconnect(Player player) {
        if (players.remove(player.getUniqueId()) != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }
}
