// Stand-in for the Nukkit/PowerNukkitX API (cn.nukkit), for running FoxGate outside a server. Only what FoxGate calls.
package cn.nukkit.plugin;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin's descriptor (nukkit.yml): name, version, main class and commands. */
public class PluginDescription {
    private final Map<String, Object> map;

    /**
     * A missing name, version or main passes here; Nukkit throws.
     */
    public PluginDescription(String yamlString) {
        this.map = new Yaml().load(yamlString);
    }

    public String getName() {
        return (String) map.get("name");
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    public String getMain() {
        return (String) map.get("main");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of());
    }
}
