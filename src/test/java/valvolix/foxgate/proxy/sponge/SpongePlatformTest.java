/*
 * Builds FoxSponge through Guice from the foxgate entry of sponge_plugins.json, then starts it in
 * a temporary game directory and stops it. After the starting event, the test waits until
 * FoxGateAPI exposes its IPRange component. It then checks for the config file and an H2 database
 * file, and checks that SharedFunctions reports the metadata version. The stopping event must
 * leave SharedFunctions.SHUTDOWN set.
 */
package valvolix.foxgate.proxy.sponge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.api.Game;
import org.spongepowered.api.Server;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.StandardPluginCandidate;
import org.spongepowered.plugin.builtin.jvm.JVMPluginContainer;
import org.spongepowered.plugin.builtin.jvm.locator.JVMPluginResource;
import org.spongepowered.plugin.builtin.jvm.locator.ResourceType;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;

import valvolix.foxgate.boostrap.FoxSponge;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.SharedFunctions;

/** FoxGate on Sponge: FoxSponge constructed by a Guice injector from the plugin metadata, started and stopped. */
class SpongePlatformTest {

    @Test
    void startsInTheGameDirectoryAndStops(@TempDir Path gameDirectory) throws Exception {
        PluginMetadata metadata;
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream("/META-INF/sponge_plugins.json"), StandardCharsets.UTF_8)) {
            metadata = MetadataParser.read(in).metadata("foxgate").orElseThrow();
        }
        // The container wraps the parsed metadata, so the plugin sees the same version that the
        // test compares later.
        PluginContainer container = new JVMPluginContainer(new StandardPluginCandidate<>(metadata,
                new JVMPluginResource("java_plain", ResourceType.DIRECTORY, Path.of("."), null)));
        Game game = new Game(gameDirectory);
        // The injector binds only the logger, the game and the container, which are the
        // dependencies FoxSponge can receive.
        FoxSponge plugin = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(container.logger());
            binder.bind(Game.class).toInstance(game);
            binder.bind(PluginContainer.class).toInstance(container);
        }).getInstance(FoxSponge.class);

        plugin.onServerStarting(new StartingEngineEvent<Server>());
        // Unlike the other tests' await, this loop does not assert; a timeout falls through to the
        // file checks, which then fail.
        for (int i = 0; i < 600 && FoxGateAPI.INSTANCE.getIPR() == null; i++) Thread.sleep(100);

        // The plugin's data lives in a FoxGate folder directly under the game directory.
        Path data = gameDirectory.resolve("FoxGate");
        assertTrue(Files.exists(data.resolve("config.yml")));
        try (Stream<Path> h2 = Files.list(data.resolve("databases/h2"))) {
            // .mv.db is the file suffix H2 uses for its database store, so its presence shows that
            // a database was opened.
            assertTrue(h2.anyMatch(p -> p.toString().endsWith(".mv.db")));
        }
        assertEquals(metadata.version().toString(), SharedFunctions.ver);

        plugin.onServerStopping(new StoppingEngineEvent<Server>());
        // onServerStopping must set the shared SHUTDOWN flag before it returns.
        assertTrue(SharedFunctions.SHUTDOWN);
    }
}
