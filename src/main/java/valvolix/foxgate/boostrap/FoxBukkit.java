package valvolix.foxgate.boostrap;

import org.bukkit.plugin.java.JavaPlugin;

import valvolix.foxgate.utils.DownloadLibraries;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.PlatformType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Main plugin entry point for the Bukkit, Paper and Folia environment.
 * Manages the plugin lifecycle and initializes the Bukkit API integration.
 */
public class FoxBukkit extends JavaPlugin {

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
        PlatformType.setPlatform(PlatformType.T.BUKKIT);

        SharedFunctions.logger = getLogger();
        // Every "-pv" is removed from the version: "1.4.2-pv" becomes "1.4.2".
        SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
        SharedFunctions.plat_ver = getServer().getBukkitVersion();
        SharedFunctions.path = getDataFolder().toPath();
        DownloadLibraries.classLoader = getClass().getClassLoader();

        // All fields above are assigned before this call, so the activation started on another
        // thread sees them.
        FoxBoot.enable(this, getServer());
    }

    /**
     * Ensures core plugin components are unloaded when the server disables the plugin.
     */
    @Override
    public void onDisable() {
        // This also runs if activation is still in progress or has failed, since activation is
        // asynchronous.
        api.unload();
    }
}
