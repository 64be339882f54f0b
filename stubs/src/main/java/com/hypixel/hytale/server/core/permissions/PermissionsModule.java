// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions granted to players, by UUID. */
public class PermissionsModule {

    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public void addUserPermission(UUID uuid, String permission) {
        permissions.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return permissions.getOrDefault(uuid, Set.of()).contains(permission);
    }
}
