// Stand-in for the Floodgate API (org.geysermc.floodgate.api), for running FoxGate outside a server. Only what FoxGate calls.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the UUIDs Floodgate gave to the Bedrock players it let in.
 */
public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private final Set<UUID> floodgateIds = ConcurrentHashMap.newKeySet();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgateId(UUID uuid) {
        return floodgateIds.contains(uuid);
    }

    /**
     * Stand-in: a Bedrock player connects through Floodgate with this UUID.
     */
    public void connect(UUID uuid) {
        floodgateIds.add(uuid);
    }
}
