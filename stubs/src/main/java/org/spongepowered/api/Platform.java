// Stand-in for the Sponge API (org.spongepowered.api), for running FoxGate outside a server. Only what FoxGate calls.
package org.spongepowered.api;

import java.net.URISyntaxException;
import java.nio.file.Path;

import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.StandardPluginCandidate;
import org.spongepowered.plugin.builtin.jvm.JVMPluginContainer;
import org.spongepowered.plugin.builtin.jvm.locator.JVMPluginResource;
import org.spongepowered.plugin.builtin.jvm.locator.ResourceType;
import org.spongepowered.plugin.metadata.builtin.StandardPluginMetadata;

public class Platform {

    public enum Component {
        IMPLEMENTATION
    }

    /** The implementation is this stand-in: its container describes the stand-in's own jar. */
    private final PluginContainer implementation;

    Platform() {
        try {
            Path location = Path.of(Platform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            this.implementation = new JVMPluginContainer(new StandardPluginCandidate<>(
                    StandardPluginMetadata.builder().id("sponge").entrypoint(Game.class.getName()).version("stand-in").build(),
                    new JVMPluginResource("java_plain", ResourceType.JAR, location, null)));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public PluginContainer container(Component component) {
        return implementation;
    }
}
