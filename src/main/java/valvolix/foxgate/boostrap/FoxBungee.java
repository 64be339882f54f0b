package valvolix.foxgate.boostrap;

import net.md_5.bungee.api.plugin.Plugin;

import valvolix.foxgate.utils.DownloadLibraries;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.PlatformType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Main plugin entry point for the BungeeCord environment.
 * Manages the plugin lifecycle and initializes the BungeeCord API integration.
 */
public class FoxBungee extends Plugin {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private static final FoxGateAPI api = FoxGateAPI.INSTANCE;

    // ====================================================================================
    // ================================= LOAD COMPONENT ===================================
    // ====================================================================================

    /**
     * Captures the platform details and runs the plugin activation process asynchronously via the FoxGateAPI.
     */
    @Override
    public void onEnable() {
        // The platform is set before any shared state and before the asynchronous activation
        // starts.
        PlatformType.setPlatform(PlatformType.T.BUNGEECORD);

        SharedFunctions.logger = getLogger();
        // Every "-pv" is removed from the version: "1.4.2-pv" becomes "1.4.2".
        SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
        SharedFunctions.plat_ver = getProxy().getVersion();
        SharedFunctions.path = getDataFolder().toPath();
        DownloadLibraries.classLoader = getClass().getClassLoader();

        // All fields above are assigned before this call, so the activation started on another
        // thread sees them.
        FoxBoot.enable(this, getProxy());
    }

    /**
     * Ensures core plugin components are unloaded when the proxy disables the plugin.
     */
    @Override
    public void onDisable() {
        // This also runs if activation is still in progress or has failed, since activation is
        // asynchronous.
        api.unload();
    }
}
