/*
 * Drives a plugin through BungeeCord's own plugin manager instead of loading the jar by hand. The
 * jar is copied into the plugins folder and the proxy is installed as the global instance. The
 * manager then discovers, loads and enables the plugin. After that, each console line is split on
 * whitespace and routed to a login check, a disconnect, a permission grant or the manager's
 * command dispatch, until stop or end of input.
 */
package valvolix.foxgate.examples;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.md_5.bungee.StandInProxy;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Plays BungeeCord's part: puts the plugin jar (args[0]) in {@code <args[1]>/plugins}, where BungeeCord's own
 * PluginManager finds it by its bungee.yml, loads it in its plugin class loader and enables it (data folder
 * {@code <args[1]>/plugins/FoxGate}), then reads lines: {@code login <name> <ip>}, {@code quit <name>},
 * {@code op <name> <permission>}, {@code stop}, or a console command.
 */
public class BungeeHost {

    public static void main(String[] args) throws Exception {
        Path plugins = Files.createDirectories(Path.of(args[1], "plugins"));
        // REPLACE_EXISTING lets a rerun overwrite the copy left by an earlier run instead of
        // failing.
        Files.copy(Path.of(args[0]), plugins.resolve(Path.of(args[0]).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        StandInProxy proxy = new StandInProxy(plugins.toFile());
        // Installed before any plugin is loaded so ProxyServer.getInstance() returns this proxy
        // while plugins load and enable.
        ProxyServer.setInstance(proxy);
        PluginManager manager = proxy.getPluginManager();
        // Scans the folder for jars; loadPlugins and enablePlugins then act on what was found, so
        // the three calls keep this order.
        manager.detectPlugins(plugins.toFile());
        manager.loadPlugins();
        manager.enablePlugins();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "" -> { }
                case "login" -> {
                    if (words.length < 3) { System.out.println("Usage: login <name> <ip>"); continue; }
                    // A name-based UUID, so the same name always yields the same id; every login
                    // of alice gets one UUID.
                    UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                    PreLoginEvent event = proxy.login(words[1], words[2], uuid);
                    // A cancelled event with a null reason still prints the refusal, just with
                    // nothing after the colon.
                    System.out.println(!event.isCancelled() ? words[1] + " may join"
                            : words[1] + " may not join: " + (event.getReason() != null ? event.getReason().toPlainText() : ""));
                }
                case "quit" -> proxy.quit(words[1]);
                case "op" -> {
                    ProxiedPlayer player = proxy.getPlayer(words[1]);
                    if (player != null) player.setPermission(words[2], true);
                    else System.out.println(words[1] + " is not online");
                }
                default -> {
                    if (!manager.dispatchCommand(proxy.getConsole(), line)) System.out.println("Unknown command: " + words[0]);
                }
            }
        }
        // Each loaded plugin gets onDisable; System.exit then ends the JVM even if plugin threads
        // are still running.
        for (Plugin plugin : manager.getPlugins()) plugin.onDisable();
        System.exit(0);
    }
}
