// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.event;

import java.util.function.Consumer;

/** What a handler may return: work the event waits for. */
public final class EventTask {
    final Consumer<Continuation> task;

    private EventTask(Consumer<Continuation> task) {
        this.task = task;
    }

    public static EventTask async(Runnable task) {
        return new EventTask(continuation -> {
            try {
                task.run();
            } finally {
                continuation.resume();
            }
        });
    }

    public static EventTask withContinuation(Consumer<Continuation> task) {
        return new EventTask(task);
    }
}
