// Stand-in for bStats' Metrics (BungeeCord), for running FoxGate outside a proxy. Its analytics service is not reached
// from here, so it sends nothing. Only what FoxGate calls.
package valvolix.foxgate.proxy.bungee;

import net.md_5.bungee.api.plugin.Plugin;

public class Metrics {
    public Metrics(Plugin plugin, int serviceId) {
    }

    public void shutdown() {
    }
}
