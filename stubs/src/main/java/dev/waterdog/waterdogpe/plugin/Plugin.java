// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.plugin;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import dev.waterdog.waterdogpe.ProxyServer;

public abstract class Plugin {

    private ProxyServer proxy;
    private PluginYAML description;
    private File dataFolder;
    private Logger logger;

    /** The proxy hands the plugin its description and data folder before enabling it. */
    public void init(ProxyServer proxy, PluginYAML description, File dataFolder) {
        this.proxy = proxy;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = LogManager.getLogger(description.getName());
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public ProxyServer getProxy() {
        return proxy;
    }

    public PluginYAML getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }
}
