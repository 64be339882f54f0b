// Stand-in for the Sponge API (org.spongepowered.api), for running FoxGate outside a server. Only what FoxGate calls.
package org.spongepowered.api.event.lifecycle;

/** Posted when an engine (the server) stops. */
public class StoppingEngineEvent<E> {
}
