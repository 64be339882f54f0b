/*
 * Runs a plugin jar through a Hytale-style lifecycle. manifest.json is read from the jar, and its
 * Name, Version and Main keys build the manifest and pick the main class. That class is
 * constructed with an init object carrying the data directory, then setup and start are called.
 * Console lines drive the Universe, permissions module and command manager singletons, and
 * shutdown runs on stop or end of input.
 */
package valvolix.foxgate.examples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Plays the Hytale server's part: loads the plugin jar (args[0]) by its manifest.json, sets it up and starts it against the
 * stand-in server with the data directory {@code <args[1]>/mods/FoxGate}, then reads lines: {@code login <name> <ip>},
 * {@code quit <name>}, {@code op <name> <permission>}, {@code stop}, or a console command.
 */
public class HytaleHost {

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, HytaleHost.class.getClassLoader());
        JsonObject manifest;
        // findResource searches only the jar's own URL, not the parent loader, so a manifest.json
        // elsewhere on the class path is never picked up.
        try (Reader in = new InputStreamReader(loader.findResource("manifest.json").openStream(), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The manifest keys are capitalised; a missing Name, Version or Main makes get return null
        // and the call after it throw.
        PluginManifest pluginManifest = new PluginManifest(manifest.get("Name").getAsString(), manifest.get("Version").getAsString());
        // The main class needs a public constructor taking JavaPluginInit; getConstructor throws
        // NoSuchMethodException otherwise.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(manifest.get("Main").getAsString()).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(pluginManifest, Path.of(args[1], "mods", pluginManifest.getName())));
        // setup runs first because, for FoxHytale, it fills the shared logger, version and path
        // that the activation launched by start reads.
        plugin.setup();
        plugin.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "" -> { }
                case "login" -> {
                    if (words.length < 3) { System.out.println("Usage: login <name> <ip>"); continue; }
                    // The port is fixed and only the typed IP varies; the UUID comes from the
                    // name, so repeated logins of one name map to one player.
                    PlayerSetupConnectEvent event = Universe.get().connect(new PlayerRef(uuid(words[1]), words[1], new InetSocketAddress(words[2], 5520)));
                    System.out.println(event.isCancelled() ? words[1] + " may not join: " + event.getReason() : words[1] + " may join");
                }
                case "quit" -> Universe.get().disconnect(words[1]);
                // Grants by the name-derived UUID with no online check, so a permission can be
                // given before the player logs in.
                case "op" -> PermissionsModule.get().addUserPermission(uuid(words[1]), words[2]);
                // Nothing is printed for an unknown command here; any feedback comes from the
                // command manager itself.
                default -> CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line);
            }
        }
        plugin.shutdown();
        System.exit(0);
    }

    /**
     * The same name-based formula the other hosts inline, so login and op agree on a player's id.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
