// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
