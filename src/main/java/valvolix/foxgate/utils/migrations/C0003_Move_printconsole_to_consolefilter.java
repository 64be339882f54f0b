/*
 * Config migration that moves configuration.print_console to
 * configuration.consolefilter.show_threats, so the old flag's value becomes the console filter's
 * show-threats setting.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0003_Move_printconsole_to_consolefilter extends NamedMigration {
    
    public C0003_Move_printconsole_to_consolefilter() {
        
        super(
            "Moving 'print console' to 'consolefilter' section in configuration",
            move("configuration.print_console","configuration.consolefilter.show_threats")
        );
        
    }
    
}
