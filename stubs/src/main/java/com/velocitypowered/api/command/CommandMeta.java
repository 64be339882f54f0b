// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The aliases a command is registered under. */
public final class CommandMeta {
    private final List<String> aliases;

    private CommandMeta(List<String> aliases) {
        this.aliases = aliases;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public static final class Builder {
        private final List<String> aliases = new ArrayList<>();

        Builder(String alias) {
            aliases.add(alias);
        }

        /**
         * Ignores the plugin, which Velocity's builder keeps in the built meta.
         */
        public Builder aliases(String... aliases) {
            this.aliases.addAll(Arrays.asList(aliases));
            return this;
        }

        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(List.copyOf(aliases));
        }
    }
}
