// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.command;

public interface Command {
}
