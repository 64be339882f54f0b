package valvolix.foxgate.boostrap;

import java.lang.reflect.InaccessibleObjectException;
import java.util.concurrent.CompletableFuture;

import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * The plugin activation shared by the bootstraps, as FoxSponge does it on Sponge.
 */
final class FoxBoot {

    /**
     * Prints the header and runs the plugin activation process asynchronously via the FoxGateAPI,
     * disabling the plugin on an unexpected error.
     */
    static void enable(Object plugin, Object server) {
        FoxGateAPI api = FoxGateAPI.INSTANCE;
        // Activation runs off the calling thread, so the platform's enable callback returns
        // without waiting for it.
        CompletableFuture.runAsync(() -> {
            SharedFunctions.header();

            try {
                // false is passed for every platform that boots through here.
                api.enable(plugin, server, false).join();
            } catch (Throwable ig) {
                // join wraps failures in CompletionException, so the module-access error shows up
                // as its cause.
                if (ig.getCause() instanceof InaccessibleObjectException) {
                    SharedFunctions.logger.severe(" ");
                    SharedFunctions.logger.severe("[CORE] Java module access error: use '--add-opens java.base/java.lang=ALL-UNNAMED' in your start script.");
                    SharedFunctions.logger.severe("[CORE] Plugin can't load their dependencies. Disabled.");
                    SharedFunctions.logger.severe("[CORE] USE THIS PLUGIN FROM A TRUST SOURCE!");
                    SharedFunctions.logger.severe(" ");
                } else {
                    ig.printStackTrace();
                }

                SharedFunctions.logger.severe("[CORE] Plugin disabled for cause of an unexcepted error.");
                // Unload errors are swallowed so they do not hide the error already reported
                // above.
                try {
                    api.unload();
                } catch (Throwable ignored) {
                }
            }
        });
    }
}
