// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.event;

/** Handlers run from the first constant to the last. */
public enum EventPriority {
    /**
     * Only two of the priorities; Nukkit also has LOWEST, LOW, HIGHEST and MONITOR.
     */
    NORMAL,
    HIGH
}
