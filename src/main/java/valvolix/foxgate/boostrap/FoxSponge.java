/*
 * Bootstraps the plugin on Sponge. The Guice-injected constructor marks the platform as Sponge and
 * fills the shared static state in SharedFunctions and DownloadLibraries: logger, version strings,
 * data folder and class loader. It must therefore finish before any other plugin code reads those
 * fields. When the engine starts, activation runs off the event thread through FoxGateAPI.enable,
 * and any failure there is logged and followed by an unload. When the engine stops, the API is
 * unloaded again.
 */
package valvolix.foxgate.boostrap;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.lang.reflect.InaccessibleObjectException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.spongepowered.api.Game;
import org.spongepowered.api.Platform;
import org.spongepowered.api.Server;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

import valvolix.foxgate.proxy.sponge.LoggerWrapper;
import valvolix.foxgate.utils.DownloadLibraries;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.PlatformType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Main plugin entry point for the Sponge environment.
 * Manages lifecycle events and initializes the Sponge API integration.
 */
@Plugin(value = "foxgate")
public class FoxSponge {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    /**
     * Holds the Log4j logger that Sponge injects, wrapped so the rest of the code can use the
     * java.util.logging Logger type; it is also published as SharedFunctions.logger.
     */
    private Logger logger = null;
    /**
     * The container and the Game are kept so they can be passed to FoxGateAPI.enable when the
     * engine starts.
     */
    private PluginContainer plugin;
    private Game game;

    // ====================================================================================
    // ================================= LOAD COMPONENT ===================================
    // ====================================================================================

    /**
     * Constructs the FoxSponge bootstrap instance, capturing platform dependencies.
     *
     * @param injector The Google Guice Injector provided by the Sponge engine.
     */
    @Inject
    public FoxSponge(Injector injector) {
        // Set before anything else here, so any code that branches on PlatformType already sees
        // Sponge.
        PlatformType.setPlatform(PlatformType.T.SPONGE);
        logger = new LoggerWrapper(injector.getInstance(org.apache.logging.log4j.Logger.class));

        game = injector.getInstance(Game.class);
        plugin = injector.getInstance(PluginContainer.class);

        SharedFunctions.logger = logger;
        ArtifactVersion version = plugin.metadata().version();
        // Builds "major.minor.incremental" from the plugin metadata and leaves out any qualifier;
        // for example, parts 2, 1 and 0 give "2.1.0".
        SharedFunctions.ver = (version.getMajorVersion() + "." + version.getMinorVersion() + "." + version.getIncrementalVersion()).replace("-pv", "");
        // Records the version of the Sponge implementation container, which is separate from the
        // plugin's own version above.
        SharedFunctions.plat_ver = game.platform().container(Platform.Component.IMPLEMENTATION).metadata().version().toString();

        // The data folder is the FoxGate directory inside the absolute game directory.
        SharedFunctions.path = game.gameDirectory().toAbsolutePath().resolve("FoxGate");
        DownloadLibraries.classLoader = getClass().getClassLoader();
    }

    /**
     * Handles the server starting event.
     * Runs the plugin activation process asynchronously via the FoxGateAPI.
     */
    @org.spongepowered.api.event.Listener
    public void onServerStarting(StartingEngineEvent<Server> event) {
        // Runs on CompletableFuture's default async executor, so the starting event is not held
        // while enable blocks in join().
        CompletableFuture.runAsync(() -> {
            SharedFunctions.header();

            try {
                // join() wraps any failure in a CompletionException, which is why the catch below
                // inspects getCause() for the underlying error.
                api.enable(plugin, game, true).join();
            } catch (Throwable ig) {
                // When the JVM's module system refuses access, this branch logs a hint about the
                // --add-opens flag instead of printing a stack trace.
                if (ig.getCause() instanceof InaccessibleObjectException) {
                    SharedFunctions.logger.severe(" ");
                    SharedFunctions.logger.severe("[CORE] Java module access error: use '--add-opens java.base/java.lang=ALL-UNNAMED' in your start script.");
                    SharedFunctions.logger.severe("[CORE] Plugin can't load their dependencies. Disabled.");
                    SharedFunctions.logger.severe("[CORE] USE THIS PLUGIN FROM A TRUST SOURCE!");
                    SharedFunctions.logger.severe(" ");
                } else {
                    ig.printStackTrace();
                }

                // Every failure ends with an unload attempt; an error thrown during unload is
                // swallowed, so the async task simply ends.
                SharedFunctions.logger.severe("[CORE] Plugin disabled for cause of an unexcepted error.");
                try {
                    api.unload();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Handles the server stopping event.
     * Ensures core plugin components are unloaded.
     */
    @org.spongepowered.api.event.Listener
    public void onServerStopping(StoppingEngineEvent<Server> event) {
        // Called directly rather than asynchronously, so unloading finishes before this listener
        // returns.
        api.unload();
    }
}
