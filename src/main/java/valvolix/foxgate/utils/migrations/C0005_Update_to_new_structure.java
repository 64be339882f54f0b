/*
 * Config migration that moves the value at configuration.update to configuration.updates.enable,
 * so it becomes the enable flag of an updates section.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0005_Update_to_new_structure extends NamedMigration {
    
    public C0005_Update_to_new_structure() {
        
        super(
            "Migrate to new Update structure configuration",
            move("configuration.update","configuration.updates.enable")
        );
        
    }
    
}
