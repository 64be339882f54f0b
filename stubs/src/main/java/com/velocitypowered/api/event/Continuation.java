// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.event;

/** Handed to an EventTask.withContinuation: the event waits until it is resumed. */
public interface Continuation {
    /**
     * Velocity's Continuation also has resumeWithException.
     */
    void resume();
}
