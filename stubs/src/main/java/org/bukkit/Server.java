// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: its plugin manager, scheduler, console, online players and plugin commands.
 */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    /**
     * Fixed here; Bukkit gives the running server's version.
     */
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot, so players who join later are not in it, unlike Bukkit's live view.
        return List.copyOf(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (without the slash) for the sender.
     *
     * @return false when no command has that name or alias, or it has no executor.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Stand-in: registers a plugin command under its name and aliases, as the server does when it loads the plugin.
     */
    public void register(PluginCommand command, List<String> aliases) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : aliases) commands.put(alias.toLowerCase(Locale.ROOT), command);
    }

    /**
     * Stand-in: a player connects. The pre-login event is called on a login thread of its own; when it ends
     * allowed, the player is online.
     *
     * @return the event, holding the login result and kick message.
     */
    public AsyncPlayerPreLoginEvent login(String name, String ip, UUID uuid) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip), uuid);
        Thread thread = new Thread(() -> pluginManager.callEvent(event), "User Authenticator");
        thread.start();
        thread.join();
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED)
            players.put(name.toLowerCase(Locale.ROOT), new Player(name, new InetSocketAddress(event.getAddress(), 0)));
        return event;
    }

    /**
     * Stand-in: an online player disconnects.
     */
    public void quit(String name) {
        Player player = players.remove(name.toLowerCase(Locale.ROOT));
        if (player != null) pluginManager.callEvent(new PlayerQuitEvent(player));
    }
}
