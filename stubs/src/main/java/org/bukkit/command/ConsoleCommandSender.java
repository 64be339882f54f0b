// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.command;

/**
 * The server console: prints what it is sent and holds every permission.
 */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        System.out.println(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
