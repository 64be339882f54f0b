// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/** Fired before a player is let in; a denied result keeps the player out with its reason. */
public final class PreLoginEvent {
    private final InboundConnection connection;
    private final String username;
    private final UUID uuid;
    private volatile PreLoginComponentResult result = PreLoginComponentResult.allowed();

    public PreLoginEvent(InboundConnection connection, String username, UUID uuid) {
        this.connection = connection;
        this.username = username;
        this.uuid = uuid;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public PreLoginComponentResult getResult() {
        return result;
    }

    /**
     * This stub stores any result, null included, whereas Velocity's PreLoginEvent rejects a null
     * result with a NullPointerException.
     */
    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    public static final class PreLoginComponentResult {
        private final boolean allowed;
        private final Component reason;

        private PreLoginComponentResult(boolean allowed, Component reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public static PreLoginComponentResult allowed() {
            return new PreLoginComponentResult(true, null);
        }

        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(false, reason);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
