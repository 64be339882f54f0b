// Stand-in for the VeloFlame plugin's API (com.arkflame.veloflame), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.arkflame.veloflame;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** VeloFlame with its firewall module on; the firewall keeps the addresses it is asked to block. */
public final class VeloFlame {
    private static final VeloFlame INSTANCE = new VeloFlame();
    private final ModuleManager moduleManager = new ModuleManager();

    public static VeloFlame getInstance() {
        return INSTANCE;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public static final class ModuleManager {
        private final FirewallModule firewallModule = new FirewallModule();

        public FirewallModule getFirewallModule() {
            return firewallModule;
        }
    }

    public static final class FirewallModule {
        private final List<InetSocketAddress> blocked = new CopyOnWriteArrayList<>();

        public boolean isEnabled() {
            return true;
        }

        public void add(InetSocketAddress address) {
            blocked.add(address);
        }

        public List<InetSocketAddress> getBlocked() {
            return blocked;
        }
    }
}
