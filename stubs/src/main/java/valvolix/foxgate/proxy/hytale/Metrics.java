// Stand-in for the bStats-like Metrics of the Hytale platform, for running FoxGate outside a server.
// An analytics client whose service is not reached from here, so it sends nothing. Only what FoxGate calls.
package valvolix.foxgate.proxy.hytale;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;

public class Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
    }

    public void shutdown() {
    }
}
