// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * As on Bukkit, aliases set after the command is registered are not dispatched.
     */
    public void setAliases(List<String> aliases) {
    }

    /**
     * Shown in help screens, which the stand-in has none of.
     */
    public void setDescription(String description) {
    }
}
