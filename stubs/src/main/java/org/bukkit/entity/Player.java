// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

/**
 * An online player: answers permission checks from the permissions granted to it and keeps (and prints)
 * the messages it is sent.
 */
public class Player implements HumanEntity, CommandSender {
    private final String name;
    private final InetSocketAddress address;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();

    public Player(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only granted permissions count; Bukkit also grants ops and permission defaults.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    public Spigot spigot() {
        return spigot;
    }

    /**
     * Stand-in: grants a permission, as a permissions plugin would.
     */
    public void addPermission(String permission) {
        permissions.add(permission);
    }

    /**
     * Stand-in: the messages this player has been sent, as plain text for components.
     */
    public List<String> getMessages() {
        return messages;
    }

    private void receive(String text) {
        messages.add(text);
        System.out.println("[to " + name + "] " + text);
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            receive(BaseComponent.toPlainText(components));
        }
    }
}
