// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.event;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The server's event bus; a plugin's event registry registers into it. */
public class EventBus {

    private record Listener(EventPriority priority, Consumer<Object> consumer) {}

    private final Map<Class<?>, List<Listener>> listeners = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends IEvent<?>> void register(EventPriority priority, Class<E> type, Consumer<E> consumer) {
        List<Listener> list = listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
        list.add(new Listener(priority, (Consumer<Object>) (Consumer<?>) consumer));
        list.sort(Comparator.comparing(Listener::priority));
    }

    /** A dispatcher that calls the listeners of the type in priority order, on the calling thread. */
    public <E extends IEvent<?>> IEventDispatcher<E> dispatchFor(Class<E> type) {
        return event -> {
            for (Listener listener : listeners.getOrDefault(type, List.of())) {
                listener.consumer().accept(event);
            }
            return event;
        };
    }
}
