// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core;

/** A chat or kick message; the stand-in keeps its plain text. */
public final class Message {

    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public String getRawText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
