// Stand-in for the Velocity API (com.velocitypowered.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;

/** The proxy console: may do everything, prints what it is sent. */
public class ConsoleCommandSource implements CommandSource {
    @Override
    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder();
        ComponentFlattener.basic().flatten(message, text::append);
        System.out.println(text);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
