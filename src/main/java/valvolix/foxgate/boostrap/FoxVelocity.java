package valvolix.foxgate.boostrap;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.logging.Logger;

import valvolix.foxgate.utils.DownloadLibraries;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.PlatformType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Main plugin entry point for the Velocity environment.
 * Manages lifecycle events and initializes the Velocity API integration.
 */
@Plugin(id = "foxgate")
public class FoxVelocity {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final ProxyServer server;

    // ====================================================================================
    // ================================= LOAD COMPONENT ===================================
    // ====================================================================================

    /**
     * Constructs the FoxVelocity bootstrap instance, capturing platform dependencies.
     *
     * @param server      The proxy server.
     * @param logger      The plugin logger injected by the proxy.
     * @param path        The plugin data directory.
     * @param description The plugin description (velocity-plugin.json).
     */
    @Inject
    public FoxVelocity(ProxyServer server, Logger logger, @DataDirectory Path path, PluginDescription description) {
        this.server = server;
        // Everything the shared code reads is set in the constructor, so it is in place before
        // FoxBoot.enable runs on ProxyInitializeEvent.
        PlatformType.setPlatform(PlatformType.T.VELOCITY);

        SharedFunctions.logger = logger;
        // If the description has no version this becomes "", and every "-pv" is removed:
        // "1.2.3-pv" becomes "1.2.3".
        SharedFunctions.ver = description.getVersion().orElse("").replace("-pv", "");
        SharedFunctions.plat_ver = server.getVersion().getVersion();
        SharedFunctions.path = path;
        // Library checks use this plugin's class loader, which can load the relocated libraries
        // from the plugin jar.
        DownloadLibraries.classLoader = getClass().getClassLoader();
    }

    /**
     * Handles the proxy initialization event.
     * Runs the plugin activation process asynchronously via the FoxGateAPI.
     */
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Activation waits for ProxyInitializeEvent instead of running in the constructor, which
        // only records what the proxy injected.
        FoxBoot.enable(this, server);
    }

    /**
     * Handles the proxy shutdown event.
     * Ensures core plugin components are unloaded.
     */
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Core components are unloaded once the proxy stops.
        api.unload();
    }
}
