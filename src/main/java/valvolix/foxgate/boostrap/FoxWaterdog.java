package valvolix.foxgate.boostrap;

import dev.waterdog.waterdogpe.plugin.Plugin;

import valvolix.foxgate.proxy.sponge.LoggerWrapper;
import valvolix.foxgate.utils.DownloadLibraries;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.PlatformType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Main plugin entry point for the WaterdogPE environment.
 * Manages the plugin lifecycle and initializes the WaterdogPE API integration.
 */
public class FoxWaterdog extends Plugin {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;

    // ====================================================================================
    // ================================= LOAD COMPONENT ===================================
    // ====================================================================================

    /**
     * Handles the plugin enabling.
     * Captures the platform dependencies and runs the plugin activation process asynchronously via the FoxGateAPI.
     */
    @Override
    public void onEnable() {
        // Each shared field is set before FoxBoot.enable at the end of this method, so activation
        // sees this platform's values.
        PlatformType.setPlatform(PlatformType.T.WATERDOGPE);
        // The WaterdogPE logger is wrapped so it can be assigned to SharedFunctions.logger.
        SharedFunctions.logger = new LoggerWrapper(getLogger());
        SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
        SharedFunctions.plat_ver = getProxy().getVersion();
        // The data folder is stored as an absolute path.
        SharedFunctions.path = getDataFolder().toPath().toAbsolutePath();
        DownloadLibraries.classLoader = getClass().getClassLoader();

        // Called last, after every shared field is set.
        FoxBoot.enable(this, getProxy());
    }

    /**
     * Handles the plugin disabling.
     * Ensures core plugin components are unloaded.
     */
    @Override
    public void onDisable() {
        api.unload();
    }
}
