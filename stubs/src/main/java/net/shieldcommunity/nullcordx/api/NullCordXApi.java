// Stand-in for the NullCordX API (net.shieldcommunity.nullcordx.api), for running FoxGate outside a proxy. Only what FoxGate calls.
package net.shieldcommunity.nullcordx.api;

public final class NullCordXApi {
    private static final NullCordX INSTANCE = new NullCordX();

    public static NullCordX getInstance() {
        return INSTANCE;
    }
}
