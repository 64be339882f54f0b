// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.event;

/** Subscribers are called in this order. */
public enum EventPriority {
    /**
     * WaterdogPE also has LOWEST, LOW and HIGHEST.
     */
    NORMAL,
    HIGH
}
