/*
 * Loads a Nukkit-style plugin from its jar and drives it from the console. The nukkit.yml text
 * becomes the description that names the main class and the data folder. Enabling and disabling go
 * through the server's plugin manager. Console lines create and drop connections, grant
 * permissions to online players, or go to the server's command dispatch, until stop or end of
 * input.
 */
package valvolix.foxgate.examples;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginDescription;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Plays Nukkit/PowerNukkitX's part: loads the plugin jar (args[0]) by its nukkit.yml, enables it against the stand-in
 * server with the data folder {@code <args[1]>/plugins/FoxGate}, then reads lines: {@code login <name> <ip>},
 * {@code quit <name>}, {@code op <name> <permission>}, {@code stop}, or a console command.
 */
public class NukkitHost {

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, NukkitHost.class.getClassLoader());
        PluginDescription description;
        try (InputStream in = loader.findResource("nukkit.yml").openStream()) {
            // The whole YAML file is read and handed over as one UTF-8 string.
            description = new PluginDescription(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginBase plugin = (PluginBase) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        Server server = new Server();
        plugin.init(server, description, Path.of(args[1], "plugins", description.getName()).toFile());
        // Enabled through the plugin manager rather than by calling onEnable directly, matching
        // the disablePlugin call at shutdown.
        server.getPluginManager().enablePlugin(plugin);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "" -> { }
                case "login" -> {
                    if (words.length < 3) { System.out.println("Usage: login <name> <ip>"); continue; }
                    // The constructor tries to resolve the typed host; an unresolvable one gives
                    // an unresolved address rather than an error.
                    PlayerLoginEvent event = server.connect(new Player(words[1], new InetSocketAddress(words[2], 19132)));
                    System.out.println(event.isCancelled() ? words[1] + " may not join: " + event.getKickMessage() : words[1] + " may join");
                }
                case "quit" -> {
                    Player player = server.getPlayerExact(words[1]);
                    // A name that is not online is ignored without any message.
                    if (player != null) server.disconnect(player);
                }
                case "op" -> {
                    Player player = server.getPlayerExact(words[1]);
                    if (player != null) player.addPermission(words[2]);
                    else System.out.println(words[1] + " is not online");
                }
                // The dispatch result is ignored, so an unknown command prints nothing here.
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        }
        server.getPluginManager().disablePlugin(plugin);
        System.exit(0);
    }
}
