// Stand-in for the Hytale server API (com.hypixel.hytale), for running FoxGate outside a server. Only what FoxGate calls.
package com.hypixel.hytale.event;

public interface ICancellable {

    boolean isCancelled();
}
