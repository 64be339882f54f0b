// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {
    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
