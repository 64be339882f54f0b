// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.event;

import cn.nukkit.plugin.PluginBase;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The handlers of one event class, called in priority order. */
public class HandlerList {
    private record Handler(PluginBase plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(PluginBase plugin, Listener listener, Method method) {
        method.setAccessible(true);
        handlers.add(new Handler(plugin, listener, method, method.getAnnotation(EventHandler.class)));
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /** Calls each handler, skipping those that ignore cancelled events once the event is cancelled. */
    public void call(Event event) {
        for (Handler handler : handlers) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable && event.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void unregisterAll(PluginBase plugin) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }
}
