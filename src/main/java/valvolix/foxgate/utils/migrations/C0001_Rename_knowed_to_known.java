/*
 * Config migration, named by its description string, that moves the value at asn.blocker.knowed to
 * the key asn.blocker.known.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0001_Rename_knowed_to_known extends NamedMigration {
    
    public C0001_Rename_knowed_to_known() {
        
        super(
            "Renaming 'knowed' to 'known' in ASN blocker configuration",
            move("asn.blocker.knowed","asn.blocker.known")
        );
        
    }
    
}
