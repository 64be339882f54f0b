// Stand-in replacement for okaeri-configs (relocated by libs/ to valvolix.foxgate.libs.eu.okaeri). Only what FoxGate calls.
package eu.okaeri.configs.yaml.snakeyaml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Turns YAML text into nested maps/lists/scalars and plain values back into YAML (comments are written by OkaeriConfig). */
public class YamlSnakeYamlConfigurer {

    private final Yaml yaml;

    public YamlSnakeYamlConfigurer() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        options.setSplitLines(false);
        this.yaml = new Yaml(options);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> load(String text) {
        Object document = this.yaml.load(text);
        return document instanceof Map ? (Map<String, Object>) document : new LinkedHashMap<>();
    }

    /** One "key: value" entry as YAML lines (block style, quoted where needed). */
    public String dump(Object key, Object value) {
        Map<Object, Object> entry = new LinkedHashMap<>();
        entry.put(key, value);
        return this.yaml.dump(entry);
    }
}
