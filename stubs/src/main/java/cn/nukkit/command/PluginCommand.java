// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.command;

/** A command declared in a plugin's descriptor; runs its executor. */
public class PluginCommand<T> extends Command {
    private final T owner;
    private CommandExecutor executor;

    public PluginCommand(String name, T owner) {
        super(name);
        this.owner = owner;
    }

    public T getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Skips Nukkit's permission and enabled-plugin checks.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
