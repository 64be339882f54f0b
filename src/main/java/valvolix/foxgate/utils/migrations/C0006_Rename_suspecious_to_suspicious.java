/*
 * Config migration that renames asn.blocker.known.suspecious to asn.blocker.known.suspicious; it
 * works on the known path, so it expects C0001's move to have run first.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0006_Rename_suspecious_to_suspicious extends NamedMigration {
    
    public C0006_Rename_suspecious_to_suspicious() {
        
        super(
            "Renaming 'suspecious' to 'suspicious' in ASN blocker configuration",
            move("asn.blocker.known.suspecious","asn.blocker.known.suspicious")
        );
        
    }
    
}
