// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
