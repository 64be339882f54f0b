// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    public void unregister(CommandMeta meta) {
        meta.getAliases().forEach(alias -> commands.remove(alias.toLowerCase(Locale.ROOT)));
    }

    public boolean hasCommand(String alias) {
        return commands.containsKey(alias.toLowerCase(Locale.ROOT));
    }

    /** Runs a typed line (without the slash); completes with false when no command has its alias. */
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        return CompletableFuture.supplyAsync(() -> {
            String[] parts = cmdLine.trim().split(" +");
            // Only a SimpleCommand is run; any other Command kind gives false here. Unlike
            // Velocity, hasPermission is never checked before execute.
            if (!(commands.get(parts[0].toLowerCase(Locale.ROOT)) instanceof SimpleCommand command)) {
                return false;
            }
            String[] arguments = Arrays.copyOfRange(parts, 1, parts.length);
            command.execute(new SimpleCommand.Invocation() {
                public CommandSource source() {
                    return source;
                }

                public String[] arguments() {
                    return arguments;
                }
            });
            return true;
        });
    }
}
