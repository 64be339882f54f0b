/*
 * Loads a WaterdogPE-style plugin from its jar. waterdog.yml is parsed and wrapped in a
 * description that names the main class and data folder. The plugin is initialised and enabled
 * directly on a new proxy. Console lines then create players with name-derived UUIDs, drop or
 * grant permissions to online players, or go to the proxy's command dispatch. On stop or end of
 * input, onDisable runs and the JVM exits.
 */
package valvolix.foxgate.examples;

import dev.waterdog.waterdogpe.ProxyServer;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;
import dev.waterdog.waterdogpe.plugin.Plugin;
import dev.waterdog.waterdogpe.plugin.PluginYAML;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays WaterdogPE's part: loads the plugin jar (args[0]) by its waterdog.yml, enables it against the stand-in proxy
 * with the data folder {@code <args[1]>/plugins/FoxGate}, then reads lines: {@code login <name> <ip>}, {@code quit <name>},
 * {@code op <name> <permission>}, {@code stop}, or a console command.
 */
public class WaterdogHost {

    public static void main(String[] args) throws Exception {
        // Sets the log4j root level to INFO so the plugin's info messages are shown.
        Configurator.setRootLevel(Level.INFO);
        URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, WaterdogHost.class.getClassLoader());
        PluginYAML description;
        try (InputStream in = loader.findResource("waterdog.yml").openStream()) {
            // SnakeYAML parses the file into a generic object that PluginYAML then reads.
            description = new PluginYAML(new Yaml().load(in));
        }
        Plugin plugin = (Plugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        ProxyServer proxy = new ProxyServer();
        // The data folder is named after the description's name, under <args[1]>/plugins.
        plugin.init(proxy, description, Path.of(args[1], "plugins", description.getName()).toFile());
        plugin.onEnable();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "" -> { }
                case "login" -> {
                    if (words.length < 3) { System.out.println("Usage: login <name> <ip>"); continue; }
                    UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                    // The UUID is the same name-based one the other hosts use, so every login of
                    // one name maps to one id.
                    PlayerLoginEvent event = proxy.connect(new ProxiedPlayer(words[1], uuid, new InetSocketAddress(words[2], 19132)));
                    System.out.println(event.isCancelled() ? words[1] + " may not join: " + event.getCancelReason() : words[1] + " may join");
                }
                case "quit" -> {
                    ProxiedPlayer player = proxy.getPlayer(words[1]);
                    // An offline name is ignored without a message.
                    if (player != null) proxy.disconnect(player);
                }
                case "op" -> {
                    ProxiedPlayer player = proxy.getPlayer(words[1]);
                    if (player != null) player.addPermission(words[2]);
                    else System.out.println(words[1] + " is not online");
                }
                // The dispatch result is ignored, so an unknown command prints nothing here.
                default -> proxy.dispatchCommand(proxy.getConsoleSender(), line);
            }
        }
        // onDisable is called directly rather than through a plugin manager, then the JVM exits.
        plugin.onDisable();
        System.exit(0);
    }
}
