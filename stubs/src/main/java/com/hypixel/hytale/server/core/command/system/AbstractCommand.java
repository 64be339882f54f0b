// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.command.system;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommand {

    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private boolean allowsExtraArguments = false;

    /** The description is shown in help screens, which the stand-in has none of. */
    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void addAliases(String... aliases) {
        this.aliases.addAll(List.of(aliases));
    }

    public boolean allowsExtraArguments() {
        return allowsExtraArguments;
    }

    public void setAllowsExtraArguments(boolean allowsExtraArguments) {
        this.allowsExtraArguments = allowsExtraArguments;
    }

    public CompletableFuture<Void> acceptCall(CommandSender sender, ParserContext context, ParseResult result) {
        return execute(new CommandContext());
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);
}
