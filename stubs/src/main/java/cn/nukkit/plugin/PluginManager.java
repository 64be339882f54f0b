// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.plugin;

import cn.nukkit.Server;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.event.Event;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.Listener;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class PluginManager {
    private final Server server;

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, PluginBase plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers(method.getParameterTypes()[0]).register(plugin, listener, method);
            }
        }
    }

    public void callEvent(Event event) {
        handlers(event.getClass()).call(event);
    }

    /** The event class's own static getHandlers(). */
    private static HandlerList handlers(Class<?> eventClass) {
        try {
            return (HandlerList) eventClass.getMethod("getHandlers").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(eventClass.getName() + " has no static getHandlers()", e);
        }
    }

    /** Registers the commands of the plugin's descriptor, with their aliases, then enables it. */
    @SuppressWarnings("unchecked")
    public void enablePlugin(PluginBase plugin) {
        // Unlike Nukkit, a plugin that is already enabled is not skipped here, so a second call
        // registers its commands again and reruns onEnable.
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand<PluginBase> command = new PluginCommand<>(entry.getKey(), plugin);
            command.setAliases(((List<String>) entry.getValue().getOrDefault("aliases", List.of())).toArray(new String[0]));
            server.register(command);
        }
        plugin.onEnable();
    }

    /**
     * Nukkit disables only an enabled plugin; this stub always runs onDisable.
     */
    public void disablePlugin(PluginBase plugin) {
        plugin.onDisable();
        HandlerList.unregisterAll(plugin);
    }
}
