// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.common.plugin;

/** The plugin's manifest.json. */
public class PluginManifest {

    private final String name;
    private final String version;

    public PluginManifest(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
