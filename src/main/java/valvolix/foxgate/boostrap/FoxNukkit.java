package valvolix.foxgate.boostrap;

import cn.nukkit.plugin.PluginBase;

import valvolix.foxgate.proxy.nukkit.LoggerWrapper;
import valvolix.foxgate.utils.DownloadLibraries;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.PlatformType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Main plugin entry point for the Nukkit/PowerNukkitX environment.
 * Manages lifecycle events and initializes the Nukkit API integration.
 */
public class FoxNukkit extends PluginBase {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;

    // ====================================================================================
    // ================================= LOAD COMPONENT ===================================
    // ====================================================================================

    /**
     * Handles the plugin enabling.
     * Runs the plugin activation process asynchronously via the FoxGateAPI.
     */
    @Override
    public void onEnable() {
        // The platform is set before any shared state and before the asynchronous activation
        // starts.
        PlatformType.setPlatform(PlatformType.T.NUKKIT);

        // Nukkit's logger is wrapped, while the other platforms assign their logger to this field
        // directly.
        SharedFunctions.logger = new LoggerWrapper(getLogger());
        // Every "-pv" is removed from the version: "1.4.2-pv" becomes "1.4.2".
        SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
        SharedFunctions.plat_ver = getServer().getVersion();
        SharedFunctions.path = getDataFolder().toPath();
        DownloadLibraries.classLoader = getClass().getClassLoader();

        // All fields above are assigned before this call, so the activation started on another
        // thread sees them.
        FoxBoot.enable(this, getServer());
    }

    /**
     * Handles the plugin disabling.
     * Ensures core plugin components are unloaded.
     */
    @Override
    public void onDisable() {
        // This also runs if activation is still in progress or has failed, since activation is
        // asynchronous.
        api.unload();
    }
}
