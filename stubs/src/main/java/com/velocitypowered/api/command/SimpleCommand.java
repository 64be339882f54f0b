// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.command;

import java.util.List;

/** A command that gets the arguments typed after its alias, split on spaces. */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    /**
     * Abstract here; Velocity gives suggest a default that returns an empty list.
     */
    List<String> suggest(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
