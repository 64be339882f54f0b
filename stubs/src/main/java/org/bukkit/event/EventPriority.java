// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.event;

/**
 * Listeners are called from LOW to MONITOR.
 */
public enum EventPriority {
    /**
     * Bukkit adds LOWEST, HIGH, HIGHEST.
     */
    LOW, NORMAL, MONITOR
}
