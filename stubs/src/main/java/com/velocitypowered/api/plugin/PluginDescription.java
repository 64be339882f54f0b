// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** What velocity-plugin.json says of a plugin; injectable into the plugin's constructor. */
public interface PluginDescription {
    Optional<String> getVersion();
}
