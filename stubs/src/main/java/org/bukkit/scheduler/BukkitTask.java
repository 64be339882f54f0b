// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.scheduler;

/**
 * A scheduled task, handed to the task itself (FoxGate does not use it).
 */
public interface BukkitTask {
}
