/*
 * Config migration that moves blocker.list to blocker.lists.list, supplies false for
 * blocker.lists.auto_update, and then deletes the old blocker.list key.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0009_New_ISPFilter_list_format extends NamedMigration {
    
    public C0009_New_ISPFilter_list_format() {
        
        super(
            "Migrate to new Blocker List format structure in ISPFilter configuration",
            move("blocker.list","blocker.lists.list"),
            supply("blocker.lists.auto_update", () -> false),
            delete("blocker.list")
        );
        
    }
    
}
