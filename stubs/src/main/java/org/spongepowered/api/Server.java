// Stand-in for the Sponge API (org.spongepowered.api), for running FoxGate outside a server. Only what FoxGate calls.
package org.spongepowered.api;

public interface Server {
}
