// Stand-in for the bStats-like Metrics of FoxGate on Nukkit, for running FoxGate outside a server. Only what FoxGate calls.
package valvolix.foxgate.proxy.nukkit;

import cn.nukkit.plugin.PluginBase;

/** An analytics client whose service is not reached from here, so it sends nothing. */
public class Metrics {
    public Metrics(PluginBase plugin, int serviceId) {
    }

    public void shutdown() {
    }
}
