package valvolix.foxgate.boostrap;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.logging.Logger;

import valvolix.foxgate.utils.DownloadLibraries;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.PlatformType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Main plugin entry point for the Hytale environment.
 * Manages the plugin lifecycle and initializes the Hytale API integration.
 */
public class FoxHytale extends JavaPlugin {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;

    // ====================================================================================
    // ================================= LOAD COMPONENT ===================================
    // ====================================================================================

    /**
     * Constructs the FoxHytale bootstrap instance.
     *
     * @param init The plugin init data provided by the Hytale server.
     */
    public FoxHytale(JavaPluginInit init) {
        super(init);
    }

    /**
     * Captures the platform dependencies.
     */
    @Override
    public void setup() {
        // Shared state is filled in during setup, which the server runs before start, so the
        // activation in start finds it ready.
        PlatformType.setPlatform(PlatformType.T.HYTALE);
        // This is a java.util.logging logger named "FoxGate" rather than one obtained from the
        // plugin.
        SharedFunctions.logger = Logger.getLogger("FoxGate");
        // Every "-pv" is removed from the version: "1.4.2-pv" becomes "1.4.2".
        SharedFunctions.ver = getManifest().getVersion().replace("-pv", "");
        SharedFunctions.plat_ver = HytaleServer.get().getVersion();
        // The path is made absolute against the working directory at setup time, so it stays the
        // same if that directory changes later.
        SharedFunctions.path = getDataDirectory().toAbsolutePath();
        DownloadLibraries.classLoader = getClass().getClassLoader();
    }

    /**
     * Handles the plugin start.
     * Runs the plugin activation process asynchronously via the FoxGateAPI.
     */
    @Override
    public void start() {
        // start depends on setup having run; the activation is asynchronous, so this returns at
        // once.
        FoxBoot.enable(this, HytaleServer.get());
    }

    /**
     * Handles the plugin shutdown.
     * Ensures core plugin components are unloaded.
     */
    @Override
    public void shutdown() {
        // This also runs if activation is still in progress or has failed, since activation is
        // asynchronous.
        api.unload();
    }
}
