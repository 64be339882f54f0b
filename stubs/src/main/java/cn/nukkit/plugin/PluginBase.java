// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.plugin;

import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.PluginCommand;

import java.io.File;

public abstract class PluginBase {
    private Server server;
    private PluginDescription description;
    private File dataFolder;
    private PluginLogger logger;

    /** What the server's plugin loader does right after constructing the plugin. */
    public final void init(Server server, PluginDescription description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = new PluginLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginDescription getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginLogger getLogger() {
        return logger;
    }

    /** A command of this plugin's descriptor, or null. */
    public Command getCommand(String name) {
        // Looks up the bare name only; Nukkit also tries the plugin-prefixed name.
        return server.getPluginCommand(name) instanceof PluginCommand<?> command && command.getPlugin() == this ? command : null;
    }
}
