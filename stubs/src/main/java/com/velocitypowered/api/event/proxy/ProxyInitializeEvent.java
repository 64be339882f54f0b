// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has constructed its plugins. */
public final class ProxyInitializeEvent {
}
