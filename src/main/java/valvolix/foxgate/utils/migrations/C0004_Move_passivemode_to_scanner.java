/*
 * Config migration that moves configuration.passive_mode into the scanner section as
 * configuration.scanner.passive_mode and keeps its value.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0004_Move_passivemode_to_scanner extends NamedMigration {
    
    public C0004_Move_passivemode_to_scanner() {
        
        super(
            "Moving 'passive mode' to 'scanner' section in configuration",
            move("configuration.passive_mode","configuration.scanner.passive_mode")
        );
        
    }
    
}
