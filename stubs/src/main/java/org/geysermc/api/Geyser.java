// Stand-in for the Geyser API (org.geysermc.api), for running FoxGate outside a server. Only what FoxGate calls.
package org.geysermc.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the UUIDs of the Bedrock players connected through Geyser.
 */
public final class Geyser {
    private static final Geyser API = new Geyser();

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

    public static Geyser api() {
        return API;
    }

    public boolean isBedrockPlayer(UUID uuid) {
        // Nothing fills it: always false.
        return bedrockPlayers.contains(uuid);
    }
}
