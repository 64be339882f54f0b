/*
 * Config migration that nests the known-range settings under blocker.known.ranges: enable, time,
 * provider.enabled, provider.url and excluded each move to the same name below ranges. The
 * provider parent is deleted after its two children have moved and before excluded moves.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0007_Ranges_to_new_structure extends NamedMigration {
    
    public C0007_Ranges_to_new_structure() {
        
        super(
            "Migrate to new Known Ranges structure in IPRange configuration",
            move("blocker.known.enable","blocker.known.ranges.enable"),
            move("blocker.known.time","blocker.known.ranges.time"),
            move("blocker.known.provider.enabled","blocker.known.ranges.provider.enabled"),
            move("blocker.known.provider.url","blocker.known.ranges.provider.url"),
            delete("blocker.known.provider"),
            move("blocker.known.excluded","blocker.known.ranges.excluded")
        );
        
    }
    
}
