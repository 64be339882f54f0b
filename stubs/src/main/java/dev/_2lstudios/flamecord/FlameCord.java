// Stand-in for FlameCord (dev._2lstudios.flamecord), the BungeeCord fork whose antibot firewall FoxGate can feed,
// for running FoxGate outside a proxy. Only what FoxGate calls.
package dev._2lstudios.flamecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the addresses its firewall is asked to block, with the reason given.
 */
public final class FlameCord {
    private static final FlameCord INSTANCE = new FlameCord();

    private final Configuration configuration = new Configuration();
    private final AddressDataManager addressDataManager = new AddressDataManager();
    private final Map<String, String> firewalled = new ConcurrentHashMap<>();

    public static FlameCord getInstance() {
        return INSTANCE;
    }

    public Configuration getFlameCordConfiguration() {
        return configuration;
    }

    public AddressDataManager getAddressDataManager() {
        return addressDataManager;
    }

    /**
     * Stand-in: the blocked addresses, each with its reason.
     */
    public Map<String, String> getFirewalled() {
        return firewalled;
    }

    public static final class Configuration {
        public boolean isAntibotFirewallEnabled() {
            // Always true here; FlameCord reads this from its configuration.
            return true;
        }
    }

    public final class AddressDataManager {
        public AddressData getAddressData(String address) {
            return new AddressData(address);
        }
    }

    public final class AddressData {
        private final String address;

        private AddressData(String address) {
            this.address = address;
        }

        public void firewall(String reason) {
            firewalled.put(address, reason);
        }
    }
}
