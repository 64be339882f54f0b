package valvolix.foxgate.proxy.bukkit;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on Folia's global region scheduler when the server is Folia, on the Bukkit scheduler otherwise.
 * <p>
 * The Folia API is called reflectively, so the plugin also loads on servers without it.
 */
public final class FoliaAPI {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private static final boolean FOLIA = isFolia();

    /**
     * Static methods only; never instantiated.
     */
    private FoliaAPI() {
    }

    // ====================================================================================
    // ================================= TASK FUNCTIONS ===================================
    // ====================================================================================

    /**
     * Runs a task on the global region thread (Folia) or the main thread (Bukkit).
     *
     * @param plugin The plugin owning the task.
     * @param task   The task; it receives the scheduled task handle.
     */
    public static void runTask(JavaPlugin plugin, Consumer<Object> task) {
        // On Folia the task gets Folia's ScheduledTask; on Bukkit it gets the BukkitTask. Callers
        // must not assume one handle type.
        if (FOLIA) folia(plugin, "getGlobalRegionScheduler", "GlobalRegionScheduler", "run", plugin, task);
        else plugin.getServer().getScheduler().runTask(plugin, task::accept);
    }

    /**
     * Cancels the plugin's pending tasks.
     *
     * @param plugin The plugin owning the tasks.
     */
    public static void cancelAllTasks(JavaPlugin plugin) {
        // Bukkit has one scheduler per server, so a single call cancels everything this plugin
        // scheduled there.
        if (!FOLIA) {
            plugin.getServer().getScheduler().cancelTasks(plugin);
            return;
        }
        // Folia keeps global and async tasks in separate schedulers, so both must be cancelled.
        folia(plugin, "getGlobalRegionScheduler", "GlobalRegionScheduler", "cancelTasks", plugin);
        folia(plugin, "getAsyncScheduler", "AsyncScheduler", "cancelTasks", plugin);
    }

    /**
     * Read once, into FOLIA, when this class initializes. Folia is detected by the presence of its
     * RegionizedServer class.
     */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Calls a method of one of Folia's schedulers, found by name and parameter count on its interface.
     */
    private static void folia(JavaPlugin plugin, String getter, String type, String method, Object... args) {
        try {
            // Looked up through the Server interface so this compiles against Bukkit APIs that
            // lack the Folia methods.
            Object scheduler = Server.class.getMethod(getter).invoke(plugin.getServer());
            for (Method m : Class.forName("io.papermc.paper.threadedregions.scheduler." + type).getMethods()) {
                // The first public method with this name and argument count is called; argument
                // types are not compared.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.invoke(scheduler, args);
                    return;
                }
            }
            // A missing method is handled the same way as any other reflection failure.
            throw new NoSuchMethodException(type + "." + method);
        } catch (ReflectiveOperationException exception) {
            // Wrapped in an unchecked exception, so a failed scheduler call reaches the caller
            // instead of being skipped.
            throw new IllegalStateException("Folia scheduler call failed: " + type + "." + method, exception);
        }
    }
}
