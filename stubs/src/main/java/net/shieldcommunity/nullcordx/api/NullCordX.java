// Stand-in for the NullCordX API (net.shieldcommunity.nullcordx.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package net.shieldcommunity.nullcordx.api;

/**
 * NullCordX's protection; it is on.
 */
public final class NullCordX {
    public boolean isDisabled() {
        return false;
    }
}
