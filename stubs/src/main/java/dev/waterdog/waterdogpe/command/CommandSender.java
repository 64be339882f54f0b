// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.command;

public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
