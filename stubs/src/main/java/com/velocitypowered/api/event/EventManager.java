// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the @Subscribe methods of registered listeners, off the caller's thread. A handler's EventTask is awaited
 * (until its continuation is resumed) before the next handler runs; the returned future completes after the last.
 */
public class EventManager {
    private record Handler(Object plugin, Object listener, Method method, Subscribe subscribe) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Any object is accepted as plugin here; Velocity throws unless it is a loaded plugin.
     */
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, subscribe));
            }
        }
    }

    public void unregisterListeners(Object plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public <E> CompletableFuture<E> fire(E event) {
        return CompletableFuture.supplyAsync(() -> {
            handlers.stream()
                    .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                    .sorted(Comparator.comparing((Handler handler) -> handler.subscribe().order())
                            .thenComparing(handler -> -handler.subscribe().priority()))
                    .forEach(handler -> call(handler, event));
            return event;
        }, executor);
    }

    private void call(Handler handler, Object event) {
        try {
            if (handler.method().invoke(handler.listener(), event) instanceof EventTask task) {
                CompletableFuture<Void> resumed = new CompletableFuture<>();
                task.task.accept(() -> resumed.complete(null));
                resumed.join();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
