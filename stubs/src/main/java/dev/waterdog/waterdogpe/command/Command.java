// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.command;

public abstract class Command {

    private final String name;
    private final CommandSettings settings;

    public Command(String name, CommandSettings settings) {
        this.name = name;
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public CommandSettings getSettings() {
        return settings;
    }

    public abstract boolean onExecute(CommandSender sender, String alias, String[] args);
}
