package valvolix.foxgate.utils;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Base class of the plugin core: holds the global state (logger, configuration,
 * managers, debug switches) and the helpers shared by the modules.
 */
public class SharedFunctions {

    // ====================================================================================
    // ================================= GLOBAL STATE =====================================
    // ====================================================================================

    public static Logger logger = Logger.getLogger("FoxGate");
    /**
     * Set by FilesManager.initializeAndWait; null until then.
     */
    public static FilesManager file = null;
    public static CacheManager cache = null;
    public static WhitelistManager whitelist = null;
    public static DatabaseManager database = null;

    /* Plugin data folder */
    public static Path path = null;

    /* Plugin and platform versions */
    public static String ver = null;
    public static String plat_ver = null;

    /* Debug: DEBUG is toggled by '/foxgate debug', the others narrow it down */
    public static boolean DEBUG = false;
    public static boolean DEBUG_EVENTS = true;
    public static boolean DEBUG_ACTIONS = true;
    public static boolean DEBUG_SERVICES = true;

    /* The plugin is stopping */
    public static volatile boolean SHUTDOWN = false;

    /**
     * Selects which keyword parseTime accepts besides a number.
     */
    public enum TimeParse { DISABLE, PERMANENT }

    // ====================================================================================
    // ==================================== HELPERS =======================================
    // ====================================================================================

    /**
     * Prints the start banner.
     */
    public static void header() {
        logger.info(" ");
        logger.info("  FoxGate v" + ver + " - AntiVPN");
        logger.info("  Running on " + PlatformType.getPlatform() + " (" + plat_ver + ")");
        logger.info(" ");
    }

    /**
     * Parses a time (in hours) from the configuration.
     *
     * @param value The configured value.
     * @param def   Returned when the value isn't valid.
     * @param mode  The keyword accepted besides a number: 'permanent' or 'DISABLE'.
     * @return The hours as is, "permanent", "disabled" or {@code def}.
     */
    public static String parseTime(String value, String def, TimeParse mode) {
        // Keywords ignore case but come back lowercase. A number comes back as written: '007'
        // stays '007', while '-1', '1.5' or ' 2' give def.
        if (value == null) return def;
        if (mode == TimeParse.PERMANENT && value.equalsIgnoreCase("permanent")) return "permanent";
        if (mode == TimeParse.DISABLE && (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("disabled"))) return "disabled";
        try {
            return Integer.parseInt(value) >= 0 ? value : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns the host of an URL (for logs), or the text itself if it has none.
     */
    public static String getDomain(String url) {
        try {
            // URI.create throws on malformed text, and a text without a scheme such as
            // 'example.org/x' has no host. Both cases, and a null url, return the text unchanged.
            String host = URI.create(url).getHost();
            return host != null ? host : url;
        } catch (Throwable e) {
            return url;
        }
    }

    /**
     * Copies the resources under {@code resDir} (e.g. "services/") from the plugin jar,
     * or the classes folder when run from a directory, into {@code target}.
     */
    public static void copyDirectoryFromJar(String resDir, Path target) {
        try {
            Path src = Path.of(SharedFunctions.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A null resource in try-with-resources is skipped at close, so a classes folder opens
            // no file system.
            try (FileSystem jar = Files.isDirectory(src) ? null : FileSystems.newFileSystem(src)) {
                Path root = (jar == null ? src : jar.getPath("/")).resolve(resDir);
                // A missing resource folder copies nothing and logs nothing.
                if (!Files.isDirectory(root)) return;
                try (Stream<Path> files = Files.walk(root)) {
                    // Files.walk lists a folder before its contents, so each folder exists before
                    // files are copied into it. Existing files are replaced.
                    for (Path p : (Iterable<Path>) files::iterator) {
                        // Resolved by string because the jar's paths belong to another file
                        // system. The root itself maps to target.
                        Path t = target.resolve(root.relativize(p).toString());
                        if (Files.isDirectory(p)) Files.createDirectories(t);
                        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (Throwable e) {
            logger.warning("[CORE] Could not copy '" + resDir + "' from the plugin: " + e.getMessage());
        }
    }

    /**
     * Checks for a newer version of the plugin.
     *
     * @param automatically True when called by the hourly task.
     */
    public static void checkForUpdates(boolean automatically) {
        // Only calls with automatically false honour updates.enable; automatic calls always check.
        if (!automatically && !file.getConfig().getConfiguration().getUpdater().getEnable()) return;

        // Runs asynchronously: this method returns at once, and the result is only logged.
        FoxPlayer.client.sendAsync(AutoUpdater.request("version").build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() != 200) {
                        logger.warning("[UPDATER] Could not check for updates (status " + response.statusCode() + ").");
                        return;
                    }
                    String latest = response.body().trim();
                    // 'Up to date' is logged only for non-automatic checks, so the hourly task
                    // stays silent unless there is an update.
                    if (AutoUpdater.isNewer(latest, ver))
                        logger.info("[UPDATER] A new version of FoxGate is available: v" + latest + " (running v" + ver + "). Use '/foxgate update plugin'.");
                    else if (!automatically)
                        logger.info("[UPDATER] FoxGate is up to date (v" + ver + ").");
                })
                .exceptionally(e -> {
                    // Also reached when the handler above throws.
                    logger.warning("[UPDATER] Could not check for updates: the backend can't be reached.");
                    return null;
                });
    }
}
