// Stand-in replacement for okaeri-configs (relocated by libs/ to valvolix.foxgate.libs.eu.okaeri). Only what FoxGate calls.
package eu.okaeri.configs.migrate.builtin;

import java.util.Map;

import eu.okaeri.configs.migrate.ConfigMigration;

/** Runs all its steps; performed when any step is. */
public class NamedMigration implements ConfigMigration {

    private final String description;
    private final ConfigMigration[] steps;

    public NamedMigration(String description, ConfigMigration... steps) {
        this.description = description;
        this.steps = steps;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean migrate(Map<String, Object> document) {
        boolean performed = false;
        for (ConfigMigration step : this.steps) performed |= step.migrate(document);
        return performed;
    }
}
