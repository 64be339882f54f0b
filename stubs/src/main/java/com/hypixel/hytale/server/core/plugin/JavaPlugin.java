// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandManager;

/** The server calls setup(), then start(); shutdown() when it stops. */
public abstract class JavaPlugin {

    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public PluginManifest getManifest() {
        return init.getManifest();
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public EventBus getEventRegistry() {
        return HytaleServer.get().getEventBus();
    }

    public CommandManager getCommandRegistry() {
        return CommandManager.get();
    }

    public void setup() {
    }

    public void start() {
    }

    public void shutdown() {
    }
}
