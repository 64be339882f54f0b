// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The listeners registered for one event class.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public static void unregisterAll(JavaPlugin plugin) {
        for (HandlerList list : ALL) list.registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /**
     * Stand-in: registers one @EventHandler method (Bukkit wraps it in a RegisteredListener).
     */
    public void register(JavaPlugin plugin, Listener listener, Method method, EventHandler handler) {
        method.setAccessible(true);
        registrations.add(new Registration(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
    }

    /**
     * Stand-in: calls the listeners in priority order; those that ignore cancelled events are skipped once the
     * event is cancelled. A listener's exception is printed and the next listener is called.
     */
    public void call(Event event) {
        List<Registration> ordered = registrations.stream().sorted(Comparator.comparing(Registration::priority)).toList();
        for (Registration registration : ordered) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (ReflectiveOperationException exception) {
                exception.printStackTrace();
            }
        }
    }

    private record Registration(JavaPlugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }
}
