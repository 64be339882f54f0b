// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.command;

public abstract class Command {
    private final String name;
    private String[] aliases = new String[0];

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }

    /** Takes effect when the command is registered, not after. */
    public void setAliases(String[] aliases) {
        this.aliases = aliases;
    }

    /** Shown in help screens, which the stand-in has none of. */
    public void setDescription(String description) {
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
