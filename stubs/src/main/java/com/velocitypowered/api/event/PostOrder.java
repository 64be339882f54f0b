// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.event;

/** When a handler runs relative to the others; NORMAL ones before LAST ones. */
public enum PostOrder {
    /**
     * Velocity also defines FIRST, EARLY, LATE and CUSTOM.
     */
    NORMAL,
    LAST
}
