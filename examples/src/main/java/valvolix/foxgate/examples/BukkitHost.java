package valvolix.foxgate.examples;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plays Bukkit/Paper's part: loads the plugin jar (args[0]) by its plugin.yml, enables it against the stand-in server
 * with the data folder {@code <args[1]>/plugins/FoxGate}, then reads lines: {@code login <name> <ip>},
 * {@code quit <name>}, {@code op <name> <permission>}, {@code as <name> <command...>} (a player runs a command),
 * {@code stop}, or a console command. As on a Bukkit server,
 * the sqlite-jdbc driver is on the class path.
 */
public class BukkitHost {

    public static void main(String[] args) throws Exception {
        // The host's class loader is the parent, so the plugin resolves org.bukkit classes from
        // the host class path and the cast to JavaPlugin below matches the host's own class.
        URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, BukkitHost.class.getClassLoader());
        PluginDescriptionFile description;
        // findResource searches only the jar's URL, not the parent loader, so plugin.yml always
        // comes from the plugin jar.
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        Server server = new Server();
        // This must run before onEnable, which reads the description, server and data folder. The
        // folder is <args[1]>/plugins/<name from plugin.yml>.
        plugin.init(server, description, Path.of(args[1], "plugins", description.getName()).toFile());
        plugin.onEnable();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                // A blank line trims to "" and splits to [""], so it lands here and does nothing.
                case "" -> { }
                case "login" -> {
                    if (words.length < 3) { System.out.println("Usage: login <name> <ip>"); continue; }
                    // This is the offline-mode derivation the other hosts use too, so a given name
                    // always maps to the same UUID.
                    UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                    AsyncPlayerPreLoginEvent event = server.login(words[1], words[2], uuid);
                    System.out.println(event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED
                            ? words[1] + " may join" : words[1] + " may not join: " + event.getKickMessage());
                }
                case "quit" -> server.quit(words[1]);
                case "op" -> {
                    Player player = server.getPlayerExact(words[1]);
                    if (player != null) player.addPermission(words[2]);
                    else System.out.println(words[1] + " is not online");
                }
                case "as" -> {
                    Player player = server.getPlayerExact(words[1]);
                    if (player == null) System.out.println(words[1] + " is not online");
                    else if (!server.dispatchCommand(player, line.trim().split("\\s+", 3)[2])) System.out.println("Unknown command");
                }
                default -> {
                    if (!server.dispatchCommand(server.getConsoleSender(), line)) System.out.println("Unknown command: " + words[0]);
                }
            }
        }
        plugin.onDisable();
        // This ends the process even if threads the plugin started are still running.
        System.exit(0);
    }
}
