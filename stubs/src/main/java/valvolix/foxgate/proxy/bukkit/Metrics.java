// Stand-in for bStats' Metrics (Bukkit), for running FoxGate outside a server. Its analytics service is not reached
// from here, so it sends nothing. Only what FoxGate calls.
package valvolix.foxgate.proxy.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    public Metrics(JavaPlugin plugin, int serviceId) {
    }

    public void shutdown() {
    }
}
