// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    /**
     * Registers each @EventHandler method of the listener in the HandlerList of its event class.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Public methods only; Bukkit also registers the listener's own non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            try {
                HandlerList list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                list.register(plugin, listener, method, handler);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("No static getHandlerList() for " + method, exception);
            }
        }
    }

    public void callEvent(Event event) {
        event.getHandlers().call(event);
    }
}
