// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.plugin;

/** A plugin's logger: prints to the console with the plugin's name. */
public class PluginLogger {
    private final String name;

    public PluginLogger(String name) {
        this.name = name;
    }

    public void debug(String message) {
        print("DEBUG", message);
    }

    public void info(String message) {
        print("INFO", message);
    }

    public void warning(String message) {
        print("WARNING", message);
    }

    public void error(String message) {
        print("ERROR", message);
    }

    private void print(String level, String message) {
        System.out.println("[" + level + "] [" + name + "] " + message);
    }
}
