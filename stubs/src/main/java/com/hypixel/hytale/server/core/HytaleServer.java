// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.event.EventBus;

public class HytaleServer {

    private static final HytaleServer INSTANCE = new HytaleServer();

    private final EventBus eventBus = new EventBus();

    public static HytaleServer get() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public String getVersion() {
        return "stand-in";
    }
}
