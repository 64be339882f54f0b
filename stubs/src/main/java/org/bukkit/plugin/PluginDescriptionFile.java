// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

/**
 * A plugin.yml: name, main class, version and the commands with their aliases.
 */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    public String getVersion() {
        // A missing version gives "null"; Bukkit rejects such a plugin.yml.
        return String.valueOf(yaml.get("version"));
    }

    /**
     * @return each command name with its aliases.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getCommands() {
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
        return commands.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                command -> command.getValue() == null ? List.of() : (List<String>) command.getValue().getOrDefault("aliases", List.of())));
    }
}
