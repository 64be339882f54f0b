// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core.command.system;

public class ParserContext {

    private final String inputString;

    public ParserContext(String inputString) {
        this.inputString = inputString;
    }

    /** The whole typed line, command name included. */
    public String getInputString() {
        return inputString;
    }
}
