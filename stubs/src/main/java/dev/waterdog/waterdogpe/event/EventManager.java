// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.event;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventManager {

    private record Subscriber(EventPriority priority, Consumer<Event> handler) {}

    private final Map<Class<?>, List<Subscriber>> subscribers = new ConcurrentHashMap<>();

    public <T extends Event> void subscribe(Class<T> event, Consumer<T> handler) {
        subscribe(event, handler, EventPriority.NORMAL);
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void subscribe(Class<T> event, Consumer<T> handler, EventPriority priority) {
        List<Subscriber> list = subscribers.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>());
        list.add(new Subscriber(priority, (Consumer<Event>) handler));
        list.sort(Comparator.comparing(Subscriber::priority));
    }

    /** Calls the subscribers of the event's class in priority order, on the calling thread. */
    public <T extends Event> T callEvent(T event) {
        for (Subscriber subscriber : subscribers.getOrDefault(event.getClass(), List.of())) {
            subscriber.handler().accept(event);
        }
        return event;
    }
}
