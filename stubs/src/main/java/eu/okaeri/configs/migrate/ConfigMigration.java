// Stand-in replacement for okaeri-configs (relocated by libs/ to valvolix.foxgate.libs.eu.okaeri). Only what FoxGate calls.
package eu.okaeri.configs.migrate;

import java.util.Map;

/** A migration step over the config document (nested maps); answers whether it did something. */
@FunctionalInterface
public interface ConfigMigration {
    boolean migrate(Map<String, Object> document);
}
