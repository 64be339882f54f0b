/*
 * Hosts a Sponge plugin without a plugin loader. The first entry of META-INF/sponge_plugins.json
 * becomes a plugin container. A Guice injector builds the entrypoint class with that container's
 * logger, a Game and the container itself. Lifecycle events reach the plugin only through post,
 * which calls matching @Listener methods by reflection. After the starting event, the host polls
 * the plugin's API object until it reports ready or a time limit passes, then idles on the console
 * until stop.
 */
package valvolix.foxgate.examples;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.spongepowered.api.Game;
import org.spongepowered.api.Server;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.StandardPluginCandidate;
import org.spongepowered.plugin.builtin.jvm.JVMPluginContainer;
import org.spongepowered.plugin.builtin.jvm.locator.JVMPluginResource;
import org.spongepowered.plugin.builtin.jvm.locator.ResourceType;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;

/**
 * Plays Sponge's part: reads the plugin metadata from the plugin jar (args[0]), lets a Guice injector construct the plugin
 * with its Logger, the Game (game directory args[1]) and its PluginContainer, posts the starting event, and on {@code stop}
 * the stopping event. FoxGate has no login check or commands on Sponge.
 */
public class SpongeHost {

    public static void main(String[] args) throws Exception {
        // Sets the log4j root level to INFO so info messages from the container logger are shown.
        Configurator.setRootLevel(Level.INFO);
        Path jar = Path.of(args[0]);
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, SpongeHost.class.getClassLoader());
        PluginContainer container;
        try (JarFile file = new JarFile(jar.toFile());
             InputStreamReader in = new InputStreamReader(file.getInputStream(file.getEntry("META-INF/sponge_plugins.json")), StandardCharsets.UTF_8)) {
            // Only the first plugin entry is used; an empty list makes next() throw
            // NoSuchElementException.
            PluginMetadata metadata = MetadataParser.read(in).metadata().iterator().next();
            container = new JVMPluginContainer(new StandardPluginCandidate<>(metadata, new JVMPluginResource("java_plain", ResourceType.JAR, jar, file.getManifest())));
        }
        Game game = new Game(Path.of(args[1]));
        // Any constructor or field the plugin injects as Logger, Game or PluginContainer receives
        // exactly these instances.
        Injector injector = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(container.logger());
            binder.bind(Game.class).toInstance(game);
            binder.bind(PluginContainer.class).toInstance(container);
        });
        Object plugin = injector.getInstance(loader.loadClass(container.metadata().entrypoint()));
        post(plugin, new StartingEngineEvent<Server>());

        // Reached by reflection because the host is not compiled against the plugin's classes.
        Class<?> api = loader.loadClass("valvolix.foxgate.utils.FoxGateAPI");
        Object instance = api.getField("INSTANCE").get(null);
        // Waits at most 120 rounds of 500 ms, about 60 seconds, for getIPR to return non-null;
        // after that it continues and prints the ready line regardless.
        for (int i = 0; i < 120 && api.getMethod("getIPR").invoke(instance) == null; i++) {
            Thread.sleep(500);
        }
        System.out.println("FoxGate is up (Sponge has no login check or commands); type stop to stop.");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) System.out.println("FoxGate has no login check or commands on Sponge.");
        }
        post(plugin, new StoppingEngineEvent<Server>());
        System.exit(0);
    }

    /** Calls the plugin's listener methods that take this event. */
    private static void post(Object plugin, Object event) throws Exception {
        // getMethods sees public methods only, inherited ones included, so a non-public listener
        // is never called.
        for (Method method : plugin.getClass().getMethods()) {
            // isInstance also matches listeners declared for a supertype of the event.
            if (method.isAnnotationPresent(Listener.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(plugin, event);
            }
        }
    }
}
