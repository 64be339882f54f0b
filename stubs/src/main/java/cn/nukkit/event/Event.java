// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.event;

/** An event; each event class keeps its handlers in a static getHandlers(). */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Unlike Nukkit, which throws for an event that is not Cancellable, any event can be cancelled
     * here.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
