// Stand-in for the bStats-like Metrics of FoxGate on Velocity, for running FoxGate outside a proxy. Only what FoxGate calls.
package valvolix.foxgate.proxy.velocity;

import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.logging.Logger;

/** An analytics client whose service is not reached from here, so it sends nothing. */
public class Metrics {
    public Metrics(Object plugin, ProxyServer server, Logger logger, Path dataDirectory, int serviceId) {
    }

    public void shutdown() {
    }
}
