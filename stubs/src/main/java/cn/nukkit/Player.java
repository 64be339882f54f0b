// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit;

import cn.nukkit.command.CommandSender;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public Player(String name, InetSocketAddress address) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public InetSocketAddress getSocketAddress() {
        return address;
    }

    public String getAddress() {
        return address.getAddress().getHostAddress();
    }

    /** Grants a permission (what a permission plugin would do). */
    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    /**
     * Prints to standard output in this stub, whereas Nukkit sends the text to the player's client
     * as a chat message.
     */
    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }
}
