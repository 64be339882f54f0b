/*
 * Hosts a Velocity-style plugin. velocity-plugin.json supplies the id, main class and version.
 * Guice builds the main class with the proxy, a data path and a description bound in. The plugin
 * is registered as an event listener, and initialisation and shutdown are fired as events whose
 * completion is awaited. In between, console lines are routed to connections, permission grants
 * and the asynchronous command manager until stop or end of input.
 */
package valvolix.foxgate.examples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import net.kyori.adventure.text.flattener.ComponentFlattener;

/**
 * Plays Velocity's part: loads the plugin jar (args[0]) by its velocity-plugin.json, builds the main class with Guice
 * (proxy, logger, data folder {@code <args[1]>/plugins/<id>}, description), registers it and fires the proxy
 * initialisation, then reads lines: {@code login <name> <ip>}, {@code quit <name>}, {@code op <name> <permission>},
 * {@code stop}, or a console command.
 */
public class VelocityHost {

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, VelocityHost.class.getClassLoader());
        JsonObject description;
        try (Reader in = new InputStreamReader(loader.findResource("velocity-plugin.json").openStream(), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(in).getAsJsonObject();
        }
        ProxyServer proxy = new ProxyServer();
        // The folder is named by the JSON id, so id foxgate gives <args[1]>/plugins/foxgate.
        Path data = Path.of(args[1], "plugins", description.get("id").getAsString());
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Path.class).toInstance(data);
            // A lambda works only because PluginDescription has a single abstract method here, and
            // it supplies the version string from the JSON.
            binder.bind(PluginDescription.class).toInstance(() -> Optional.of(description.get("version").getAsString()));
        }).getInstance(loader.loadClass(description.get("main").getAsString()));
        // The plugin object is both the owner and the listener, so its own annotated handlers
        // receive fired events.
        proxy.getEventManager().register(plugin, plugin);
        // join blocks until the initialise handlers finish, so the console loop never starts
        // before initialisation.
        proxy.getEventManager().fire(new ProxyInitializeEvent()).join();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "" -> { }
                case "login" -> {
                    if (words.length < 3) { System.out.println("Usage: login <name> <ip>"); continue; }
                    // The port is fixed and only the typed IP varies; a refused login carries its
                    // reason as a component.
                    PreLoginEvent.PreLoginComponentResult result = proxy.connect(new Player(words[1], new InetSocketAddress(words[2], 25565))).getResult();
                    StringBuilder reason = new StringBuilder();
                    // Flattening appends each text part in order; with no reason the builder stays
                    // empty, leaving nothing after the colon.
                    result.getReasonComponent().ifPresent(component -> ComponentFlattener.basic().flatten(component, reason::append));
                    System.out.println(result.isAllowed() ? words[1] + " may join" : words[1] + " may not join: " + reason);
                }
                // An offline name is ignored silently.
                case "quit" -> proxy.getPlayer(words[1]).ifPresent(proxy::disconnect);
                case "op" -> {
                    Optional<Player> player = proxy.getPlayer(words[1]);
                    player.ifPresent(p -> p.addPermission(words[2]));
                    // Checked separately because ifPresent gives no hook for the empty case.
                    if (player.isEmpty()) System.out.println(words[1] + " is not online");
                }
                default -> {
                    // join waits for the asynchronous command; a false result is reported as
                    // unknown.
                    if (!proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), line).join()) System.out.println("Unknown command.");
                }
            }
        }
        // Awaited so shutdown handlers finish before System.exit ends the JVM.
        proxy.getEventManager().fire(new ProxyShutdownEvent()).join();
        System.exit(0);
    }
}
