// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {

    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    public boolean registerCommand(Command command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getSettings().getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
        return true;
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean unregisterCommand(String name) {
        Command command = getCommand(name);
        return command != null && commands.values().removeIf(c -> c == command);
    }

    /** Runs a typed line ("fg status 1.2.3.4") through the command it names or aliases. */
    public boolean handleCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        Command command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        return command.onExecute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
