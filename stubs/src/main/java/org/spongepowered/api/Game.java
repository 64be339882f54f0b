// Stand-in for the Sponge API (org.spongepowered.api), for running FoxGate outside a server. Only what FoxGate calls.
package org.spongepowered.api;

import java.nio.file.Path;

public class Game {

    private final Path gameDirectory;
    private final Platform platform = new Platform();

    public Game(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public Platform platform() {
        return platform;
    }

    public Path gameDirectory() {
        return gameDirectory;
    }
}
