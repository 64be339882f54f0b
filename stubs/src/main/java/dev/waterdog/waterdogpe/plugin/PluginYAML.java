// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.plugin;

import java.util.Map;

/** The plugin's waterdog.yml. */
public class PluginYAML {

    private final String name;
    private final String main;
    private final String version;

    public PluginYAML(Map<String, Object> yaml) {
        this.name = String.valueOf(yaml.get("name"));
        this.main = String.valueOf(yaml.get("main"));
        this.version = String.valueOf(yaml.get("version"));
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }
}
