// Stand-in for BungeeCord's console sender (net.md_5.bungee.command, part of the proxy, not of the served API),
// for running FoxGate outside a proxy. Only what FoxGate and the stand-in proxy call.
package net.md_5.bungee.command;

import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

/**
 * The proxy console: prints what it is sent and holds every permission.
 */
public final class ConsoleCommandSender implements CommandSender {
    private static final ConsoleCommandSender INSTANCE = new ConsoleCommandSender();

    private ConsoleCommandSender() {
    }

    public static ConsoleCommandSender getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        // Prints to standard output; BungeeCord's console logs the message through the proxy's
        // logger instead.
        System.out.println(message);
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(BaseComponent.toLegacyText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(message.toLegacyText());
    }

    @Override
    public Collection<String> getGroups() {
        return List.of();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException("Console may not have groups");
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException("Console may not have groups");
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException("Console has all permissions");
    }

    @Override
    public Collection<String> getPermissions() {
        return List.of();
    }
}
