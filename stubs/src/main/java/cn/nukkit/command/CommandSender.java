// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
