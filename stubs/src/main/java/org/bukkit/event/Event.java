// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.event;

/**
 * An event; each event class keeps its listeners in a static HandlerList, returned by getHandlers() and by a
 * static getHandlerList().
 */
public abstract class Event {
    public Event() {
        this(false);
    }

    /**
     * @param isAsync whether the event is called off the main thread (Bukkit checks it; the stand-in does not).
     */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
