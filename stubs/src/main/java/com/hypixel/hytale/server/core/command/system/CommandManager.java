// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.command.system;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.hypixel.hytale.server.core.Message;

/** The server's commands; a plugin's command registry registers into it. */
public class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public AbstractCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a typed line ("fg status 1.2.3.4") through the command it names or aliases. */
    public CompletableFuture<Void> handleCommand(CommandSender sender, String input) {
        String[] parts = input.trim().split("\\s+");
        AbstractCommand command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + parts[0]));
            return CompletableFuture.completedFuture(null);
        }
        if (parts.length > 1 && !command.allowsExtraArguments()) {
            sender.sendMessage(Message.raw("Too many arguments for " + parts[0]));
            return CompletableFuture.completedFuture(null);
        }
        return command.acceptCall(sender, new ParserContext(input), new ParseResult());
    }
}
