package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0002_Ending_sqlite_support extends NamedMigration {
    
    public C0002_Ending_sqlite_support() {
        
        // Matching ignores case, so 'sqlite' or 'SQLITE' also becomes 'H2'. Other database types
        // fall to noop(true) and are left unchanged.
        super(
            "Ending 'SQLite' support and removing from configuration.",
            // the SQLite section is no longer supported, so it is removed.
            when(
                exists("database.databases.sqlite"),
                delete("database.databases.sqlite")
            ),
            // if database is sqlite, we will be replace to H2 type.
            when(
                match("database.type", it -> it.equalsIgnoreCase("SQLite")),
                update("database.type", it -> "H2"),
                noop(true)
            )
        );
        
    }
    
}
